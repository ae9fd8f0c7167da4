/*
 * Measures and draws byte strings one character at a time through Java2D TextLayouts. textsize and
 * write walk the same bytes and control codes in the same way, and both fill array with one x per
 * consumed byte plus a final end x. Attr values from makeattr become Fonts in decodeattr, with
 * font ids registered by AddFontK and sizes scaled by the static zoom ratio. charsize caches glyph
 * sizes in static slots shared by all instances, while OutK caches layouts per instance. m_g and
 * m_frc must be assigned before either path runs.
 */
package belveto;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.util.Collections;

/*
 Attr layout:
 	bits 0-7   font_id (the number returned from AddFontK)
 	bits 8-15  font size
 	bit 16     bold
 	bit 17     italic
 	bit 18     underlined

 Control codes inside text:
 	2 n     : picture bagimg[n & 0x3F] when n >= 64
 	3 n     : 1-6 bold/italic/underlined off/on, otherwise size n-7
 	4 n     : font_id n-1
 	5 n     : color m_gColor[n-1]
 	6 lo hi : horizontal jump

 Font sizes are scaled by m_zoom1/m_zoom2.
 */

public class FONT {
	final int _BOLD_ = (1 << 16);
	final int _ITALIC_ = (1 << 17);
	final int _LINESPACE_ = -1;

	/**
	 * Spaces ignore font metrics: a space advances 4 pixels plus esp, and charsize reports it as 4
	 * by 4.
	 */
	final int _SPACE_ = 4;

	/**
	 * Tabs jump to the next 40-pixel stop measured from the line's left: with left 10, x 95 goes
	 * to 130, and x 90, already on a stop, also goes to 130.
	 */
	final int _TABSIZE_ = 40;
	final int _UNDERLINED_ = (1 << 18);
	BufferedImage m_base;
	Image[] m_bagimg; // the pictures write draws, for textsize to measure

	int m_cached;
	int m_cached2;
	static int[] m_charsize_attr; // attribute cached in each m_pnt slot
	int m_curcolor;

	FontRenderContext m_frc;
	Graphics2D m_g;
	int[] m_gColor;
	int m_iColor;
	static int m_interline = 2;
	int m_lastattr;
	int m_lastbase;
	Font m_oldfont;

	int m_oldfontattr;
	int m_outk_attr;
	TextLayout[] m_outk_l;
	int m_outofcache;
	int m_outofcache2;
	/**
	 * Slot base holds the sizes for attribute m_charsize_attr[base] at indexes base*256 to
	 * base*256+255. Because the array is static, any instance can evict a slot.
	 */
	static POINT[] m_pnt; // 6*256
	int m_round; // round-robin counter for evicting cache slots
	POINT m_spacepoint;
	STP m_stpF;
	/**
	 * Point sizes are multiplied by m_zoom1/m_zoom2; the default 96/72 turns size 12 into 16.
	 */
	static int m_zoom1;
	static int m_zoom2;

	static {
		m_zoom1 = 96 * 1024;
		m_zoom2 = 72 * 1024;
		m_pnt = new POINT[1536]; // 6 attributes x 256 letters
		m_charsize_attr = new int[] { -1, -1, -1, -1, -1, -1 };
	}

	public FONT() {
		m_stpF = new STP();
		m_gColor = new int[16];
		m_iColor = 0;
		m_oldfont = null;
		m_oldfontattr = -1;

		m_spacepoint = new POINT(_SPACE_, _SPACE_);
		m_round = 0;

		m_cached = 0;
		m_outofcache = 0;

		m_lastattr = -1;
		m_lastbase = -1;
		m_curcolor = -1;

		m_outk_attr = -1;
		m_outk_l = new TextLayout[256];

		m_cached2 = 0;
		m_outofcache2 = 0;

	}

	int AddFontK(String face) {
		int id = m_stpF.FindString(face);
		return id != -1 ? id : m_stpF.AddString(face);

	}

	int GetgColor(int c) {
		// index of c in m_gColor, appended when not present

		int i = m_iColor;
		// Searches newest first. The table holds 16 colors, and a 17th distinct color throws
		// ArrayIndexOutOfBoundsException. Text stores index+1 after code 5.
		while (i-- != 0)
			if (m_gColor[i] == c)
				return i;

		m_gColor[m_iColor++] = c;
		return (m_iColor - 1);
	}

	/**
	 * Draws ch with its top at y and returns the x after its advance. The pen color changes only
	 * when color differs from the last one set, and write forces a change by resetting m_curcolor.
	 */
	int OutK(int op, int y, int hh, int Attr, int color, char ch) {
		boolean valid = xutil.isbetween(ch, 0, 255);
		if (m_curcolor != color) {
			Color col = new Color((color & 0xFF0000) >> 16, (color & 0xFF00) >> 8, (color & 0xFF));
			m_g.setColor(col);
			m_curcolor = color;
		}
		// The layout table serves one attribute at a time, so any attribute change discards all
		// 256 cached layouts.
		if (Attr != m_outk_attr) {
			for (int i = 0; i < 256; i++)
				m_outk_l[i] = null;
			m_outk_attr = Attr;
		}

		TextLayout layout;

		// Characters above 255 are laid out again on every call and never cached.
		if (valid && (m_outk_l[ch] != null)) {
			layout = m_outk_l[ch];
			m_cached2++;

		} else {
			Font font = decodeattr(Attr);
			layout = new TextLayout(String.valueOf(ch), font, m_frc);
			if (valid)
				m_outk_l[ch] = layout;
			m_outofcache2++;
		}
		layout.draw(m_g, op, y + layout.getAscent());
		return (int) (op + layout.getAdvance());
	}

	public static void SetZoom(int a, int b) {
		m_zoom1 = a;
		m_zoom2 = b;
	}

	int Zoom(int fs) {
		return (fs * m_zoom1) / m_zoom2;
	}

	/**
	 * Returns a glyph's advance and its line height (ascent+descent+leading+m_interline), after
	 * first finding the attribute's slot or reusing the last one found.
	 */
	POINT charsize(int ch, int Attr) {
		if (ch == ' ')
			return m_spacepoint;

		boolean valid = xutil.isbetween(ch, 0, 255);
		int base = 0;

		// m_lastbase belongs to this instance but the slots are static, so the code checks that
		// the slot still holds Attr before reusing it.
		if (Attr != m_lastattr || m_charsize_attr[m_lastbase] != Attr) {
			for (base = 0; base < 6; base++)
				if (Attr == m_charsize_attr[base])
					break;

			if (base == 6) {
				// not cached: take a free slot, else evict one round-robin
				for (base = 0; base < 6; base++)
					if (m_charsize_attr[base] == -1)
						break;

				// When all six slots are taken, one is evicted round-robin: m_round 7 evicts slot
				// 1 and clears its 256 sizes.
				if (base == 6) {
					base = m_round++ % 6;

					int j = base * 256;
					for (int i = 0; i < 256; i++)
						m_pnt[j + i] = null;
				}
				m_charsize_attr[base] = Attr;
			}

			m_lastattr = Attr;
			m_lastbase = base;

		} else
			base = m_lastbase;

		if (valid && (m_pnt[base * 256 + ch] != null)) {
			m_cached++;
			return m_pnt[base * 256 + ch];
		}

		Font font = decodeattr(Attr);
		TextLayout layout = new TextLayout(String.valueOf((char) ch), font, m_frc);

		int sx = (int) layout.getAdvance();
		int sy = (int) (layout.getAscent() + layout.getDescent() + layout.getLeading()) + m_interline;
		POINT p = new POINT(sx, sy);

		if (valid)
			m_pnt[base * 256 + ch] = p;
		m_outofcache++;
		return p;
	}

	/**
	 * Only the most recent Font is memoized; the underline bit becomes the Font's UNDERLINE attribute.
	 */
	Font decodeattr(int Attr) {
		// Attr -> Font
		if (Attr != m_oldfontattr) {
			String fontname;
			int fontsize;

			fontname = m_stpF.GetText(Attr & 0xFF);
			fontsize = Zoom((Attr & 0xFF00) >> 8);
			int ex = 0;

			if ((Attr & _BOLD_) != 0)
				ex |= Font.BOLD;
			if ((Attr & _ITALIC_) != 0)
				ex |= Font.ITALIC;

			Font font = new Font(fontname, ex, fontsize);
			if ((Attr & _UNDERLINED_) != 0)
				font = font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
			m_oldfont = font;
			m_oldfontattr = Attr;
			return font;
		} else
			return m_oldfont;
	}

	/**
	 * Maps the Windows-1252 bytes 0x85, 0x92, 0x93 and 0x94 to their Unicode punctuation; other
	 * codes pass through unchanged.
	 */
	char enrich(char ch) {
		if (xutil.isbetween(ch, 0x7F, 0x9F)) {
			switch (ch) {
			case 0x0085:
				ch = 0x2026;
				break; // "…",

			case 0x0092:
				ch = 0x2019;
				break; // "’",

			case 0x0093:
				ch = 0x201C;
				break; // "“",

			case 0x0094:
				ch = 0x201D;
				break; // "”",

			default:
				break;
			}
		}
		return ch;
	}

	/**
	 * The fields are added, not masked, so nF and nS must fit in 0-255: makeattr(3, 12, true,
	 * false, true) gives 3 + 3072 + 65536 + 262144 = 330755.
	 */
	int makeattr(int nF, int nS, boolean bold, boolean italic, boolean underlined) {
		int value = nF + (nS << 8);
		if (bold)
			value += _BOLD_;
		if (italic)
			value += _ITALIC_;
		if (underlined)
			value += _UNDERLINED_;
		return value;
	}

	/**
	 * Returns the end x, counted from left, and the tallest measured glyph height. A string of
	 * only spaces, tabs or control codes has height 0.
	 */
	public POINT textsize(int left, int attr, byte[] sz, int start, int len, int esp, int espd, int[] array) {
		// esp is extra spacing space
		char ch;
		int sy;

		int msy = 0;
		sy = 0;
		int x = left;
		int pos = start;
		int arraypos = 0;

		if (len == -1)
			len = xutil.S_length(sz, start);

		while (len-- != 0) {
			if (sz[pos] < 0) // needed for foreign-font-support
				ch = (char) (sz[pos++] + 256);
			else
				ch = (char) sz[pos++];
			// One entry per byte read, recorded before that byte moves x, so array[i] is where
			// byte i starts.
			if (array != null)
				array[arraypos++] = x;

			if (ch > 5) {
				if (ch == '\t')
					x = (((x - left) / _TABSIZE_) + 1) * _TABSIZE_ + left;
				else if (ch == 6) {
					// lo unsigned, hi signed: lo 0xC8 with hi 0 gives 200, with hi 0xFF -56.
					if (array != null) {
						array[arraypos++] = x;
						array[arraypos++] = x;
					}
					int jump = (sz[pos++] & 0xFF) + sz[pos++] * 256;
					x += jump;
					len -= 2;
				} else if (ch == (' ')) {
					// The first espd spaces get one extra pixel: esp 2 and espd 3 over five spaces
					// give 7, 7, 7, 6 and 6.
					x += _SPACE_ + esp;

					if (espd != 0) { // space delta(d)
						x += 1;
						espd--;
					}
				} else {
					ch = enrich(ch);
					POINT p = charsize(ch, attr);
					x += p.m_x;
					sy = p.m_y;
				}
			} else {
				switch (ch) {
				case 1: // do nothing
					break;

				case 2:
					int code = sz[pos++];
					len--;
					if (array != null)
						array[arraypos++] = x;
					// sz holds signed bytes, so only codes 0x40-0x7F pass this test; each adds the
					// width of m_bagimg[code & 0x3F].
					if (code >= 0x40 && m_bagimg != null)
						x += m_bagimg[(code & 0x3F)].getWidth(null);
					break;

				case 3: // some attributes
					code = sz[pos++];
					len--;
					if (array != null)
						array[arraypos++] = x;
					switch (code) {
					case 1:
						attr &= ~_BOLD_;
						break;
					case 2:
						attr |= _BOLD_;
						break;
					case 3:
						attr &= ~_ITALIC_;
						break;
					case 4:
						attr |= _ITALIC_;
						break;
					case 5:
						attr &= ~_UNDERLINED_;
						break;
					case 6:
						attr |= _UNDERLINED_;
						break;
					default:
						// Codes from 7 up set the size to code-7, so 19 gives size 12, or 16 after
						// zoom.
						int size = code - 7;
						attr = (attr & ~0xFF00) + (size << 8);
					}
					break;

				case 4: // change attribute (named font)
					int id = sz[pos++] - 1;
					if (array != null)
						array[arraypos++] = x;
					len -= 1;
					attr = (attr & ~0x0FF) + id;
					break;

				case 5: // color change
					// Color does not change width, so the parameter byte is only skipped.
					pos++;
					len--;
					if (array != null)
						array[arraypos++] = x;
					break;
				}
			}
			if (sy > msy)
				msy = sy;
		}

		// The closing entry holds the end x, so array needs room for every byte plus one.
		if (array != null)
			array[arraypos++] = x;
		return new POINT(x, msy);
	}

	/**
	 * Paints the byte stream that textsize measures, with its top-left at (x, y). hh defaults to
	 * 32 when -1 and is passed on to OutK. Fills array the same way as textsize but returns
	 * nothing.
	 */
	public void write(
			Image[] bagimg, BufferedImage img, int x, int y, int attr, int rgb, byte[] sz, int start, int len, int esp,
			int espd, int hh, int array[]) {
		int col;
		char ch;

		col = EIMG.RGB((rgb & 0xFF0000) >> 16, (rgb & 0xFF00) >> 8, rgb & 0xFF);

		int op = x;
		int pos = start;
		int arraypos = 0;
		// Forces OutK to set the pen color on the first glyph of each call.
		m_curcolor = -1;

		if (hh == -1)
			hh = 32; // max height

		if (len == -1)
			len = xutil.S_length(sz, start);

		int left = op;

		while (len-- != 0) {
			if (sz[pos] < 0) // needed for foreign-font-support
				ch = (char) (sz[pos++] + 256);
			else
				ch = (char) sz[pos++];
			if (array != null)
				array[arraypos++] = op;
			if (ch > 5) {
				if (ch == '\t') {
					op = (((op - left) / _TABSIZE_) + 1) * _TABSIZE_ + left;
				} else if (ch == 6) { // add space
					if (array != null) {
						array[arraypos++] = op;
						array[arraypos++] = op;
					}
					int jump = (sz[pos++] & 0xFF) + sz[pos++] * 256;
					op += jump;
					// This accounts for both parameter bytes, which also got the two array entries
					// above.
					len -= 2;
				} else if (ch == (' ')) {
					op += (_SPACE_ + esp);
					if (espd != (0)) { // space delta(d)
						op += 1;
						espd--;
					}
				} else {
					ch = enrich(ch);
					op = OutK(op, y, hh, attr, col, ch);
				}
			} else {
				switch (ch) {
				case 1: // do nothing
					break;

				case 2:
					int code = sz[pos++];
					if (array != null)
						array[arraypos++] = op;
					len--;
					if (code >= 0x40 && bagimg != null) {
						if ((code & 0x40) != 0) {
							EIMG.copy(img, op, y, bagimg[(code & 0x3F)], 0, 0, -1, -1, 255);
							op += bagimg[(code & 0x3F)].getWidth(null);
						} else if ((code & 0x80) != 0) {
							op += bagimg[(code & 0x3F)].getWidth(null);
						}
					}
					break;

				case 3: // some attributes
					code = sz[pos++];
					if (array != null)
						array[arraypos++] = op;
					len--;
					switch (code) {
					case 1:
						attr &= ~_BOLD_;
						break;
					case 2:
						attr |= _BOLD_;
						break;
					case 3:
						attr &= ~_ITALIC_;
						break;
					case 4:
						attr |= _ITALIC_;
						break;
					case 5:
						attr &= ~_UNDERLINED_;
						break;
					case 6:
						attr |= _UNDERLINED_;
						break;
					default:
						int size = code - 7;
						attr = (attr & ~0xFF00) + (size << 8);
					}
					break;

				case 4:
					// change attribute (named font)
					int id = sz[pos++] - 1;
					if (array != null)
						array[arraypos++] = op;
					len -= 1;
					attr = (attr & ~0x0FF) + id;
					break;

				case 5:
					// color change
					int col_id = (sz[pos++]) - 1;

					if (array != null)
						array[arraypos++] = op;
					len--;

					// The palette color replaces col until the next code 5 or the end of this
					// call.
					col = m_gColor[col_id];
					break;
				}
			}
		}

		if (array != null) {
			array[arraypos++] = op;
		}
	}
}
