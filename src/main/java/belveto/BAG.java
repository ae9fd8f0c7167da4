/*
 * Lays out and paints pages of a marked-up e-book text onto the off-screen image m_screen, and
 * draws small popup windows on top: page, bookmark and highlight browsers, the find box, settings
 * grids, menus and dialogs. formatText turns the source bytes into control-coded text.sz plus
 * measured rows, formatPages groups those rows into pages, and renderPage paints the frame or
 * cover before renderText paints one page and its overlays. Each clickable area is registered in
 * agH with a command id while it is drawn. renderPage empties agH before painting, and each popup
 * records in m_bh where its own spots begin. Bookmarks, highlights and notes are shared lists
 * keyed by book-wide page number or by chapter and character offset.
 */
package belveto;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class BAG {

	/**
	 * Text box state shared by newEdit, drawEdit and updateEdit: area holds the zero-terminated
	 * text, h1 and h2 the two ends of the selection, and first the first visible character.
	 */
	public EDITBOX edit=new EDITBOX();
	/**
	 * m_bx, m_by, m_bsx and m_bsy hold the position and size of the popup drawn last; doWindow and
	 * DrawPageBrowser set them. m_bh holds agH.size() taken when a popup begins, so that popup's
	 * hot spots start at that index.
	 */
	int m_width, m_height, m_bx, m_by, m_bh, m_bsx, m_bsy;

	BufferedImage m_pattern, m_patternBW, m_patternBG;
	/**
	 * Decoded images, indexed by the slot number formatText stores in each image control code;
	 * there are 64 slots, and images that get no slot are dropped.
	 */
	Image m_img[]=new Image[64];

	/**
	 * Page margins in pixels; odd pages start the text _LEFT_ from the left edge, even pages start
	 * it _RIGHT_ from the left edge.
	 */
	final int _LEFT_=40, _RIGHT_=40, _TOP_=36, _BOTTOM_=25;
	public int m_iLEFT=_LEFT_, m_iRIGHT=_RIGHT_, m_iTOP=_TOP_, m_iBOTTOM=_BOTTOM_;

	/**
	 * m_angolo is the side length of the turned-down page corner in DrawPageFrame; m_top_menu_y is
	 * the y of the chapter-title line and its arrow.
	 */
	public int m_angolo=24, m_top_menu_y=10;
	int m_pagebrowser_sx=180;
	static int m_arrow_height=9;
	/**
	 * m_nchapt indexes agB and m_npage is the page within that chapter; the summary, author and
	 * guide fields hold chapter numbers or -1 when absent, as DrawGuideBrowser tests.
	 */
	int m_nchapt, m_npage, m_nsummary, m_nauthor, m_nguide;

	BufferedImage m_screen;
	/**
	 * m_px, m_py, m_sx and m_sy are the text-area rectangle set by renderPage from the page frame;
	 * formatText wraps rows inside it and renderText stops at its bottom.
	 */
	int m_px, m_py, m_sx, m_sy, m_dragx, m_dragy;
	int activehot;

	STP bookname=new STP();
	FONT font=new FONT();

	int iCursor;
	/**
	 * agB.Items[m_nchapt]+m_npage-1 is the book-wide page number that renderText prints and that
	 * agBookmark stores in ascending order; DrawGuideBrowser enables its first menu entry only
	 * when stack holds at least two items.
	 */
	AGMEMI stack=new AGMEMI(), agB=new AGMEMI(), agBookmark=new AGMEMI();
	AGHIL agHIL=new AGHIL();
	AGHOT agH=new AGHOT();
	/**
	 * bFinder selects the popup renderText draws under the page (1 find, 2 note, 3 print options),
	 * and bit 0x80 makes renderPage keep it for one more repaint. iFindLine is a row index, and
	 * iFindChar and iFindLen give a character span inside that row that renderText shades.
	 */
	int bFinder, iFindChar, iFindLen, iFindLine, iFindPage, iFindY;
	AGNOTE agNOTE=new AGNOTE();
	TEXT text=new TEXT();
	/**
	 * Attribute words pack the font id in bits 0-7 and the size in bits 8-15, as formatText builds
	 * them, with these style bits above.
	 */
	final int _BOLD_=0x10000, _ITALIC_=0x20000, _UNDERLINED_=0x40000;
	final int _LALIGNED_=0x80000, _RALIGNED_=0x100000, _CALIGNED_=0x200000, _JALIGNED_=0x400000;
	/**
	 * _PARASTYLE_ is the four alignment bits ORed together and is cleared before one of them is
	 * set; _NOPARA_ is its complement within the low 24 bits.
	 */
	final int _PARASTYLE_=0x780000, _NOPARA_=0x87FFFF;
	/**
	 * _TABSIZE_ is the tab-stop spacing in pixels; _SPACE_*5 caps the extra pixels per space in
	 * justified rows; _LINESPACE_ is added between rows, so each row starts one pixel above the
	 * previous bottom.
	 */
	final int _TABSIZE_=40, _SPACE_=4, _LINESPACE_=-1;
	final String _DEFFONT_="Times New Roman", _DEFFONTPLAIN_="Arial";
	STP stpD=new STP();
	int iNoteCh, iNoteModify;
	/**
	 * Where the bookmark and highlight browsers were last asked to appear, saved before they are
	 * clamped to the screen.
	 */
	static int bookmarkbrowser_ox, bookmarkbrowser_oy;
	static int hilightbrowser_ox, hilightbrowser_oy;
	boolean bWholeWords, bEditMode, bIgnoreCase;
	boolean bDrawPageAngle=true, bFlipPages=true, bRounderCaption=true, bPatternBackground=true, bBestFit=true, bBRotate180=false, bDCover=false, bNoStack=false, bPrintMarks=true;
	/**
	 * bPageBrowserOn picks the browser renderText draws: 1 page, 2 bookmark, 3 highlight, 4 notes,
	 * 0 none. iHilight and iHilightEnd are the live selection ends as text.sz offsets, in either
	 * order, and -1 when unset.
	 */
	int bPageBrowserOn, iHilight, iHilightEnd;
	boolean bFormatting;
	/**
	 * pPAPER is a colour, or one of the selectors 0xFFFE and 0xFFFF, which pick m_pattern and
	 * m_patternBW. pHILIGHTKIND 0 shades the full line height, and 1 draws an underline band.
	 */
	int pPAPER, pHILIGHT, pHILIGHTKIND;
	/**
	 * The six paper choices, in the order DrawSettings paints its samples; the last two are the
	 * pattern selectors.
	 */
	int pCUSTOMPAPER[]={EIMG._RGB16(255,255,255), EIMG._RGB16(255,255,240), EIMG._RGB16(240,240,240), EIMG._RGB16(240,255,255), 0xFFFE, 0xFFFF};
	/**
	 * Highlight colours, paired by index with the kinds below, in the order DrawHSettings paints
	 * its samples.
	 */
	int pCUSTOMHILIGHT[]={EIMG._RGB16(255,255,0), EIMG._RGB16(255,0,255), EIMG._RGB16(0,0,255), EIMG._RGB16(255,0,0), EIMG._RGB16(0,0,255), EIMG._RGB16(255,0,0)};
	int pCUSTOMHILIGHTKIND[]={0, 0, 0, 0, 1, 1};
	boolean bShowHilight, bShowNote;
	boolean bDragging;
	/**
	 * True for pages drawn with the striped edge on the right. With page flipping, the parity of
	 * agB.Items[m_nchapt]+m_npage+1 decides: a chapter entry of 3 and page 1 give 5, which is odd.
	 * Without flipping, every page counts as odd.
	 */
	boolean odd() { return bFlipPages ? (((agB.Items[m_nchapt] + m_npage+1)&1)==1) : true; }

	final int DL_CLOSE=0, DL_YESNO=1;
	int dlg_yes;

	/**
	 * Inserts now before the first larger key, so agBookmark stays ascending; an equal key does
	 * not stop the scan, so duplicates are kept. Example: [2,5,9] with 6 gives [2,5,6,9]. The
	 * result is always true.
	 */
	boolean AddBookmark(int now) {
		for(int i=0; i<agBookmark.cItems; i++)
			if(now<agBookmark.Items[i]) {
				agBookmark.insert(i, now);
				return true;
			}
		agBookmark.add(now);
		return true;
	}

	void CORE_hidemedit() {
		edit.shown=false;
	}

	/**
	 * Linear search for an exact key.
	 */
	boolean CheckBookmark(int now) {
		for(int i=0; i<agBookmark.cItems; i++)
			if(agBookmark.Items[i]==now)
				return true;
		return false;
	}

	/**
	 * Returns the highest-index note of the current chapter whose position lies in row line's span
	 * start..start+len-1, or -1; renderText calls it for each row to place the note icon.
	 */
	int CheckNote(int line) {
		oNOTE gn;
		oROW row=(oROW)text.agR.get(line);
		for(int i=agNOTE.size(); i-- !=0;) {
			gn=(oNOTE)agNOTE.get(i);
			if (gn.iBook==m_nchapt && xutil.isbetween(gn.iPos, row.start, row.start+row.len-1))
				return i;
		}
		return -1;
	}

	/**
	 * Removes the key through seekanddestroy; the result is always true.
	 */
	boolean DelBookmark(int now) {
		agBookmark.seekanddestroy(now);
		return true;
	}

	/**
	 * Draws a ribbon hanging from the top edge: seven columns whose lengths step
	 * 80,79,78,77,78,79,80 to cut a notch, then a faint dark edge of length 81.
	 */
	private static void DrawBookmark(BufferedImage img, int x, int col, int alpha) {
		int y=80;
		for(int i=0; i<3; i++) {
			EIMG.vline(img, x, 0, y, col, alpha);
			x++;
			y--;
		}
		for(int i=0; i<4; i++) {
			EIMG.vline(img, x, 0, y, col, alpha);
			x++;
			y++;
		}
		EIMG.vline(img, x, 0, y, 0, 64);
	}

	/**
	 * Bookmark popup with a previous arrow, Add, Delete and a next arrow; -1 coordinates reuse the
	 * last popup position in m_bx and m_by. Hot-spot ids are 20 Add, 21 Delete, 22 previous and 23
	 * next, and only enabled controls get one.
	 */
	void DrawBookmarkBrowser(int x, int y) {
		BufferedImage img=m_screen;
		int ssx, ssx1, ss, attr, hsx, hsy, now;

		hsy=30;
		if(x==-1) x=m_bx;
		if(y==-1) y=m_by;
		bookmarkbrowser_ox=x;
		bookmarkbrowser_oy=y;
		m_bh=agH.size();

		attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);

		{
			POINT p=font.textsize(0, attr, LANG.text(LANG.id_add).getBytes(), 0, -1, 0, 0, null);
			ssx=p.m_x;
			ss=p.m_y;
			p=font.textsize(0, attr, LANG.text(LANG.id_delete).getBytes(), 0, -1, 0, 0, null);
			ssx1=p.m_x;
		}
		// Width fits twice the wider label plus 41 pixels for the arrows and gaps.
		hsx=xutil.max(ssx, ssx1)*2+25+16;
		// Clamps the box to end 10 pixels inside the right edge and 30 above the bottom, then
		// keeps it at least 2 pixels from the left and top.
		if(x+hsx>m_width-10) x=m_width-10-hsx;
		if(y+hsy>m_height-30) y=m_height-30-hsy;
		x=xutil.max(2, x);
		y=xutil.max(2, y);
		// doWindow returns the y below the caption, where the controls are laid out.
		y=doWindow(x, y, hsx, hsy, LANG.text(LANG.id_bookmark).getBytes());

		// Book-wide number of the current page, the key agBookmark holds.
		now=(agB.Items[m_nchapt]+m_npage-1);
		if(GetPreviousBookmark(now)!=-1) {
			drawArrow(img, x+5, y+(30-ss)/2+(ss-8)/2, 0, 2, EIMG._RGB16(0,0,0));
			agH.add(x+5-3, y+(30-ss)/2+(ss-8)/2-3, 12+2, m_arrow_height+6, 1, 22);
		}
		else
			drawArrow(img, x+5, y+(30-ss)/2+(ss-8)/2, 0, 2, EIMG._RGB16(128,128,128));

		// Both labels use one gap g=(hsx-ssx-ssx1-40)/3: Add starts at x+20+g and Delete at
		// x+20+2g+ssx. With ssx=20 and ssx1=30, hsx is 101 and g is 3, so Add sits at x+23 and
		// Delete at x+46. Add is greyed with no hot spot when the page is bookmarked, and Delete
		// the reverse.
		if(CheckBookmark(now)) {
			// A greyed label gets a white copy one pixel down and right when the pattern
			// background is on.
			if(bPatternBackground)
				font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3+1, y+(30-ss)/2+1, attr, EIMG.RGB(255,255,255), LANG.text(LANG.id_add).getBytes(), 0, -1, 0, 0, ss, null);
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3, y+(30-ss)/2, attr, EIMG.RGB(128,128,128), LANG.text(LANG.id_add).getBytes(), 0, -1, 0, 0, ss, null);
		}
		else {
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3, y+(30-ss)/2, attr, EIMG.RGB(0,0,0), LANG.text(LANG.id_add).getBytes(), 0, -1, 0, 0, ss, null);
			agH.add(x+20+(hsx-ssx-ssx1-40)/3, y+(30-ss)/2, ssx+1, ss, 1, 20);
		}

		if(CheckBookmark(now)) {
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3*2+ssx, y+(30-ss)/2, attr, EIMG.RGB(0,0,0), LANG.text(LANG.id_delete).getBytes(), 0, -1, 0, 0, ss, null);
			agH.add(x+20+(hsx-ssx-ssx1-40)/3*2+ssx, y+(30-ss)/2, ssx1+1, ss, 1, 21);
		}
		else {
			if(bPatternBackground)
				font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3*2+ssx+1, y+(30-ss)/2+1, attr, EIMG.RGB(255,255,255), LANG.text(LANG.id_delete).getBytes(), 0, -1, 0, 0, ss, null);
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3*2+ssx, y+(30-ss)/2, attr, EIMG.RGB(128,128,128), LANG.text(LANG.id_delete).getBytes(), 0, -1, 0, 0, ss, null);
		}
		if(GetNextBookmark(now)!=-1) {
			drawArrow(img, x+hsx-5-9, y+(30-ss)/2+(ss-8)/2, 1, 2, EIMG._RGB16(0,0,0));
			agH.add(x+hsx-5-9-3, y+(30-ss)/2+(ss-8)/2-3, 12+2, m_arrow_height+6, 1, 23);
		}
		else
			drawArrow(img, x+hsx-5-9, y+(30-ss)/2+(ss-8)/2, 1, 2, EIMG._RGB16(128,128,128));

	}


	/**
	 * Draws a 90x35 sample of the current paper, pattern or colour as in DrawPageFrame, with
	 * "e-paperback" centred on it.
	 */
	void DrawCPaperSample(int x, int y, int iFontSetting) {
		POINT p;
		int id;
		byte r[]=new byte[64];
		BufferedImage img=m_screen;
		int xx, yy, ssx, sy, attr;

		id=font.AddFontK("Times New Roman");
		attr=font.makeattr(id, 11, false, false, false);

		switch(pPAPER) {
			case 0xFFFE: EIMG.copy(img, x, y, m_pattern, 0, 0, 90, 35, 255); break;
			case 0xFFFF: EIMG.copy(img, x, y, m_patternBW, 0, 0, 90, 35, 255); break;
			default: EIMG.fillbox(img, x, y, 90, 35, pPAPER, 255); break;
		}
		EIMG.rect3D(img, x, y, 90, 35, 0, 1);
		xutil.S_copy(r, "e-paperback".getBytes());
		p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		ssx=p.m_x;
		sy=p.m_y;
		xx=x+(90-ssx)/2;
		yy=y+(35-sy)/2;
		font.write(m_img, img, xx, yy, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);
	}


	/**
	 * Font and paper grid: six samples in two columns 95 pixels apart and three rows 40 apart,
	 * with hot-spot ids 250 to 255 going left to right, top to bottom.
	 */
	void DrawCSettings(int x, int y) {

		int hsx, hsy;

		hsx=195;
		hsy=125;
		if(x+hsx>m_width-10) x=m_width-10-hsx;
		if(y+hsy>m_height-30) y=m_height-30-hsy;
		x=xutil.max(2, x);
		y=xutil.max(2, y);
		m_bh=agH.size();
		y=doWindow(x, y, hsx, hsy, LANG.text(LANG.id_font).getBytes());

		DrawCPaperSample(x+5, y+5, 0);
		agH.add(x+5, y+5, 90, 36, 1, 250);
		DrawCPaperSample(x+5+95, y+5, 1);
		agH.add(x+5+95, y+5, 90, 36, 1, 251);

		DrawCPaperSample(x+5, y+5+40, 2);
		agH.add(x+5, y+5+40, 90, 36, 1, 252);
		DrawCPaperSample(x+5+95, y+5+40, 3);
		agH.add(x+5+95, y+5+40, 90, 36, 1, 253);

		DrawCPaperSample(x+5, y+5+40+40, 4);
		agH.add(x+5, y+5+40+40, 90, 36, 1, 254);
		DrawCPaperSample(x+5+95, y+5+40+40, 5);
		agH.add(x+5+95, y+5+40+40, 90, 36, 1, 255);
	}


	/**
	 * Two passes around the text. The first clears to the cover colour and paints a 13-pixel
	 * striped edge on the right. The second, which renderPage runs after the text, adds a fading
	 * six-column shadow at the left and a one-pixel border.
	 */
	void DrawCoverPage(BufferedImage img, boolean bSecondPass) {

		int margin, i, x, sx, sy;

		margin=0;
		sx=m_width;
		sy=m_height;

		if(bSecondPass) {


			x=margin;
			// Alphas fall 120,100,80,60,40,20 from the outer column inward.
			for(i=6; i>0; i--)
				EIMG.vline(img, x++, margin, sy-margin*2, 0, xutil.min(255, i*20));

			EIMG.hline(img, margin, margin, sx-margin*2, 0, 128);
			EIMG.hline(img, margin, sy-1-margin, sx-margin*2, 0, 128);
			EIMG.vline(img, margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, sx-1-margin, margin, sy-margin*2, 0, 128);

			return;
		}
		EIMG.clean(img, EIMG._RGB16(255,255,250), 255);
		EIMG.fillbox(img, sx-13-margin, margin, 13, sy-margin*2, pPAPER, 255);
		EIMG.vline(img, sx-13-margin, margin, sy-margin*2, 0, 128);
		EIMG.vline(img, sx-12-margin, margin, sy-margin*2, 0, 96);
		EIMG.vline(img, sx-11-margin, margin, sy-margin*2, 0, 64);
		EIMG.vline(img, sx-10-margin, margin, sy-margin*2, 0, 64);
		EIMG.vline(img, sx-9-margin, margin, sy-margin*2, 0, 128);
		EIMG.vline(img, sx-8-margin, margin, sy-margin*2, 0, 96);
		EIMG.vline(img, sx-7-margin, margin, sy-margin*2, 0, 64);
		EIMG.vline(img, sx-6-margin, margin, sy-margin*2, 0, 128);
		EIMG.vline(img, sx-5-margin, margin, sy-margin*2, 0, 64);
		EIMG.vline(img, sx-4-margin, margin, sy-margin*2, 0, 128);
		EIMG.vline(img, sx-3-margin, margin, sy-margin*2, 0, 96);
		EIMG.vline(img, sx-2-margin, margin, sy-margin*2, 0, 128);
		EIMG.vline(img, sx-1-margin, margin, sy-margin*2, 0, 128);
	}


	/**
	 * Find popup: a 40-character edit box, a go arrow (id 30) and two checkboxes (31 ignore case,
	 * 32 whole words); it sets bFinder to 1. With HotSpot false it skips recreating the edit box,
	 * the arrow's hot spot and the m_bh reset, but the checkboxes register their spots either way.
	 */
	void DrawFindText(int x, int y, boolean HotSpot) {
		byte r[]=new byte[128];
		BufferedImage img=m_screen;
		int sx=200, hsy=65, xsx, sy, attr, xx, yy;

		iFindY=y;
		if(HotSpot) m_bh=agH.size();

		y=doWindow(x, y, sx, hsy, LANG.text(LANG.id_find).getBytes());

		if(HotSpot) newEdit(edit, x+5, y+5, sx-30, 16, 40);

		drawEdit();

		xx=x+4+sx-20;
		yy=y+4+5;
		drawArrow(img, xx, yy, 1, 3, EIMG._RGB16(0,0,0));
		if(HotSpot) agH.add(xx-3, yy-3, 12+3, m_arrow_height+6, 1, 30);

		bFinder=1;
		attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);

		xutil.S_copy(r, LANG.text(LANG.id_options).getBytes());
		POINT p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		xsx=p.m_x;
		sy=p.m_y;
		font.write(m_img, img, x+3, y+5+20, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);

		sy=drawCheckbox(LANG.text(LANG.id_ignorecase).getBytes(), attr, x, sx-28, y+25, bIgnoreCase, 31);
		// Places the second checkbox one text line plus 4 pixels below the first.
		y+=sy+4;
		sy=drawCheckbox(LANG.text(LANG.id_wholewords).getBytes(), attr, x, sx-28, y+25, bWholeWords, 32);
	}

	/**
	 * Guide menu: per-entry flags use bit 0 for enabled and bit 1 for a submenu arrow, as doMenu
	 * reads them. Entries default to enabled and the tests grey those with nothing to go to. Entry
	 * 9 is always grey, and entry 10 carries an arrow.
	 */
	void DrawGuideBrowser(int xx) {
		int i;
		int[] bActive=new int[16];
		STP stp=new STP();

		LANG.readstrings(stp);

		for(i=16; i-- !=0;) bActive[i]=1;
		if(stack.cItems>=2) bActive[0]=1; else bActive[0]=0;
		if(m_nsummary!=-1 && m_nchapt!=m_nsummary) bActive[2]=1; else bActive[2]=0;
		if(m_nauthor!=-1 && m_nchapt!=m_nauthor) bActive[3]=1; else bActive[3]=0;
		if(m_nguide!=-1 && m_nchapt!=m_nguide) bActive[4]=1; else bActive[4]=0;

		if(agHIL.size()!=0) bActive[7]=1; else bActive[7]=0;
		if(agNOTE.size()!=0) bActive[8]=1; else bActive[8]=0;
		bActive[9]=0;

		bActive[10]=3;

		doMenu(xx, 18, 0, stp, bActive, null);
	}


	/**
	 * Draws a paper sample like DrawCPaperSample, then overlays colour pC on the text. Kind 0
	 * shades the text box at alpha 128, and kind 1 draws an underline band like renderText's.
	 */
	void DrawHPaperSample(int x, int y, int pC, int iKind)	{

		POINT p;
		byte r[]=new byte[64];
		BufferedImage img=m_screen;
		int id, xx, yy, ssx, sy, attr;

		id=font.AddFontK("Times New Roman");
		attr=font.makeattr(id, 11, false, false, false);

		switch(pPAPER) {
			case 0xFFFE: EIMG.copy(img, x, y, m_pattern, 0, 0, 90, 35, 255); break;
			case 0xFFFF: EIMG.copy(img, x, y, m_patternBW, 0, 0, 90, 35, 255); break;
			default: EIMG.fillbox(img, x, y, 90, 35, pPAPER, 255); break;
		}
		EIMG.rect3D(img, x, y, 90, 35, 0, 1);
		xutil.S_copy(r, "e-paperback".getBytes());
		p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		ssx=p.m_x;
		sy=p.m_y;
		xx=x+(90-ssx)/2;
		yy=y+(35-sy)/2;

		font.write(m_img, img, xx, yy, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);
		switch(iKind) {
			case 0: EIMG.fillbox(m_screen, xx, yy+1, ssx, sy-2, pC, 128); break;
			case 1:
				EIMG.fillbox(m_screen, xx, yy+sy-4, ssx, 3, pC, 64);
				EIMG.fillbox(m_screen, xx, yy+sy-3, ssx, 1, pC, 128);
			break;
		}
	}


	/**
	 * Highlight grid with ids 150 to 155; the first four samples are shaded and the last two
	 * underlined, matching pCUSTOMHILIGHTKIND.
	 */
	void DrawHSettings(int x, int y) {

		int hsx, hsy;

		hsx=195;
		hsy=125;
		if(x+hsx>m_width-10) x=m_width-10-hsx;
		if(y+hsy>m_height-30) y=m_height-30-hsy;
		x=xutil.max(2, x);
		y=xutil.max(2, y);
		m_bh=agH.size();
		y=doWindow(x, y, hsx, hsy, LANG.text(LANG.id_hilights).getBytes());

		DrawHPaperSample(x+5, y+5, pCUSTOMHILIGHT[0], 0);
		agH.add(x+5, y+5, 90, 36, 1, 150);
		DrawHPaperSample(x+5+95, y+5, pCUSTOMHILIGHT[1], 0);
		agH.add(x+5+95, y+5, 90, 36, 1, 151);

		DrawHPaperSample(x+5, y+5+40, pCUSTOMHILIGHT[2], 0);
		agH.add(x+5, y+5+40, 90, 36, 1, 152);
		DrawHPaperSample(x+5+95, y+5+40, pCUSTOMHILIGHT[3], 0);
		agH.add(x+5+95, y+5+40, 90, 36, 1, 153);

		DrawHPaperSample(x+5, y+5+40+40, pCUSTOMHILIGHT[4], 1);
		agH.add(x+5, y+5+40+40, 90, 36, 1, 154);
		DrawHPaperSample(x+5+95, y+5+40+40, pCUSTOMHILIGHT[5], 1);
		agH.add(x+5+95, y+5+40+40, 90, 36, 1, 155);
	}

	/**
	 * Highlight popup with previous (id 24) and next (id 25) arrows; an arrow is grey with no hot
	 * spot when GetPreviousHilight or GetNextHilight finds nothing. The position is saved before
	 * clamping.
	 */
	void DrawHilightsBrowser(int x, int y) {
		BufferedImage img=m_screen;
		int hsx, hsy;

		hsx=120;
		hsy=30;
		if(x==-1) x=m_bx;
		if(y==-1) y=m_by;
		hilightbrowser_ox=x;
		hilightbrowser_oy=y;
		m_bh=agH.size();
		if(x+hsx>m_width-10) x=m_width-10-hsx;
		if(y+hsy>m_height-30) y=m_height-30-hsy;
		x=xutil.max(2, x);
		y=xutil.max(2, y);

		y=doWindow(x, y, hsx, hsy, LANG.text(LANG.id_hilights).getBytes());

		if(GetPreviousHilight(text)!=-1) {
			drawArrow(img, x+5, y+11, 0, 2, EIMG._RGB16(0,0,0));
			agH.add(x+5-3, y+11-3, 12+2, m_arrow_height+6, 1, 24);
		}
		else
			drawArrow(img, x+5, y+11, 0, 2, EIMG._RGB16(128,128,128));

		if(GetNextHilight(text)!=-1) {
			drawArrow(img, x+hsx-5-9, y+11, 1, 2, EIMG._RGB16(0,0,0));
			agH.add(x+hsx-5-9-3, y+11-3, 12+2, m_arrow_height+6, 1, 25);
		}
		else
			drawArrow(img, x+hsx-5-9, y+11, 1, 2, EIMG._RGB16(128,128,128));
	}


	void DrawNote(int x, int y, String text) {
	}

	void DrawNotesBrowser(int x, int y) {
	}


	/**
	 * Page browser fixed at the bottom centre, 10 pixels above the edge. Its top band holds
	 * bookmark controls with the same ids and layout as DrawBookmarkBrowser. Its bottom band holds
	 * a progress bar (id 10), a page counter and arrows for previous page (1), previous chapter
	 * (5), next page (2) and next chapter (6). It sets m_bx..m_bsy itself and has no caption.
	 */
	void DrawPageBrowser() {
		byte r[]=new byte[48];
		BufferedImage img=m_screen;
		int x, y, ssx, ssx1, sy, attr, hsx, hsy, i, sx, full, now;

		sx=m_width;
		sy=m_height;

		hsx=m_pagebrowser_sx;
		hsy=30+35;
		m_bh=agH.size();
		x=sx/2-m_pagebrowser_sx/2;
		y=sy-hsy-10;

		m_bx=x;
		m_by=y;
		m_bsx=hsx;
		m_bsy=hsy;

		// Shadow offset by 2 pixels, then the background and a top-to-bottom gradient at alpha 32.
		EIMG.fillbox(img, x+2, y+2, hsx, hsy, EIMG._RGB16(0,0,0), 128);
		if(bPatternBackground)
			EIMG.patternfill(img, m_patternBG, x, y, hsx, hsy, 0, 0, -1, -1);
		else
			EIMG.fillbox(img, x, y, hsx, hsy, EIMG._RGB16(255,255,192), 255);
		if(bRounderCaption) {
			for(i=0; i<hsy; i++) {
				int c=(hsy-i)*255/hsy;
				EIMG.hline(img, x, y+i, hsx, EIMG._RGB16(c,c,c), 32);
			}
		}
		EIMG.rect3D(img, x, y, hsx, 29, 1, 1);
		EIMG.rect3D(img, x, y+30, hsx, 35, 1, 1);

		EIMG.fillbox(img, x+5, y+25+10, hsx-10, 12, EIMG._RGB16(255,255,255), 255);
		EIMG.rect3D(img, x+5, y+25+10, hsx-10, 12, 0, 1);

		// Book-wide number of the current page.
		now=(agB.Items[m_nchapt]+m_npage-1);

		attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);
		xutil.S_copy(r, "+".getBytes());
		xutil.S_cat(r, LANG.text(LANG.id_bookmark).getBytes());
		POINT p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		ssx=p.m_x;
		sy=p.m_y;

		xutil.S_copy(r, "-".getBytes());
		xutil.S_cat(r, LANG.text(LANG.id_bookmark).getBytes());
		p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		ssx1=p.m_x;
		sy=p.m_y;

		xutil.S_copy(r, "+".getBytes());
		xutil.S_cat(r, LANG.text(LANG.id_bookmark).getBytes());
		if(CheckBookmark(now)) {
			if(bPatternBackground)
				font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3+1, y+(30-sy)/2+1, attr, EIMG.RGB(255,255,255), r, 0, -1, 0, 0, sy, null);
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3, y+(30-sy)/2, attr, EIMG.RGB(128,128,128), r, 0, -1, 0, 0, sy, null);
		}
		else {
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3, y+(30-sy)/2, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);
			agH.add(x+20+(hsx-ssx-ssx1-40)/3, y+(30-sy)/2, ssx+1, sy, 1, 20);
		}

		xutil.S_copy(r, "-".getBytes());
		xutil.S_cat(r, LANG.text(LANG.id_bookmark).getBytes());
		if(CheckBookmark(now)) {
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3*2+ssx, y+(30-sy)/2, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);
			agH.add(x+20+(hsx-ssx-ssx1-40)/3*2+ssx, y+(30-sy)/2, ssx1+1, sy, 1, 21);
		}
		else {
			if(bPatternBackground)
				font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3*2+ssx+1, y+(30-sy)/2+1, attr, EIMG.RGB(255,255,255), r, 0, -1, 0, 0, sy, null);
			font.write(m_img, m_screen, x+20+(hsx-ssx-ssx1-40)/3*2+ssx, y+(30-sy)/2, attr, EIMG.RGB(128,128,128), r, 0, -1, 0, 0, sy, null);
		}
		if(GetPreviousBookmark(now)!=-1) {
			drawArrow(img, x+5, y+(30-sy)/2+(sy-8)/2, 0, 2, EIMG._RGB16(0,0,0));
			agH.add(x+5-3, y+(30-sy)/2+(sy-8)/2-3, 12+2, m_arrow_height+6, 1, 22);
		}
		else
			drawArrow(img, x+5, y+(30-sy)/2+(sy-8)/2, 0, 2, EIMG._RGB16(128,128,128));

		if(GetNextBookmark(now)!=-1) {
			drawArrow(img, x+hsx-5-9, y+(30-sy)/2+(sy-8)/2, 1, 2, EIMG._RGB16(0,0,0));
			agH.add(x+hsx-5-9-3, y+(30-sy)/2+(sy-8)/2-3, 12+2, m_arrow_height+6, 1, 23);
		}
		else
			drawArrow(img, x+hsx-5-9, y+(30-sy)/2+(sy-8)/2, 1, 2, EIMG._RGB16(128,128,128));

		{
			// r is cleared and filled through itoa and S_cat with now, "/" and full, where full is
			// the last agB entry minus 2. The bar fills now*(hsx-11)/full pixels: hsx 180, now 50
			// and full 200 give 50*169/200 = 42.
			r[0]=0;
			xutil.itoa(now, r, 10);
			xutil.S_cat(r, "/".getBytes());
			full=agB.Items[agB.cItems-1]-2;
			xutil.itoa(full, r, 10);
			EIMG.fillbox(img, x+6, y+25+11, now*(hsx-11)/full, 10, EIMG._RGB16(0,0,255), 255);
			agH.add(x+6-1, y+25+11-1, hsx-10, 12, 1, 10);
			drawArrow(img, x+4, y+25+26, 0, 1, 0);
			agH.add(x+4-3, y+25+26-3, 8, m_arrow_height+6, 1, 1);

			// The previous-chapter arrow is active only above chapter 2.
			if(m_nchapt>2) {
				drawArrow(img, x+20+3, y+25+26, 0, 2, 0);
				agH.add(x+20+3-3, y+25+26-3, 12+2, m_arrow_height+6, 1, 5);
			}
			else
				drawArrow(img, x+20+3, y+25+26, 0, 2, EIMG._RGB16(128,128,128));

			attr=font.makeattr(font.AddFontK("Courier"), 8, false, false, false);
			p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
			ssx=p.m_x;
			sy=p.m_y;
			font.write(m_img, m_screen, x+(hsx-ssx)/2, y+25+40-sy-4, attr, EIMG.RGB(0,0,255), r, 0, -1, 0, 0, sy, null);

			// Next page is disabled only on the last page of the last chapter.
			if(m_nchapt==bookname.GetCount()-1 && m_npage>=text.agP.cItems-1) {
				drawArrow(img, x+hsx-4-4, y+25+26, 1, 1, EIMG._RGB16(128,128,128));
			}
			else {
				drawArrow(img, x+hsx-4-4, y+25+26, 1, 1, 0);
				agH.add(x+hsx-4-4-3, y+25+26-3, 8, m_arrow_height+6, 1, 2);
			}

			if(m_nchapt<bookname.GetCount()-1) {
				drawArrow(img, x+hsx-4-20-3, y+25+26, 1, 2, 0);
				agH.add(x+hsx-4-20-3-3, y+25+26-3, 12+2, m_arrow_height+6, 1, 6);
			}
			else
				drawArrow(img, x+hsx-4-20-3, y+25+26, 1, 2, EIMG._RGB16(128,128,128));
		}

	}


	/**
	 * Paints the paper and page edges for one page and returns the text rectangle in rect. Odd
	 * pages get the striped edge on the right and a shading ramp on the left, and even pages
	 * mirror both. With bDrawPageAngle, a turned corner of side m_angolo is drawn at the bottom
	 * just inside the striped edge.
	 */
	void DrawPageFrame(BufferedImage img, boolean odd, FRAME rect) {

		int margin, i, x, sx, sy, xbase, ybase, px, py, ssx, ssy;
		int rounds, step;

		int angolo=m_angolo;
		// With m_angolo 24 this gives 16 diagonal lines whose alpha steps down by 8, from 128 to
		// 8.
		rounds=angolo*2/3;
		step=128/rounds;

		margin=0;
		sx=m_width;
		sy=m_height;

		switch(pPAPER) {
			case 0xFFFE: EIMG.pattern(img, m_pattern, 0, 0, -1, -1); break;
			case 0xFFFF: EIMG.pattern(img, m_patternBW, 0, 0, -1, -1); break;
			default: EIMG.clean(img, pPAPER, 255);
		}


		if(odd) {
			EIMG.vline(img, sx-13-margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, sx-12-margin, margin, sy-margin*2, 0, 96);
			EIMG.vline(img, sx-11-margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, sx-10-margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, sx-9-margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, sx-8-margin, margin, sy-margin*2, 0, 96);
			EIMG.vline(img, sx-7-margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, sx-6-margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, sx-5-margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, sx-4-margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, sx-3-margin, margin, sy-margin*2, 0, 96);
			EIMG.vline(img, sx-2-margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, sx-1-margin, margin, sy-margin*2, 0, 128);

			x=margin;
			// Twelve columns whose alpha rises 0,20..100 and then falls 120..20.
			for(i=0; i<6; i++)
				EIMG.vline(img, x++, margin, sy-margin*2, 0, i*20);
			for(; i !=0; i--)
				EIMG.vline(img, x++, margin, sy-margin*2, 0, xutil.min(255, i*20));

			// Text starts _LEFT_ from the left on odd pages, and the width leaves _RIGHT_ on the
			// other side; the even branch swaps them.
			px=ReZoom(_LEFT_); ssx=sx-px-ReZoom(_RIGHT_);
			if(bDrawPageAngle) {
				xbase=sx-13-margin-angolo;
				ybase=sy-margin*2-angolo-1;
				EIMG.hline(img, xbase, ybase, angolo, 0, 128);
				EIMG.vline(img, xbase, ybase, angolo, 0, 128);
				for(i=0; i<angolo; i++)
					EIMG.hline(img, xbase+i, sy-margin*2-i-1, angolo-i, 0, 32);
				for(i=0; i<rounds; i++) {
					EIMG.line(img, xbase+(angolo-i), ybase, -(angolo-i), angolo-i, 0, 128-i*step);
				}
			}
		}
		else {
			EIMG.vline(img, 12+margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, 11+margin, margin, sy-margin*2, 0, 96);
			EIMG.vline(img, 10+margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, 9+margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, 8+margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, 7+margin, margin, sy-margin*2, 0, 96);
			EIMG.vline(img, 6+margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, 5+margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, 4+margin, margin, sy-margin*2, 0, 64);
			EIMG.vline(img, 3+margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, 2+margin, margin, sy-margin*2, 0, 96);
			EIMG.vline(img, 1+margin, margin, sy-margin*2, 0, 128);
			EIMG.vline(img, 0+margin, margin, sy-margin*2, 0, 128);

			x=sx-margin;
			for(i=0; i<6; i++)
				EIMG.vline(img, x--, margin, sy-margin*2, 0, i*20);
			for(; i !=0; i--)
				EIMG.vline(img, x--, margin, sy-margin*2, 0, xutil.min(255, i*20));

			px=ReZoom(_RIGHT_); ssx=sx-px-ReZoom(_LEFT_);
			if(bDrawPageAngle) {

				xbase=13+margin;
				ybase=sy-margin*2-angolo-1;
				EIMG.hline(img, xbase, ybase, angolo, 0, 128);
				EIMG.vline(img, xbase+angolo, ybase, angolo, 0, 128);
				for(i=0; i<angolo; i++)
					EIMG.hline(img, xbase, sy-margin*2-i-1, angolo-i, 0, 32);
				for(i=0; i<rounds; i++) {
					EIMG.line(img, xbase+i, ybase, angolo-i, angolo-i, 0, 128-i*step);
				}
			}
		}

		// py is m_iTOP and the height is what remains above m_iBOTTOM: a 600-pixel page gives
		// 600-36-25 = 539.
		py=ReZoom(m_iTOP); ssy=sy-py-m_iBOTTOM;
		EIMG.hline(img, margin, margin, sx-margin*2, 0, 128);
		EIMG.hline(img, margin, sy-1-margin, sx-margin*2, 0, 128);
		EIMG.vline(img, margin, margin, sy-margin*2, 0, 128);
		EIMG.vline(img, sx-1-margin, margin, sy-margin*2, 0, 128);

		rect.x=px;
		rect.y=py;
		rect.w=ssx;
		rect.h=ssy;

	}


	/**
	 * Sample filled with rgb, or a copy of pattern when pattern is non-null.
	 */
	void DrawPaperSample(int x, int y, int rgb, BufferedImage pattern) {
		POINT p;
		byte r[]=new byte[32];
		BufferedImage img=m_screen;
		int id, ssx, sy, attr;

		id=font.AddFontK("Times New Roman");
		attr=font.makeattr(id, 11, false, false, false);

		if(pattern!=null)
			EIMG.copy(img, x, y, pattern, 0, 0, 90, 35, 255);
		else
			EIMG.fillbox(img, x, y, 90, 35, rgb, 255);
		EIMG.rect3D(img, x, y, 90, 35, 0, 1);
		xutil.S_copy(r, "e-paperback".getBytes());
		p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		ssx=p.m_x;
		sy=p.m_y;
		font.write(m_img, img, x+(90-ssx)/2, y+(35-sy)/2, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);
	}

	void DrawPrintOptions(int x, int y, boolean bHotSpot) {
	}

	/**
	 * Paper grid: samples for the four colours and two patterns of pCUSTOMPAPER, with hot-spot ids
	 * 50 to 55.
	 */
	void DrawSettings(int x, int y) {

		int hsx, hsy;

		hsx=195;
		hsy=125;
		if(x+hsx>m_width-10) x=m_width-10-hsx;
		if(y+hsy>m_height-30) y=m_height-30-hsy;
		x=xutil.max(2, x);
		y=xutil.max(2, y);
		m_bh=agH.size();
		y=doWindow(x, y, hsx, hsy, LANG.text(LANG.id_background).getBytes());

		DrawPaperSample(x+5, y+5, EIMG._RGB16(255,255,255), null);
		agH.add(x+5, y+5, 90, 36, 1, 50);
		DrawPaperSample(x+5+95, y+5, EIMG._RGB16(255,255,240), null);
		agH.add(x+5+95, y+5, 90, 36, 1, 51);

		DrawPaperSample(x+5, y+5+40, EIMG._RGB16(240,240,240), null);
		agH.add(x+5, y+5+40, 90, 36, 1, 52);
		DrawPaperSample(x+5+95, y+5+40, EIMG._RGB16(240,255,255), null);
		agH.add(x+5+95, y+5+40, 90, 36, 1, 53);

		DrawPaperSample(x+5, y+5+40+40, 0, m_pattern);
		agH.add(x+5, y+5+40+40, 90, 36, 1, 54);
		DrawPaperSample(x+5+95, y+5+40+40, 0, m_patternBW);
		agH.add(x+5+95, y+5+40+40, 90, 36, 1, 55);
	}

	/**
	 * Note icon: a 10x8 yellow box with light top and left edges and dark bottom and right edges.
	 */
	private static void DrawSmallNote(BufferedImage img, int x, int y) {
		int sx=10, sy=8;

		EIMG.fillbox(img, x, y, sx, sy, EIMG._RGB16(255,255,128), 192);
		EIMG.hline(img, x, y, sx, EIMG._RGB16(255,255,255), 64);
		EIMG.vline(img, x, y, sy, EIMG._RGB16(255,255,255), 64);
		EIMG.hline(img, x, y+sy, sx+1, EIMG._RGB16(0,0,0), 64);
		EIMG.vline(img, x+sx, y, sy, EIMG._RGB16(0,0,0), 64);
	}

	void DrawWait(int iNow, int iMax) {
	}

	/**
	 * Index, not value, of the first key greater than now, relying on ascending order; -1 if there
	 * is none.
	 */
	int GetNextBookmark(int now) {
		for(int i=0; i<agBookmark.cItems; i++)
			if(agBookmark.Items[i]>now)
				return i;
		return -1;
	}

	/**
	 * pos is the last row of the current page: the row before the next page's first row, or the
	 * final row on the last page. val is the offset just past it, so start 500 and len 40 give
	 * 540. Returns the first highlight, in list order, that lies after val in this chapter or in a
	 * later chapter, else -1.
	 */
	int GetNextHilight(TEXT text) {
		int pos=(m_npage<text.agP.cItems-1 ? text.agP.Items[m_npage+1] : text.agR.size())-1;
		if(!xutil.isbetween(pos, 0, text.agR.size()))
			return -1;
		int val=((oROW)text.agR.get(pos)).start+((oROW)text.agR.get(pos)).len;
		for(int i=0; i<agHIL.size(); i++) {
			oHIL hl=(oHIL)agHIL.get(i);
			if((hl.iBook==m_nchapt && hl.iStart>val) || hl.iBook>m_nchapt)
				return i;
		}
		return -1;
	}

	/**
	 * Same search as GetNextHilight over agNOTE, comparing iPos.
	 */
	int GetNextNote(TEXT text) {
		int pos=(m_npage<text.agP.cItems-1 ? text.agP.Items[m_npage+1] : text.agR.size())-1;
		if(!xutil.isbetween(pos, 0, text.agR.size()))
			return -1;
		int val=((oROW)text.agR.get(pos)).start+((oROW)text.agR.get(pos)).len;
		for(int i=0; i<agNOTE.size(); i++) {
			oNOTE hl=(oNOTE)agNOTE.get(i);
			if((hl.iBook==m_nchapt && hl.iPos>val) || hl.iBook>m_nchapt)
				return i;
		}
		return -1;
	}

	/**
	 * Index of the last key smaller than now, -1 if there is none.
	 */
	int GetPreviousBookmark(int now) {
		for(int i=agBookmark.cItems-1; i>=0; i--)
			if(agBookmark.Items[i]<now)
				return i;
		return -1;
	}

	/**
	 * val is the offset of the current page's first row. Returns the last highlight, in list
	 * order, that starts before val in this chapter or lies in an earlier chapter.
	 */
	int GetPreviousHilight(TEXT text) {
		int pos=text.agP.Items[m_npage];
		if(!xutil.isbetween(pos, 0, text.agR.size()))
			return -1;
		int val=((oROW)text.agR.get(pos)).start;
		for(int i=agHIL.size()-1; i>=0; i--) {
			oHIL hl=(oHIL)agHIL.get(i);
			if((hl.iBook==m_nchapt && hl.iStart<val) || hl.iBook<m_nchapt)
				return i;
		}
		return -1;
	}

	/**
	 * Same search as GetPreviousHilight over agNOTE.
	 */
	int GetPreviousNote(TEXT text) {
		int pos=text.agP.Items[m_npage];
		int val=((oROW)text.agR.get(pos)).start;
		for(int i=agNOTE.size()-1; i>=0; i--) {
			oNOTE hl=(oNOTE)agNOTE.get(i);
			if((hl.iBook==m_nchapt && hl.iPos<val) || hl.iBook<m_nchapt)
				return i;
		}
		return -1;
	}

	/**
	 * Identity: margins are used at their stored size.
	 */
	int ReZoom(int x) {
		return x;
	}


	/**
	 * Draws a caption bar ss+4 tall, where ss is the bold 8-point text height, with a 2-pixel
	 * shadow on the right, grey fill, an optional gradient and centred white text. It returns ss
	 * so doWindow can move the body down by ss+4.
	 */
	private int doCaption(int x, int y, int sx, byte[] szCaption) {
			int i, c, ss, attr;

			BufferedImage img=m_screen;

			attr=font.makeattr(font.AddFontK("Arial"), 8, true, false, false);

			POINT p=font.textsize(0, attr, szCaption, 0, -1, 0, 0, null);
			int ssx=p.m_x;
			ss=p.m_y;

			EIMG.fillbox(img, x+sx, y+2, 2, ss+4-1+1, EIMG._RGB16(0,0,0), 128);
			EIMG.fillbox(img, x, y, sx, ss+4, EIMG._RGB16(128,128,128), 255);
			if(bRounderCaption)
				for(i=0; i<ss+4; i++) {
					c=(ss+4-i)*255/(ss+4);
					EIMG.hline(img, x, y+i, sx, EIMG._RGB16(c,c,c), 64);
				}
			EIMG.rect3D(img, x, y, sx, ss+4-1, 1, 1);
			font.write(m_img, img, x+(sx-ssx)/2, y+2, attr, EIMG.RGB(255,255,255), szCaption, 0, -1, 0, 0, ss, null);

			return ss;
		}

	/**
	 * Popup menu from the strings in stp; entries starting with '-' are separators. active[k]
	 * belongs to the k-th non-separator entry, with bit 0 for enabled, bit 1 for a submenu arrow
	 * and bit 2 for a check mark. Enabled entries get a kind-2 hot spot with id cmd+k.
	 */
	void doMenu(int x, int y, int cmd, STP stp, int[] active, byte[] szCaption) {
		int sx, sy, i, msx, ssy, xsx, xsy, attr, hm;

		BufferedImage img=m_screen;

		sx=m_width;
		sy=m_height;
		attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);

		hm=stp.GetCount();
		// First pass: the widest entry and the total height, with a separator counting as one
		// pixel.
		for(msx=0, ssy=0, i=0; i<hm; i++) {
			String voice=stp.GetText(i);
			if(voice.charAt(0)!='-') {
				POINT p=font.textsize(0, attr, voice.getBytes(), 0, -1, 0, 0, null);
				xsx=p.m_x;
				xsy=p.m_y;
			}
			else
				xsx=xsy=1;
			ssy+=xsy;
			if(xsx>msx) msx=xsx;
		}
		// A negative x right-aligns the menu to -x: x=-300 with msx 80 gives 200, and the
		// 100-pixel window then ends at 300.
		if(x<0) x=-x-(msx+20);
		if(x+msx+30>sx-10) x=sx-10-(msx+30);
		if(y+ssy+10>sy-10) y=sy-10-(ssy+10);
		x=xutil.max(2, x);
		y=xutil.max(2, y);

		y=doWindow(x, y, msx+20, ssy+10, szCaption);
		m_bh=agH.size();

		int count=0;
		// sx and sy now hold each entry's size; ssy steps by the entry height, so entries stack
		// and a separator takes one pixel.
		for(i=0, ssy=0; i<hm; i++, ssy+=sy) {
			boolean popup=false;
			boolean grayed=false;
			boolean checked=false;
			String sz=stp.GetText(i);
			if(sz.charAt(0)!='-') {
				POINT p=font.textsize(0, attr, sz.getBytes(), 0, -1, 0, 0, null);
				sx=p.m_x;
				sy=p.m_y;
				if(active!=null) {
					grayed=(active[count]&1)==0;
					popup=(active[count]&2)==2;
					checked=(active[count]&4)==4;
				}
				// The arrow points left when x is past half the text-area width, and right
				// otherwise.
				if(popup) {
					if(x>m_sx/2)
						drawArrow(img, x+3, y+ssy+4+(sy-m_arrow_height)/2, 0, 1, EIMG._RGB16(64,64,64));
					else
						drawArrow(img, x+msx+10, y+ssy+4+(sy-m_arrow_height)/2, 1, 1, EIMG._RGB16(64,64,64));
				}

				if(grayed) {
					if(bPatternBackground)
						font.write(m_img, img, x+11, y+ssy+5, attr, EIMG.RGB(255,255,255), sz.getBytes(), 0, -1, 0, 0, sy, null);
					font.write(m_img, img, x+10, y+ssy+4, attr, EIMG.RGB(128,128,128), sz.getBytes(), 0, -1, 0, 0, sy, null);
				}
				else {
					if(bPatternBackground)
						font.write(m_img, img, x+11, y+ssy+5, attr, EIMG.RGB(192,192,192), sz.getBytes(), 0, -1, 0, 0, sy, null);
					font.write(m_img, img, x+10, y+ssy+4, attr, EIMG.RGB(0,0,255), sz.getBytes(), 0, -1, 0, 0, sy, null);
					agH.add(x+2, y+ssy+5, msx+20-4, sy-2, 2, cmd+count);
				}

				// The tick is red, or grey on a disabled entry.
				if(checked) {
					int col=EIMG._RGB16(255, 0, 0), yy;
					yy=y+ssy+4+sy/2;
					if(grayed)
						col=EIMG._RGB16(192, 192, 192);
					EIMG.xyliner16(img, x+2, yy, 2, 1, 1, col, 128);
					EIMG.xyliner16(img, x+3, yy, 2, 1, 1, col, 128);
					EIMG.xyliner16(img, x+2+2, yy+2, 5, 1, -1, col, 128);
					EIMG.xyliner16(img, x+2+3, yy+2, 5, 1, -1, col, 128);
				}
				count++;
			}
			else {
				sy=1;
				EIMG.hline(img, x, y+ssy+4, msx+20, EIMG._RGB16(128,128,128), 128);
				EIMG.hline(img, x, y+ssy+5, msx+20, EIMG._RGB16(255,255,255), 128);
			}
		}
	}


	/**
	 * Progress slider: fills iNow*(sx-2)/iMax pixels and returns that width, so 3 of 10 in a
	 * 102-pixel box gives 30.
	 */
	private int doSlider(int x, int y, int sx, int sy, int iNow, int iMax) {
		int ss;
		BufferedImage img=m_screen;

		EIMG.fillbox(img, x, y, sx, sy, EIMG._RGB16(255,255,255), 255);
		EIMG.rect3D(img, x, y, sx, sy, 0, 1);

		ss=iNow*(sx-2)/iMax;
		EIMG.fillbox(img, x+1, y+1, ss, sy-2, EIMG._RGB16(0,0,255), 255);
		EIMG.rect3D(img, x+1, y+1, ss, sy-2, 1, 1);
		return ss;
	}

	/**
	 * Draws a popup frame: an optional caption from doCaption, then the body with a 2-pixel
	 * shadow, background and gradient. It records the whole box, caption included, in m_bx..m_bsy
	 * and returns the body's top y, where callers place their content.
	 */
	private int doWindow(int x, int y, int sx, int sy, byte[] szCaption) {
		int i, ss;
		BufferedImage img=m_screen;

		m_bx=x;
		m_by=y;
		m_bsx=sx;
		m_bsy=sy;
		if(szCaption!=null) {
			ss=doCaption(x, y, sx, szCaption);
			y+=ss+4;
			m_bsy+=ss+4;
		}

		EIMG.fillbox(img, x+2, y+2, sx, sy, EIMG._RGB16(0,0,0), 128);
		if(bPatternBackground)
			EIMG.patternfill(img, m_patternBG, x, y, sx, sy, 0, 0, -1, -1);
		else
			EIMG.fillbox(img, x, y, sx, sy, EIMG._RGB16(255,255,192), 255);
		// Row i uses grey (sy-i)*255/sy at alpha 32, going from 255 at the top down to 8 on the
		// last row of a 30-pixel body.
		if(bRounderCaption)
			for(i=0; i<sy; i++) {
				int c=(sy-i)*255/sy;
				EIMG.hline(img, x, y+i, sx, EIMG._RGB16(c,c,c), 32);
			}
		EIMG.rect3D(img, x+1, y+1, sx-1-1, sy-1-1, 1, 1);

		return y;
	}

	/**
	 * Draws chevrons: direction 0 points left, 1 right and 2 down. Each chevron is three lines of
	 * length 9, 5 and 1, since arrowstep is 4, shifted 2 pixels each. Every line is drawn as a
	 * faint alpha-64 halo plus a core at 128 for the long line and 192 for the others. For 0 and
	 * 1, hw chevrons are drawn 4 pixels apart; 2 draws one and ignores hw.
	 */
	public static void drawArrow(BufferedImage img, int x, int y, int direction, int hw, int color) {
		int i, s, yy, arrowstep;

		s=m_arrow_height;
		yy=y;
		arrowstep=(m_arrow_height-1)/2;
		switch(direction) {
			case 0:
				while(hw-- !=0) {
					y=yy;
					s=m_arrow_height;
					// Starts at x+3 and moves left, so the long line is on the right and the tip
					// points left.
					for(x+=3, i=0; i<3; i++, x--, s-=arrowstep, y+=arrowstep/2) {
						EIMG.vline(img, x, y-1, s+2, color, 64);
						if(i==0)
							EIMG.vline(img, x, y, s, color, 128);
						else
							EIMG.vline(img, x, y, s, color, 192);
					}
					x+=4;
				}
			return;
			case 1:
				while(hw-- !=0) {
					y=yy;
					s=m_arrow_height;
					for(i=0; i<3; i++, x++, s-=arrowstep, y+=arrowstep/2) {
						EIMG.vline(img, x, y-1, s+2, color, 64);
						if(i==0)
							EIMG.vline(img, x, y, s, color, 128);
						else
							EIMG.vline(img, x, y, s, color, 192);
					}
					x++;
				}
			return;
			case 2:
				for(i=0; i<3; i++, y++, s-=arrowstep, x+=arrowstep/2) {
					EIMG.hline(img, x-1, y, s+2, color, 64);
					if(i==0)
						EIMG.hline(img, x, y, s, color, 128);
					else
						EIMG.hline(img, x, y, s, color, 192);
				}
			return;
		}
	}

	/**
	 * Check box as an (h-4)-pixel square 2 pixels below y, with a red tick when checked.
	 */
	void drawCheck(BufferedImage img, int x, int y, int h, boolean bChecked) {

		EIMG.fillbox(img, x, y+2, h-4, h-4, EIMG._RGB16(255,255,255), 255);
		EIMG.rect3D(img, x, y+2, h-4, h-4, 0, 1);
		if(bChecked) {
			int col=EIMG._RGB16(255, 0, 0), yy;
			yy=y+2+(h-4)/2;
			EIMG.xyliner16(img, x+2, yy, 2, 1, 1, col, 128);
			EIMG.xyliner16(img, x+3, yy, 2, 1, 1, col, 128);
			EIMG.xyliner16(img, x+2+2, yy+2, 5, 1, -1, col, 128);
			EIMG.xyliner16(img, x+2+3, yy+2, 5, 1, -1, col, 128);
		}
	}

	/**
	 * Draws label r followed by a box so their right end sits at startx+endx+4. xx works out to
	 * startx+endx-ssx-sy+4, and the box is sy-4 wide. A cmd of -1 registers no hot spot. Returns
	 * the text height.
	 */
	int drawCheckbox(byte[] r, int attr, int startx, int endx, int y, boolean bCheck, int cmd) {
		BufferedImage img=m_screen;
		POINT p=font.textsize(0, attr, r, 0, -1, 0, 0, null);
		int xx, ssx=p.m_x, sy=p.m_y;
		xx=startx+4+endx-ssx-4-sy+4;
		font.write(m_img, img, xx, y, attr, EIMG.RGB(0,0,0), r, 0, -1, 0, 0, sy, null);
		drawCheck(img, xx+ssx+4, y, sy, bCheck);
		if(cmd!=-1) agH.add(xx, y, ssx+4+sy+2, sy, 1, cmd);
		return sy;
	}


	/**
	 * Centred dialog from szText, a list of zero-terminated lines closed by an extra zero; lines
	 * starting with '-' become 8-pixel gaps. The body is the widest line plus 10 wide, and all
	 * lines plus one button row plus 8 tall. DL_CLOSE adds Close (id 56); DL_YESNO adds Yes (id
	 * 57) at one third and No (id 58) at two thirds of the width.
	 */
	void drawDialog(byte[] szText, int idcaption, int kind) {
		int[] p=new int[256];
		BufferedImage img=m_screen;
		int i, x, y, sx, sy, msx, ssy, xsx, xsy, hm, attr;

		sx=200;
		sy=65;

		hm=scantext(szText, p);

		m_bh=agH.size();
		attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);

		for(msx=0, ssy=0, i=0; i<hm; i++, ssy+=xsy) {
			xsx=0;
			if(szText[p[i]]=='-')
				xsy=8;
			else {
				POINT pp=font.textsize(0, attr, szText, p[i], -1, 0, 0, null);
				xsx=pp.m_x;
				xsy=pp.m_y;
			}
			if(xsx>msx) msx=xsx;
		}
		POINT pp=font.textsize(0, attr, LANG.text(LANG.id_close).getBytes(), 0, -1, 0, 0, null);
		// The button row's height is the Close label's for both kinds.
		ssy+=pp.m_y;

		sx=msx+10;
		sy=ssy+8;

		x=(m_width-sx)/2;
		y=(m_height-sy)/2;
		y=doWindow(x, y, sx, sy, LANG.text(idcaption).getBytes());

		for(ssy=0, i=0; i<hm; ssy+=xsy, i++) {
			if(szText[p[i]]=='-')
				xsy=8;
			else {
				pp=font.textsize(0, attr, szText, p[i], -1, 0, 0, null);
				xsx=pp.m_x;
				xsy=pp.m_y;
				font.write(m_img, img, x+(sx-xsx)/2, y+ssy+4, attr, EIMG.RGB(0,0,255), szText, p[i], -1, 0, 0, xsy, null);
			}
		}
		switch(kind) {
			case DL_CLOSE: {
				pp=font.textsize(0, attr, LANG.text(LANG.id_close).getBytes(), 0, -1, 0, 0, null);
				int bsx=pp.m_x;
				int bsy=pp.m_y;
				font.write(m_img, img, x+(sx-bsx)/2, y+ssy+4, attr, EIMG.RGB(0,0,0), LANG.text(LANG.id_close).getBytes(), 0, -1, 0, 0, bsy, null);
				agH.add(x+(sx-bsx)/2-1, y+ssy+4+1, bsx+3, bsy-2, 1, 56);
			}
			break;
			case DL_YESNO:
				pp=font.textsize(0, attr, LANG.text(LANG.id_yes).getBytes(), 0, -1, 0, 0, null);
				int sx1=pp.m_x;
				int sy1=pp.m_y;
				pp=font.textsize(0, attr, LANG.text(LANG.id_no).getBytes(), 0, -1, 0, 0, null);
				int sx2=pp.m_x;
				int sy2=pp.m_y;
				int px=sx/3;
				font.write(m_img, img, x+px-sx1/2, y+ssy+4, attr, EIMG.RGB(0,0,0), LANG.text(LANG.id_yes).getBytes(), 0, -1, 0, 0, 0, null);
				font.write(m_img, img, x+px*2-sx2/2, y+ssy+4, attr, EIMG.RGB(0,0,0), LANG.text(LANG.id_no).getBytes(), 0, -1, 0, 0, 0, null);
				agH.add(x+px-sx1/2-1, y+ssy+4+1, sx1+3, sy1-2, 1, 57);
				agH.add(x+px*2-sx2/2-1, y+ssy+4+1, sx2+3, sy1-2, 1, 58);
			break;
		}
	}

	/**
	 * Draws edit.area with horizontal scrolling and the selection. lens receives per-character x
	 * offsets from textsize. edit.first is moved so the caret h2 stays within the sx-2 pixels of
	 * room, and only the characters that fit are drawn.
	 */
	void drawEdit() {
		int lens[]=new int[40*8], h1, h2, len, hh, hhlen, gwidth, i, attr;
		BufferedImage img=m_screen;

		len=xutil.S_length(edit.area);
		attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);

		POINT p=font.textsize(0, attr, edit.area, 0, len, 0, 0, lens);
		gwidth=p.m_x;
		int gheight=p.m_y;
		lens[len+1]=gwidth;

		EIMG.fillbox(img, edit.x, edit.y, edit.sx, edit.sy, EIMG._RGB16(255,255,255), 255);
		EIMG.rect3D(img, edit.x, edit.y, edit.sx, edit.sy, 0, 1);

		// If the caret is left of the view, the view scrolls back to it.
		if(edit.h2<edit.first) edit.first=edit.h2;

		// When the text from first does not fit, either the caret is already visible and drawing
		// stops at the last fitting character, or first advances until the caret fits.
		if(lens[len]-lens[edit.first]>=edit.sx-2) {
			if(lens[edit.h2]-lens[edit.first]<edit.sx-2) {
				for(i=0; i<len+1; i++)
					if(lens[i]-lens[edit.first]>=edit.sx-2) {
						i--;
						break;
					}
				font.write(m_img, img, edit.x+2, edit.y, attr, EIMG.RGB(0,0,0), edit.area, edit.first, i-edit.first, 0, 0, gheight, null);
			}
			else {
				while((lens[edit.h2]-lens[edit.first])>=edit.sx-2)
					edit.first++;
				for(i=0; i<len+1; i++)
					if(lens[i]-lens[edit.first]>=edit.sx-2) {
						i--;
						break;
					}
				font.write(m_img, img, edit.x+2, edit.y, attr, EIMG.RGB(0,0,0), edit.area, edit.first, i-edit.first, 0, 0, gheight, null);
			}
		}
		else
			font.write(m_img, img, edit.x+2, edit.y, attr, EIMG.RGB(0,0,0), edit.area, edit.first, len-edit.first, 0, 0, gheight, null);

		// Shading runs from lens[h1], or from the box start when h1 is scrolled out, to lens[h2],
		// clipped at the box's right edge.
		h1=xutil.min(edit.h1, edit.h2);
		h2=xutil.max(edit.h1, edit.h2);

		if(edit.first>h1) {
			hh=edit.x+2;
			hhlen=lens[h2]-lens[edit.first]+1;
		}
		else {
			hh=edit.x+2+lens[h1]-lens[edit.first];
			hhlen=lens[h2]-lens[h1]+1;
		}
		if(hh+hhlen>edit.x+edit.sx) hhlen=edit.x+edit.sx-hh;
		EIMG.fillbox(img, hh, edit.y, hhlen, edit.sy, EIMG._RGB16(0,0,255), 64);

		edit.focus=true;
	}

	/**
	 * Splits text.agR into pages: agP gets each page's first row index, and agS the page index at
	 * each <PAGE> marker. A page ends before the first row whose bottom reaches py+sy, or at a row
	 * holding only the 2,2 marker. A second pass moves rows down for BOTTOM (2,1) or CENTERY (2,3)
	 * markers. Returns the page count.
	 */
	public int formatPages(TEXT text, int py, int sy) {
		int li=0, base=0, i, ssy=0, hh, j, top;
		oROW row;

		text.agS.reset();
		text.agP.reset();
		// Page 0 starts at row 0, and section 0 at page 0.
		text.agP.add(li);
		text.agS.add(0);
		for(i=0; i<text.agR.size(); ) {
			row=(oROW)text.agR.get(i);
			// base is the top of the page's first row minus py, so row.bottom-base is the row's
			// bottom on screen.
			if(row.bottom-base>=py+sy || (row.len==2 && text.sz[row.start]==2 && text.sz[row.start+1]==2)) {
				// A break row starting with code 2 is not carried to the next page; a <PAGE>
				// marker records the index of the page about to start.
				if(text.sz[row.start]==2) {
					if(text.sz[row.start+1]==2 && row.len==2)
						text.agS.add(text.agP.cItems);
					i++;
				}

				// After an empty break row, further empty rows are skipped, so the next page does
				// not begin with blanks.
				if(row.len==0) {
					for( ; i<text.agR.size(); i++) {
						oROW trow=(oROW)text.agR.get(i);
						if(trow.len!=0)
							break;
					}
				}
				// The new page begins at row i, and base is chosen so that row lands at py.
				if(i<text.agR.size()) {
					text.agP.add(i);
					base=((oROW)text.agR.get(i)).top-py;
					i++;
				}
			}
			else
				i++;
		}

		for(i=0; i<text.agP.cItems; i++) {
			j=text.agP.Items[i];
			base=((oROW)text.agR.get(j)).top-py;
			if(i<text.agP.cItems-1)
				top=text.agP.Items[i+1];
			else
				top=text.agR.size();
			for( ; j<top; j++) {
				row=(oROW)text.agR.get(j);
				// Only the first BOTTOM or CENTERY marker in a page counts; it shifts itself and
				// every later row of that page.
				if(row.len==2 && text.sz[row.start]==2 && (text.sz[row.start+1]==1 || text.sz[row.start+1]==3)) {
					// hh is the page's used height plus py. For BOTTOM, with base 0, py 36, sy 500
					// and rows from 36 to 336, hh is 336 and the shift is 200, so the last bottom
					// lands at 536. CENTERY halves the free space left below the marker row's top.
					hh=(((oROW)text.agR.get(top-1)).bottom-((oROW)text.agR.get(text.agP.Items[i])).top)+py;
					if(text.sz[row.start+1]==1)
						ssy=py+sy-hh;
					else
						ssy=(py+sy-hh-(row.top-base))/2;
					for( ; j<top; j++) {
						oROW trow=(oROW)text.agR.get(j);
						trow.top+=ssy;
						trow.bottom+=ssy;
					}
					break;
				}
			}
		}
		return text.agP.cItems;
	}

	/**
	 * Parses zero-terminated marked-up bytes into text.sz and measured rows in text.agR, and
	 * returns the row count. i reads txt, ii writes text.sz and x is the pen position in the row.
	 * Codes written: 1 separator; 2+param image or BOTTOM(1)/PAGE(2)/CENTERY(3) marker; 3+param
	 * style; 4+param font id+1; 5+param colour index+1; 6+two bytes space jump. It also fills agHC
	 * with link spans, stpD with link targets, and sets the chapter title.
	 */
	public int formatText(RPool rpool, TEXT text, byte[] txt) {
		char ch;
		Image img=null;
		int bTX, nimg=0;
		boolean bLoaded=false;
		int i, j, ii, attr, x, ic1=-1, ir1=-1, id1=-1, id, lastspace=0, lastspacei=0, lastx, rgb;
		int lwidth=-1, lm, rm, linespace=_LINESPACE_;
		oROW row;
		STP stpIMG=new STP();

		id=font.AddFontK(_DEFFONT_);
		attr=font.makeattr(id, 11, false, false, false);
		row=new oROW();


		stpD.ResetContent();
		text.agR.reset();
		text.agHC.reset();
		text.chaptsz="";
		// One output byte per input byte, plus a terminator.
		text.sz=new byte[txt.length+1];
		lastx=x=ii=i=rgb=0;
		// The first row spans the text-area width and starts at m_py.
		row.left=(short)m_px;
		row.right=(short)(m_px+m_sx);
		row.start=i;
		row.attr=attr;
		row.rgb=rgb;
		row.top=m_py;
		row.bottom=m_py;
		row.nsp=0;
		row.rsx=0;
		// tags are turned into control bytes (1..6) in text.sz, most followed by one parameter byte
		while (txt[i] !=0 ) {
			if(txt[i]<0)
				ch=(char)(txt[i]+256);
			else
				ch=(char)txt[i];
			switch(ch) {
				case '\r':
					// <LW=> overrides the measured width for one row; renderText derives the
					// alignment space from rsx.
					if (lwidth!=-1) {
						row.rsx=lwidth;
						lwidth=-1;
					}
					else
						row.rsx=x;
					// A blank line still takes 20 pixels.
					if (row.top==row.bottom)
						row.bottom+=20;
					row.len=ii-row.start;

					// A justified paragraph's last line is left-aligned instead of stretched.
					if ((row.attr&_JALIGNED_)!=0) row.attr=(row.attr&~_PARASTYLE_)|_LALIGNED_;
					text.agR.add(row);
					// The new row copies the old one, so margins carry over, and its top is the
					// old bottom plus linespace.
					row=new oROW(row);
					// CR followed by LF counts as one break.
					i+=txt[i+1]==10 ? 2 : 1;
					row.start=ii;
					row.attr=attr;
					row.rgb=rgb;
					row.top=row.bottom+linespace;
					row.bottom=row.top;
					row.nsp=0;
					row.rsx=0;
					lastx=x=0;
					lastspace=ii;
					lastspacei=i;
				break;
				case '<':
					{
					// Looks for the closing '>'; without one, only the '<' is skipped.
					for(j=i+1; txt[j] !=0 && txt[j] !='>'; j++);
					if (txt[j]=='>') {
						i++;
						if(xutil.M_compare(txt, i, "TITLE=", 6)==0) {
							char sz[]=tagValue(txt, i+6, j);
							text.chaptsz=xutil.toString(sz);
						}
						else if(xutil.M_compare(txt, i, "FONT=", 5)==0) {
							char sz[]=tagValue(txt, i+5, j);
							id=font.AddFontK(xutil.toString(sz));
							// The font id replaces bits 0-7. If the row already holds characters,
							// a 4,id+1 code records the switch; otherwise the row's attr picks it
							// up at its first character. The style tags below follow the same
							// pattern.
							attr=(attr&~255)+id;
							if (ii != row.start) {
								text.sz[ii++]=4;
								text.sz[ii++]=(byte)(id+1);
							}
						}
						else if(xutil.M_compare(txt, i, "FONTSIZE=", 9)==0) {
							int size=Integer.parseInt(xutil.toString(txt, i+9, j));
							// Size replaces bits 8-15 and is written as code 3 with 7+size, above
							// the style values 1-6.
							attr=(attr&~65280)+(size<<8);
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=(byte)(7+size);
							}
						}
						else if(xutil.M_compare(txt, i, "CENTER>", 7)==0 || xutil.M_compare(txt, i, "CENTERED", 8)==0)
							attr=(attr&~_PARASTYLE_)|_CALIGNED_;
						else if(xutil.M_compare(txt, i, "LALIGNED", 8)==0)
							attr=(attr&~_PARASTYLE_)|_LALIGNED_;
						else if(xutil.M_compare(txt, i, "LMARGIN", 7)==0) {
							// The value starts one byte after the name and is a percentage of the
							// text width: m_px 40, m_sx 400 and 10 give left 80.
							lm=Integer.parseInt(xutil.toString(txt, i+8, j));
							row.left=(short)(m_px+m_sx*lm/100);
							}
						else if(xutil.M_compare(txt, i, "RMARGIN", 7)==0) {
							rm=Integer.parseInt(xutil.toString(txt, i+8, j));
							// RMARGIN 10 with the same numbers gives right 40+400*90/100 = 400.
							row.right=(short)(m_px+m_sx*(100-rm)/100);
						}
						else if(xutil.M_compare(txt, i, "RALIGNED", 8)==0)
							attr=(attr&~_PARASTYLE_)|_RALIGNED_;
						else if(xutil.M_compare(txt, i, "JUSTIFIED", 9)==0)
							attr=(attr&~_PARASTYLE_)|_JALIGNED_;
						else if(xutil.M_compare(txt, i, "H=", 2)==0) {
							// Link tag: the byte after "H=" is kept as ic1, the text from the
							// fourth byte on is stored in stpD, and ir1 marks where the link text
							// starts. Code 5 switches the text to green.
							char sz[]=tagValue(txt, i+4, j);
							if (row.start == ii)
								row.attr=attr;
							text.sz[ii++]=5;
							text.sz[ii++]=(byte)(font.GetgColor(EIMG.RGB(0,128,0))+1);
							ir1=ii;
							ic1=txt[i+2];
							id1=stpD.AddString(xutil.toString(sz));
							rgb=EIMG.RGB(0,128,0);
						}
						else if(xutil.M_compare(txt, i, "/H", 2)==0) {
							if (ir1 !=-1) {
								// Closing a link records span ir1..ii with ic1 and the stpD index,
								// then switches back to black; a /H with no open link only clears
								// the state.
								text.agHC.add(ir1, ii, ic1, id1);
								if (row.start == ii)
									row.attr=attr;
								text.sz[ii++]=5;
								text.sz[ii++]=(byte)(font.GetgColor(EIMG.RGB(0,0,0))+1);
								rgb=EIMG.RGB(0,0,0);
							}
							ic1=ir1=-1;
						}
						else if(xutil.M_compare(txt, i, "SP=", 3)==0) {
							i+=3;
							// Code 6 stores the jump as two bytes, low byte first, and moves the
							// pen by it.
							text.sz[ii++]=6;
							int jump=Integer.parseInt(xutil.toString(txt, i));
							text.sz[ii++]=(byte)jump;
							text.sz[ii++]=(byte)(jump>>8);
							x+=jump;
						}
						else if(xutil.M_compare(txt, i, "LW=", 3)==0) {
							lwidth=Integer.parseInt(xutil.toString(txt, i+3));
						}
						else if(xutil.M_compare(txt, i, "INFO=", 5)==0) {
							// INFO tags produce nothing; i is reset to j+1 below.
							i+=5;
						}
						else if(xutil.M_compare(txt, i, "IMAGE", 5)==0 || xutil.M_compare(txt, i, "IMG", 3)==0) {
							// Image tag: comma-separated options (a number, FIT, FILL, TX) come
							// before ':', then the name. Names get m_img slots in order of first
							// use within this call; the first use loads the bytes from rpool, and
							// later uses share the slot. Scaling by FIT or FILL happens only when
							// bFormatting is false.
							char sz[], code[]=new char[j-i+1];
							int jj, bFIT=0, xp=0;
							byte p[]=null;
							bTX=0;
							bLoaded=false;
							img=null;
							// An 'A' in third place means "IMAGE", so six bytes (name plus
							// separator) are skipped; otherwise four for "IMG".
							for(i+=(txt[i+2]=='A') ? 6 : 4, jj=0; i<j && txt[i] != ':'; i++)
								if(txt[i]==',') {
									code[jj]=0;
									if (Character.isDigit(code[0]))
										xp=Integer.parseInt(xutil.toString(code));
									else if (xutil.toString(code).equals("FIT"))
										bFIT=1;
									else if (xutil.toString(code).equals("TX"))
										bTX=1;
									code[jj=0]=0;
								}
								else
									code[jj++]=(char)txt[i];
							// The last option is handled here, and FILL is matched only in this
							// position.
							if (code[0] !=0) {
								code[jj]=0;
								if (Character.isDigit(code[0]))
									xp=Integer.parseInt(xutil.toString(code));
								else if (xutil.toString(code).equals("FIT"))
									bFIT=1;
								else if (xutil.toString(code).equals("FILL"))
									bFIT=2;
								else if (xutil.toString(code).equals("TX"))
									bTX=1;
							}
							i++;
							sz=tagValue(txt, i, j);
							String imagename=xutil.toString(sz).toLowerCase();
							nimg=stpIMG.FindString(imagename);
							if (nimg == -1) {
								nimg=stpIMG.AddString(imagename);
							}
							else if (nimg < m_img.length) {
								// A name seen before in this call reuses its slot's image.
								img=m_img[nimg];
								bLoaded=(img != null);
							}
							// With no slot left, the image is dropped.
							if (nimg >= m_img.length) {
								img=null;
								bLoaded=false;
							}
							else if (!bLoaded && img == null && stpIMG.FindString(imagename) == nimg && p == null) {
								// First use: the bytes come from rpool.pop by name and are decoded
								// with ImageIO. A missing entry or a decoding error leaves the
								// slot null, and the image is skipped.
								img=m_img[nimg];
								p=rpool.pop(imagename);
								try {
									if (p != null)
										m_img[nimg] = ImageIO.read(new ByteArrayInputStream(p));
									else
										m_img[nimg] = null;
								}
								catch (IOException ex) {
									m_img[nimg] = null;
								}
								img=m_img[nimg];
								bLoaded=(img != null);
								if (bLoaded && bFIT != 0) {
									// FIT keeps the aspect ratio at the row width plus one: 401
									// wide for a 200x100 image gives 200 tall. FILL uses the text
									// height minus one.
									int psx=(row.right-row.left) + (1), psy;
									if (bFIT == 1)
										psy=(psx*img.getHeight(null))/img.getWidth(null);
									else
										psy=(m_sy-1);

									if (!bFormatting) {
										// The scaled copy replaces the slot, so later uses share
										// it.
										BufferedImage newimg = new BufferedImage(psx, psy, BufferedImage.TYPE_USHORT_555_RGB);
										Graphics g = newimg.getGraphics();
										g.drawImage(img, 0, 0, psx, psy, 0, 0, img.getWidth(null), img.getHeight(null), null);
										img=newimg;
										m_img[nimg]=newimg;
									}
								}
							}
							if (bLoaded) {
								// The row grows to the image height, and the pen moves by the
								// image width.
								if (row.bottom-row.top < img.getHeight(null))
									row.bottom=row.top+img.getHeight(null);
								x += img.getWidth(null);
								if (row.start == ii)
									row.attr=attr;
								text.sz[ii++]=2;
								// The parameter holds the slot in bits 0-5 and bTX+1 above them:
								// slot 5 with TX gives 2*64+5 = 133.
								text.sz[ii++]=(byte)((bTX+1)*64+nimg);
							}
						}
						else if(xutil.M_compare(txt, i, "BOTTOM", 6)==0) {
							// Markers for formatPages, which acts on them only when they fill a
							// row by themselves.
							text.sz[ii++]=2;
							text.sz[ii++]=1;
						}
						else if(xutil.M_compare(txt, i, "CENTERY", 7)==0) {
							text.sz[ii++]=2;
							text.sz[ii++]=3;
						}
						else if(xutil.M_compare(txt, i, "PAGE", 4)==0) {
							text.sz[ii++]=2;
							text.sz[ii++]=2;
						}
						else if(xutil.M_compare(txt, i, "SEPARATOR", 9)==0) {
							int size=10;
							// Separator code 1 has no parameter byte; the row is made at least
							// size pixels tall, which is 10 unless digits follow the tag.
							text.sz[ii++]=1;
							if (Character.isDigit((char)txt[i+10]))
								size=Integer.parseInt(xutil.toString(txt, i+10, j));
							if (row.top+size>row.bottom)
								row.bottom=row.top+size;
						}
						else if(xutil.M_compare(txt, i, "I>", 2)==0) {
							// Style values: 1 bold off, 2 bold on, 3 italic off, 4 italic on, 5
							// underline off, 6 underline on.
							attr|=_ITALIC_;
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=4;
							}
						}
						else if(xutil.M_compare(txt, i, "/I>", 3)==0) {
							attr&=~_ITALIC_;
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=3;
							}
						}
						else if(xutil.M_compare(txt, i, "B>", 2)==0) {
							attr|=_BOLD_;
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=2;
							}
						}
						else if(xutil.M_compare(txt, i, "/B>", 3)==0) {
							attr&=~_BOLD_;
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=1;
							}
						}
						else if(xutil.M_compare(txt, i, "U>", 2)==0) {
							attr|=_UNDERLINED_;
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=6;
							}
						}
						else if(xutil.M_compare(txt, i, "/U>", 3)==0) {
							attr&=~_UNDERLINED_;
							if (ii != row.start) {
								text.sz[ii++]=3;
								text.sz[ii++]=5;
							}
						}
						// Parsing resumes after the '>'.
						i=j+1;
					}
					else
						i++;
				}
				break;
				default:
				int sy=0, sx=0;
				// A row takes the attributes in force at its first visible character.
				if (row.start == ii)
					row.attr=attr;
				text.sz[ii]=(byte)ch;
				if (ch == '\t') {
					sy=0;
					// Moves to the next multiple of 40: x 37 becomes 40, and x 40 becomes 80.
					x=(1+(x/_TABSIZE_))*_TABSIZE_;
				}
				else {
					ch=font.enrich(ch);
					POINT p=font.charsize(ch, attr);
					sx=p.m_x;
					sy=p.m_y;
					if(row.top+sy>row.bottom) {
						row.bottom=row.top+sy;
					}
					x+=sx;
				}
				// The row ends at the last space, which no longer counts as a gap, and its width
				// is the pen position before that space. Both indexes are rewound, so the bytes
				// after the space are read again into the new row.
				if (x >= row.right-row.left) {
					// wrap the line at the last space and restart from there
					if (row.nsp != 0) row.nsp--;
					if (lwidth != -1) {
						row.rsx=lwidth;
						lwidth=-1;
					}
					else
						row.rsx=lastx;
					row.len=lastspace-row.start;
					text.agR.add(row);

					row=new oROW(row);
					i=lastspacei+1;
					ii=lastspace;
					row.start=ii;
					row.attr=attr;
					row.rgb=rgb;
					row.top=row.bottom+linespace;
					row.bottom=row.top;
					row.nsp=0;
					row.rsx=0;
					lastx = x=0;
					lastspace=ii;
					lastspacei=i;
					break;
				}
				if (ch == ' ') {
					// lastx is the width up to this space, used as the row width if the row wraps
					// here.
					lastx = x-sx;
					lastspace=ii;
					lastspacei=i;
					row.nsp++;
				}
				ii++;
				i++;
			}
		}
		// Flushes the unfinished last row.
		if (row.start != ii) {
			if (lwidth != -1) {
				row.rsx=lwidth;
				lwidth=-1;
			}
			else
				row.rsx=x;
			row.len=ii-row.start;
			text.agR.add(row);
}
		text.sz[ii]=0;
return text.agR.size();
}

	/**
	 * Copies txt[from..to) into a zero-terminated char array; a to before from gives an empty
	 * value.
	 */
	private static char[] tagValue(byte[] txt, int from, int to) {
		int len=xutil.max(0, to-from);
		char sz[]=new char[len+1];
		xutil.M_copy(sz, txt, from, len);
		sz[len]=0;
		return sz;
	}

	/**
	 * Plain text of one page: row bytes with control codes and their parameters skipped, tabs
	 * turned into spaces, a space after each row, and "\r\n.\r\n" for an empty row. Returns ""
	 * when there is no text or the page is out of range.
	 */
	public String getText(TEXT text, int page) {
	int i, xsz_pos, top, len, base;
	char ch;
	byte xsz[];
	oROW row;
	String out="";

	if (text.sz == null || text.sz.length==0 || !xutil.isbetween(page, 0, text.agP.cItems-1))
		return out;
	i=text.agP.Items[page];
	base=0;
	if(page<text.agP.cItems-1)
		top=text.agP.Items[page+1];
	else
		top=text.agR.size();

	if (i != 0) base=((oROW)text.agR.get(i)).top-m_py;
	for ( ; i<top; i++) {
	row=(oROW)text.agR.get(i);
	xsz=text.sz; xsz_pos=row.start;
	if(row.len !=0)
	for (len=row.len; len-- > 0; ) {
	if (xsz[xsz_pos]<0)
	ch=(char)(xsz[xsz_pos++]+256);
	else
	ch=(char)xsz[xsz_pos++];
	// Bytes above 5 are text except code 6, whose two parameter bytes are skipped.
	if (ch > 5) {
	if (ch == '\t')
		 out+=(' ');
	else
		 if (ch==6) { xsz_pos+=2; len-=2; }
	else
		 out+=(ch);
	}
	else {
	// control codes up to 5 carry one parameter byte
	xsz_pos++;
	len--;
	}
	}
	else
	out += "\r\n.\r\n";
	out += ' ';
	}
return out;
}

	/**
	 * Sets the box geometry and selects the existing text, with h1 at 0 and h2 at its length; a
	 * maxlen of -1 means 319. The AWT TextField is created once and moved on each call.
	 */
	void newEdit(EDITBOX edit, int x, int y, int sx, int sy, int maxlen) {
		if(maxlen==-1) maxlen=319;
		edit.maxlen=maxlen;
		edit.x=x;
		edit.y=y;
		edit.sx=sx;
		edit.sy=sy;
		edit.first=0;
		edit.h1=0;
		edit.h2=xutil.S_length(edit.area);
		edit.focus=true;

		if (edit.field==null) {
			edit.field=new TextField(32);
			edit.field.show();
		}
		edit.field.setLocation(x, y);
		edit.shown=true;

	}


	/**
	 * Draws page npage of the current chapter into m_screen. It prepares the shared Graphics2D
	 * used by font, closes or keeps the find popup, paints the frame or cover, resets hot spots
	 * and calls renderText. When npage plus the chapter's agB entry is 0, the cover is drawn with
	 * only a next-page arrow (id 2). Returns renderText's result.
	 */
	public boolean renderPage(TEXT text, int npage) {
	   BufferedImage img=m_screen;
	   font.m_base=m_screen;
	   font.m_bagimg=m_img;
	   // The previous Graphics is disposed before a new one is taken from the current m_screen.
	   if (font.m_g != null) font.m_g.dispose();
	   font.m_g=(Graphics2D)m_screen.getGraphics();

		font.m_g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		font.m_g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		font.m_g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	   font.m_frc=font.m_g.getFontRenderContext();

	// Without bit 0x80 the finder closes and the find shading is cleared. With it, the finder
	// survives this repaint only, since the bit is dropped. The edit box is hidden either way.
	if ((bFinder & 0x80) == 0) {
	bFinder = iFindLen = 0;
	edit.focus=false;
	CORE_hidemedit();
	}
	else {
	bFinder &= 0x7F;
	edit.focus=false;
	CORE_hidemedit();
	}

	// -1 selects the last page.
	if (npage == -1) npage=text.agP.cItems-1;
	int bpage=(m_nchapt == -1) ? 0 : agB.Items[m_nchapt];
	// m_npage must be set before DrawPageFrame, because odd() reads it.
	m_npage=npage;
	if (npage+bpage != 0) {
	   FRAME f=new FRAME();
	   DrawPageFrame(img, odd(), f);
	   m_px=f.x;
	   m_sx=f.w;
	   m_py=f.y;
	   m_sy=f.h;
	}
	else {
	   DrawCoverPage(img, false);
	   // The cover text area spans the width minus the 13-pixel striped edge.
	   m_px=m_py=1;
	   m_sx=m_width-13;
	   m_sy=m_height-2;
	}
	// Hot spots are rebuilt from scratch on each repaint.
	agH.reset();
	activehot=-1;
	m_bh=0;

	boolean result=renderText(text, m_screen, npage, bpage, 0, 0, false);

	if (npage + bpage == 0) {
	   int yy=m_height-100-2+(100-m_arrow_height)/2;
	   // The second cover pass and the arrow are drawn over the text.
	   DrawCoverPage(img, true);
	   drawArrow(img, m_width-30-1, yy, 1, 1, 32767);
	   drawArrow(img, m_width-30+1, yy, 1, 1, 32767);
	   drawArrow(img, m_width-30, yy, 1, 1, 0);
	   agH.add(m_width-30-3, yy-3, 10, m_arrow_height+6, 1, 2);
	}
	return result;
	}


/**
 * Paints page page's rows at offset ofx,ofy into screen, with caret, highlights, note icons and
 * find shading. It then adds the page number, chapter title, bookmark ribbon and any open popup.
 * bBlind suppresses hot spots, arrows and popups. Returns false when no text is formatted or page
 * is out of range.
 */
public boolean renderText(TEXT text, BufferedImage screen, int page, int bpage, int ofx, int ofy, boolean bBlind) {
	final int inset=1;
	int i, xsz_pos, wh, top, base, y, hh, extra, x, rx, ssx;
	boolean bShowPageNumber=(page+bpage != 0);
	byte xsz[], bH[];
	oROW row;

	if (text.sz == null || text.sz.length==0 || !xutil.isbetween(page, 0, text.agP.cItems-1))
	return false;

	i=text.agP.Items[page];
	base=0;
	if(page<text.agP.cItems-1)
		top=text.agP.Items[page+1];
	else
		top=text.agR.size();

	// base shifts the page so its first row lands at m_py.
	if (i != 0) base=((oROW)text.agR.get(i)).top-m_py;
	for ( ; i<top; i++) {
		row=(oROW)text.agR.get(i);
		xsz=text.sz; xsz_pos=row.start;
		// Rows below the text area are not drawn.
		if (row.bottom-base > m_py+m_sy) break;
		// font.write fills lens with the screen x of each character boundary in the row; the
		// caret, highlight and find shading index it directly.
		int lens[]=new int[512];

		hh=row.bottom-row.top;
		// extra is the unused row width: width 400 and rsx 300 give 100, so centred rows start 50
		// further right and right-aligned rows 100.
		extra=row.right-row.left-row.rsx;
		rx=row.left+ofx;
		x=row.left+ofx;
		if ((row.attr&_CALIGNED_)!=0)
			x+=extra/2;
		else if ((row.attr&_RALIGNED_)!=0)
			x+=extra;
		// A separator row is drawn as hh/2 nested boxes, each one pixel smaller on every side; the
		// alpha-128 layers stack, so the band darkens toward its middle.
		if (xsz[xsz_pos]==1 && row.len!=0) {
			for (int ii=0; ii < hh/2; ii++)
				EIMG.fillbox(screen, rx+20, ofy+row.top-base+ii, row.right-row.left-20*2, hh-ii*2, EIMG._RGB16(0,0,255), 128);
		}
		else {
			if ((row.attr&_JALIGNED_)!=0) {
				int xx;
				if (row.nsp != 0) {
					// Justified rows spread extra over the spaces: 30 over 4 spaces gives 7 each
					// with 2 left over. More than 20 per space turns stretching off.
					xx=extra/row.nsp;
					if(xx>_SPACE_*5) xx=0;
				}
				else
					xx=0;
				font.write(m_img, screen, x, ofy+row.top-base, row.attr, row.rgb, xsz, xsz_pos, row.len, xx, extra-xx*row.nsp, hh, lens);
			}
			else
				font.write(m_img, screen, x, ofy+row.top-base, row.attr, row.rgb, xsz, xsz_pos, row.len, 0, 0, hh, lens);
			if (bEditMode) {
				int h1=iCursor;
				if (xutil.isbetween(h1, row.start, row.start+row.len-1))
					EIMG.fillbox(screen, lens[h1-row.start], ofy+row.top-base+inset, 1, hh-inset, EIMG._RGB16(0,0,255), 128);
			}
			// bH marks highlighted characters in the row: first the live selection, then the
			// stored highlights of this chapter, each clipped to the row. Stored highlights are
			// skipped when the selection already covers the whole row.
			if(bShowHilight) {
				int start, end, h1, h2, hm;
				bH=new byte[512];
				start=row.len;
				end=0;

				boolean found=false;
				xutil.M_set(bH, 0, 0, bH.length);

				if (iHilight != -1 && iHilightEnd != -1) {
					if(iHilightEnd>iHilight) {
						h1=iHilight;
						h2=iHilightEnd;
					}
					else {
						h1=iHilightEnd;
						h2=iHilight;
					}
					if (xutil.isbetween(h1, row.start, row.start+row.len-1) ||
						xutil.isbetween(h2, row.start, row.start+row.len-1) ||
						xutil.isbetween(row.start, h1, h2) ||
						xutil.isbetween(row.start+row.len-1, h1, h2)) {

						if (xutil.isbetween(h1, row.start, row.start+row.len-1)) start=h1-row.start; else if (h1<=row.start) start=0;
						if (xutil.isbetween(h2, row.start, row.start+row.len-1)) end=h2-row.start+1; else
						if (h2>=row.start+row.len) end=row.len;
						if (end-start>0) xutil.M_set(bH, start, 1, end-start);
						found=true;
					}
				}
				if (start != 0 || end != row.len)
				for (hm=agHIL.size(); hm-- != 0; ) {
					if (((oHIL)agHIL.get(hm)).iBook != m_nchapt) continue;

					h1=((oHIL)agHIL.get(hm)).iStart;
					h2=((oHIL)agHIL.get(hm)).iEnd;

					start=row.len;
					end=0;

					if (!(xutil.isbetween(h1, row.start, row.start+row.len-1) ||
						xutil.isbetween(h2, row.start, row.start+row.len-1) ||
						xutil.isbetween(row.start, h1, h2) ||
						xutil.isbetween(row.start+row.len-1, h1, h2))) continue;

					if (xutil.isbetween(h1, row.start, row.start+row.len-1))
						start=h1-row.start;
					else
						if (h1<=row.start) start=0;

					if (xutil.isbetween(h2, row.start, row.start+row.len-1))
						end=h2-row.start+1;
					else
						if (h2>=row.start+row.len) end=row.len;
					found=true;
					if (end-start>0) xutil.M_set(bH, start, 1, end-start);
				}

				// Each run of marked characters is drawn once: bH 0,1,1,0,1 gives runs 1-3 and
				// 4-5.
				if (found)
				for (int in=0; ; ) {
					for ( ; in<row.len && bH[in]==0; in++);
					start=in;
					if (in==row.len) break;
					for ( ; in<row.len && bH[in]==1; in++);
					end=in;

					switch(pHILIGHTKIND) {
						case 0:
							EIMG.fillbox(screen, lens[start], ofy+row.top-base+inset, lens[end]-lens[start], hh-inset, pHILIGHT, 128);
						break;
						case 1:
							EIMG.fillbox(screen, lens[start], ofy+row.top-base+hh-4, lens[end]-lens[start], 3, pHILIGHT, 64);
							EIMG.fillbox(screen, lens[start]+2, ofy+row.top-base+hh-3, lens[end]-lens[start]-4, 1, pHILIGHT, 128);
						break;
					}
					if(end>=row.len) break;
				}
			}

			if (bShowNote) {
				int xx, yy;
				// The note icon sits in the right margin, with a kind-50 hot spot carrying the
				// note index.
				wh=CheckNote(i);
				if (wh != -1) {
					xx=m_px+m_sx+6;
					yy=ofy+row.top-base+(hh-8)/2;
					DrawSmallNote(screen, xx, yy);
					if(!bBlind) agH.add(xx-1, yy-1, 12, 10, 50, wh);
				}
			}

			// iFindChar is an offset within row iFindLine.
			if (iFindLen != 0 && iFindLine == i)
				EIMG.fillbox(screen, lens[iFindChar], ofy+row.top-base, lens[iFindChar+iFindLen]-lens[iFindChar], hh, EIMG._RGB16(0,0,255), 64);
		}
	}

	// The printed number is bpage+page-1 and appears from book page 2, while the arrows appear
	// from page 1. Previous uses id 1, the number id 4 and next id 2; next is grey on the last
	// page of the last chapter.
	if (bShowPageNumber) {
		String sz;
		int sy=0, attr=font.makeattr(font.AddFontK("Courier"), 8, false, false, false);
		sz=String.valueOf(bpage+page-1);
		POINT p=font.textsize(0, attr, sz.getBytes(), 0, -1, 0, 0, null);
		int rssx=p.m_x;
		sy=p.m_y;

		x=m_px+(m_sx-rssx)/2;
		y=m_py+m_sy+(20-sy)/2;

		if (page+bpage>1) {
			if (bPatternBackground)
				font.write(m_img, screen, x+ofx+1, y+ofy+1, attr, EIMG.RGB(255,255,255), sz.getBytes(), 0, -1, 0, 0, sy, null);
			font.write(m_img, screen, x+ofx, y+ofy, attr, EIMG.RGB(128,128,128), sz.getBytes(), 0, -1, 0, 0, sy, null);
			if(!bBlind) agH.add(x-1, y-1, rssx+2, sy+2, 1, 4);
		}
		if(!bBlind) {
			drawArrow(screen, ofx+x-14-5, ofy+y+(sy-m_arrow_height)/2, 0, 1, 0);
			agH.add(x-14-5-3, y+(sy-m_arrow_height)/2-3, 10, m_arrow_height+6, 1, 1);

			if (m_nchapt==bookname.GetCount()-1 && m_npage >= text.agP.cItems-1)
				drawArrow(screen, ofx+x+rssx+10+5, ofy+y+(sy-m_arrow_height)/2, 1, 1, EIMG._RGB16(128,128,128));
			else {
				drawArrow(screen, ofx+x+rssx+10+5, ofy+y+(sy-m_arrow_height)/2, 1, 1, 0);
				agH.add(x+rssx+10+5-3, y+(sy-m_arrow_height)/2-3, 10, m_arrow_height+6, 1, 2);
			}
		}
	}

	// The chapter title goes at the top, at the left on odd pages and right-aligned on even ones,
	// and is skipped on a chapter's page 0. ssx keeps its width plus 5 for the hot spot below.
	if (text.chaptsz != "" && page !=0) {
		byte sz[]=text.chaptsz.getBytes();
		int sy=0;
		int attr=font.makeattr(font.AddFontK("Arial"), 8, false, false, false);

		POINT p=font.textsize(0, attr, sz, 0, -1, 0, 0, null);
		ssx=p.m_x+5;
		sy=p.m_y;

		if (odd())
			font.write(m_img, screen, ofx+m_px+20, ofy+m_top_menu_y+(18-sy), attr, EIMG.RGB(128,128,128), sz, 0, -1, 0, 0, sy, null);
		else
			font.write(m_img, screen, ofx+m_px+(m_sx-ssx), ofy+m_top_menu_y+(18-sy), attr, EIMG.RGB(128,128,128), sz, 0, -1, 0, 0, sy, null);
	}
	else
		ssx=0;

	// A down arrow beside the title gets hot spot id 3, which covers the arrow and the title. The
	// bookmark ribbon goes in the left margin on odd pages and the right margin on even ones.
	if (bShowPageNumber && !bBlind) {
		if (odd()) {
			drawArrow(screen, ofx+m_px+5, ofy+m_top_menu_y+8, 2, 1, 0);
			agH.add(m_px+3, m_top_menu_y, 10+ssx+4, 18, 1, 3);
			if (CheckBookmark(agB.Items[m_nchapt]+m_npage-1))
				DrawBookmark(screen, ofx+m_px/2-3, EIMG._RGB16(0,0,255), 192);
		}
		else {
			drawArrow(screen, ofx+m_px+(m_sx-ssx-20+5), ofy+m_top_menu_y+8, 2, 1, 0);
			agH.add(m_px+(m_sx-ssx-20+3), m_top_menu_y, 10+ssx+4, 18, 1, 3);
			if (CheckBookmark(agB.Items[m_nchapt]+m_npage-1))
				DrawBookmark(screen, ofx+m_px+m_sx+m_px/2-3, EIMG._RGB16(0,0,255), 192);
		}
	}

	if(!bBlind) {
		// Browsers take precedence over the find popup, and neither appears before book page 2.
		if(bPageBrowserOn !=0 && page+bpage>1) {
			switch(bPageBrowserOn) {
				case 1: DrawPageBrowser(); break;
				case 2: DrawBookmarkBrowser(-1, -1); break;
				case 3: DrawHilightsBrowser(-1, -1); break;
				case 4: DrawNotesBrowser(-1, -1); break;
			}
		}
		else if(bFinder != 0 && page+bpage > 1) {
			switch(bFinder) {
				case 1: DrawFindText(m_bx, m_by, true); break;
				case 2: DrawNote(m_bx, m_by, null); break;
				case 3: DrawPrintOptions(m_bx, m_by, true); break;
			}
		}
	}
	return true;
}

	/**
	 * Records the start of each zero-terminated string in pos and stops at a double zero:
	 * "AB\0C\0\0" gives pos 0, 3, 5 and returns 3, the last entry being the empty string at the
	 * end.
	 */
	int scantext(byte[] szText, int[] pos) {
		int j, hm;

		for (j=hm=0, pos[hm++]=j; ; j++) {
			if (szText[j] == 0) {
				if (szText[j-1]==0) break;
				pos[hm++]=j+1;
			}
		}
		return hm;
	}

	/**
	 * Applies one edit to edit.area: 0 inserts ch over the selection, 1 is backspace, 2 delete, 3
	 * left, 4 right, 5 home, 6 end. For 3 to 6, a nonzero ch extends the selection instead of
	 * collapsing it. Returns false only when an insert is refused because the text is at maxlen
	 * with no selection.
	 */
	boolean updateEdit(char ch, int flags) {
		int h=0, len, tlen, h1, h2;
		byte sz[]=new byte[2];

		h=edit.h1;
		h1=xutil.min(edit.h1, edit.h2);
		h2=xutil.max(edit.h1, edit.h2);
		len=h2-h1;
		tlen=xutil.S_length(edit.area);
		switch(flags) {
			case 0:
				if (tlen >= edit.maxlen && edit.h1==edit.h2) return false;
				sz[0]=(byte)ch;
				sz[1]=0;
				xutil.S_replace(edit.area, h1, len, sz);
				// The caret goes after the inserted character, capped at tlen+1 and at maxlen.
				edit.h1=edit.h2=xutil.min(xutil.min(h1+1, tlen+1), edit.maxlen);
			break;
			case 1:
				if(edit.h1!=edit.h2) {
					xutil.S_delete(edit.area, h1, len);
					edit.h1=edit.h2=h1;
				}
				else
					if (h !=0) {
						xutil.S_delete(edit.area, h-1, 1);
						edit.h1=edit.h2=h-1;
					}
			break;
			case 2:
				if(edit.h1!=edit.h2) {
					xutil.S_delete(edit.area, h1, len);
					edit.h1=edit.h2=h1;
				}
				else
					if (h < tlen) {
						xutil.S_delete(edit.area, h, 1);
						edit.h1=edit.h2=h;
					}
			break;
			case 3:
				if(ch !=0) {
					if (edit.h2 !=0) edit.h2--;
				}
				else {
					if (edit.h1!=edit.h2) {
						edit.h1=edit.h2=h1;
					}
					else
						if (h !=0) edit.h1=edit.h2=h-1;
				}
			break;
			case 4:
				if(ch !=0) {
					if (edit.h2 < tlen) edit.h2++;
				}
				else {
					if(edit.h1!=edit.h2){
						edit.h1=edit.h2=h2;
					}
					else
						if (h < tlen) edit.h1=edit.h2=h+1;
				}
			break;
			case 5:
				if(ch !=0) {
					// With ch set, h1 goes to 0 and h2 stays where it was.
					edit.h1=0;
				}
				else {
					edit.h1=edit.h2=0;
				}
			break;
			case 6:
				if(ch !=0) {
					edit.h2=tlen;
				}
				else {
					edit.h1=edit.h2=tlen;
				}
			break;
		}
		return true;
	}
}
