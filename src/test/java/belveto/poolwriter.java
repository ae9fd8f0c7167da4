/*
 * Builds pool images in memory. add appends each entry, as a packing byte and its packed bytes
 * after the "POOL" header, and records the entry's offset, size and lowercase name. bytes then
 * writes the directory, ending with a pointer to where the directory starts. An entry may be raw,
 * raw but byte-shifted in a coded pool, LZRW1-packed, stored inside an LZRW1 frame, or LZW-packed.
 * sample builds the test book from filler text, small JPEGs and tagged chapters, and main saves
 * it.
 */
package belveto;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Test helper: writes pools as RPool reads them, and the sample book (run main to write sample.epb).
 * Packings: 0 plain, 1 LZRW1 compressed, 2 LZW, STORED LZRW1 with the copy flag.
 */
public class poolwriter {
	/**
	 * STORED never appears in the pool: it is written as packing 1 with LZRW1's copy flag set.
	 */
	static final int STORED = 3;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ArrayList<String> names = new ArrayList<>();
	/**
	 * Offset and length of each entry, in the same order as names.
	 */
	ArrayList<int[]> dir = new ArrayList<>();
	boolean coded;

	poolwriter(boolean coded) {
		this.coded = coded;
		out.writeBytes("POOL".getBytes());
	}

	poolwriter add(String name, int packing, byte[] b) {
		// A coded pool shifts each plain byte by 13 plus its index, wrapping as a byte. For
		// example, 'A' (65) at index 2 becomes 80.
		if (packing == 0 && coded) {
			b = b.clone();
			for (int i = 0; i < b.length; i++)
				b[i] += 13 + i;
		} else if (packing == 1 || packing == STORED)
			b = lzrw1(b, packing == STORED);
		else if (packing == 2)
			b = lzw(b);
		// The offset points at the packing byte, and the length does not include it.
		dir.add(new int[] { out.size(), b.length });
		out.write(packing == STORED ? 1 : packing);
		out.writeBytes(b);
		names.add(name.toLowerCase());
		return this;
	}

	poolwriter add(String name, int packing, String text) {
		return add(name, packing, text.getBytes());
	}

	byte[] bytes() {
		int at = out.size();
		// The directory holds the coded flag, the entry count and each offset and length. Next
		// come seven words with the name count in the fourth. Each name follows as a length byte,
		// a 0 and its bytes.
		dw(out, coded ? 1 : 0);
		dw(out, dir.size());
		for (int[] d : dir) {
			dw(out, d[0]);
			dw(out, d[1]);
		}
		for (int i = 0; i < 7; i++)
			dw(out, i == 3 ? names.size() : 0);
		for (String n : names) {
			out.write(n.length());
			out.write(0);
			out.writeBytes(n.getBytes());
		}
		// The last four bytes give the directory's start.
		dw(out, at);
		return out.toByteArray();
	}

	/**
	 * Writes v little-endian; for example, 258 gives 02 01 00 00.
	 */
	static void dw(ByteArrayOutputStream o, int v) {
		for (int i = 0; i < 4; i++)
			o.write(v >> (8 * i));
	}

	// 4-byte size, 4 flag bytes, then 16-bit control words each followed by 16 items
	static byte[] lzrw1(byte[] b, boolean copy) {
		int n = b.length, o = 8;
		// Each control word adds at most 2 bytes per 16 literals, so twice the input plus 16
		// leaves ample room.
		byte[] r = new byte[n * 2 + 16];
		for (int i = 0; i < 4; i++)
			r[i] = (byte) (n >> (8 * i));
		// Byte 4 is the copy flag; bytes 5 to 7 stay 0.
		r[4] = (byte) (copy ? 1 : 0);
		if (copy) {
			System.arraycopy(b, 0, r, 8, n);
			o += n;
		}
		for (int i = 0; i < n && !copy;) {
			int at = o, ctrl = 0;
			o += 2;
			for (int k = 0; k < 16 && i < n; k++) {
				int best = 0, off = 0;
				// Looks back at most 4095 bytes, the largest 12-bit offset, for the longest match
				// of up to 16 bytes.
				for (int j = Math.max(0, i - 4095); j < i; j++) {
					int l = 0;
					while (l < 16 && i + l < n && b[j + l] == b[i + l])
						l++;
					if (l > best) {
						best = l;
						off = i - j;
					}
				}
				// Matches of 3 or more become copy items. The first byte holds offset bits 8 to 11
				// in its high nibble and length - 1 in its low nibble; the second byte holds
				// offset bits 0 to 7. For example, offset 300 with length 5 gives 0x14 and 0x2C.
				// Bit k of ctrl marks item k as a copy.
				if (best >= 3) {
					ctrl |= 1 << k;
					r[o++] = (byte) (((off >> 4) & 0xF0) | (best - 1));
					r[o++] = (byte) off;
					i += best;
				} else
					r[o++] = b[i++];
			}
			// The control word fills the two bytes reserved before its items, low byte first.
			r[at] = (byte) ctrl;
			r[at + 1] = (byte) (ctrl >> 8);
		}
		return java.util.Arrays.copyOf(r, o);
	}

	// codes from 9 to 12 bits, low bit first: clear (256), the codes, eof (257)
	static byte[] lzw(byte[] b) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		HashMap<Integer, Integer> dict = new HashMap<>();
		long[] acc = new long[2];
		// w is the code of the string matched so far. dfree counts the entries the decoder will
		// have made, one per code after the first, so widening happens at the same code as in the
		// decoder. efree numbers the encoder's own entries.
		int nbits = 9, max = 512, dfree = 258, efree = 258, w = b[0] & 0xFF;
		put(o, acc, 256, 9);
		for (int i = 1; i <= b.length; i++) {
			// c = -1 marks the end of input, forcing the last string out.
			int c = i < b.length ? b[i] & 0xFF : -1;
			Integer next = dict.get((w << 8) | c);
			if (c >= 0 && next != null) {
				w = next;
				continue;
			}
			put(o, acc, w, nbits);
			if (i > 1) {
				if (dfree < 4096)
					dfree++;
				// The width steps from 9 bits up to 12 as the count reaches 512, 1024 and 2048,
				// then stays at 12.
				if (dfree == max && nbits < 12) {
					nbits++;
					max <<= 1;
				}
			}
			if (efree < 4096)
				dict.put((w << 8) | c, efree++);
			w = c;
		}
		put(o, acc, 257, nbits);
		// 7 zero bits after the eof code push out any bits still held in acc.
		put(o, acc, 0, 7);
		return o.toByteArray();
	}

	/**
	 * acc[0] holds pending bits and acc[1] their count. Each code goes in above the pending bits,
	 * low bit first, and each full byte is written out. For example, code 256 at 9 bits from empty
	 * writes 0x00 and keeps 1 bit.
	 */
	static void put(ByteArrayOutputStream o, long[] acc, int code, int nbits) {
		acc[0] |= (long) code << acc[1];
		for (acc[1] += nbits; acc[1] >= 8; acc[1] -= 8, acc[0] >>= 8)
			o.write((int) acc[0]);
	}

	/**
	 * A solid-colour JPEG of the given size.
	 */
	static byte[] jpeg(int w, int h, Color c) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	static final String[] FILLER = ("the quiet river runs past old stone walls and green fields where small boats rest under "
			+ "a grey morning sky while gulls call over the water and fishermen mend their nets").split(" ");

	// n sentences of filler words, the same each time
	static String filler(int seed, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 12; k++) {
				// A linear congruential step in int arithmetic. >>> 16 keeps the result
				// non-negative, so a seed always gives the same words.
				seed = seed * 1103515245 + 12345;
				String word = FILLER[(seed >>> 16) % FILLER.length];
				// The first of each sentence's 12 words is capitalised, and the last is followed
				// by ". ".
				s.append(k == 0 ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word);
				s.append(k == 11 ? ". " : " ");
			}
		}
		// trim drops the last space, and CRLF ends the paragraph.
		return s.toString().trim() + "\r\n";
	}

	static byte[] sample() throws Exception {
		String chap1 = "<TITLE=The Harbour>\r\n<CENTER><FONTSIZE=16><B>The Harbour</B>\r\n<JUSTIFIED><FONTSIZE=11>\r\n"
				+ filler(1, 30) + "Some words are <B>bold</B>, some <I>italic</I> and some <U>underlined</U>.\r\n"
				+ filler(2, 20) + "A walk by the seaside.\r\n" + filler(3, 40) + "<PAGE>\r\n<CENTER>Second section\r\n<JUSTIFIED>"
				+ filler(4, 30) + "The Nautilus lies by the sea.\r\n" + filler(5, 60);
		String chap2 = "<TITLE=The Lighthouse>\r\n<CENTER><FONTSIZE=16><B>The Lighthouse</B>\r\n<JUSTIFIED><FONTSIZE=11>\r\n"
				+ filler(6, 70) + "<PAGE>\r\n" + filler(7, 20) + "The lighthouse keeper waves.\r\n" + filler(8, 40);
		// SEQ orders the chapters, cover to guide, as indexes 0 to 5, the numbers the tests pass
		// to GoTo. chap1 is packed with LZRW1 and chap2 with LZW, so opening the sample reads both
		// packings.
		return new poolwriter(false)
				.add("script.txt", 0, "TITLE=The Sample Book\r\nSEQ=cover,summary,chap1,chap2,author,guide\r\n")
				.add("paper.jpg", 0, jpeg(64, 64, new Color(250, 245, 230)))
				.add("paperbw.jpg", 0, jpeg(64, 64, new Color(230, 230, 230)))
				.add("cover.jpg", 0, jpeg(300, 200, new Color(160, 30, 30)))
				.add("cover.txt", 0, "<CENTER><FONTSIZE=28>\r\n<B>The Sample Book\r\n\r\n<IMG=:cover.jpg>\r\n")
				.add("summary.txt", 0, "<TITLE=Summary>\r\n<FONTSIZE=16>Summary\r\n<FONTSIZE=11>\r\n"
						+ "<H=j,chap1.txt>The Harbour</H>\r\n<H=j,chap2.txt #1>The Lighthouse, second page</H>\r\n")
				.add("chap1.txt", 1, chap1).add("chap2.txt", 2, chap2)
				.add("author.txt", 0, "<TITLE=Author>\r\n<FONTSIZE=16>Author\r\n<FONTSIZE=11>\r\n" + filler(9, 8))
				.add("guide.txt", 0, "<TITLE=Guide>\r\n<FONTSIZE=16>Guide\r\n<FONTSIZE=11>\r\n"
						+ "Click the arrows beside the page number to turn pages, or use the keys.\r\n"
						+ "Click the chapter title at the top of a page for the menu.\r\n")
				.bytes();
	}

	public static void main(String[] args) throws Exception {
		// Writes sample.epb unless a path is given.
		try (FileOutputStream f = new FileOutputStream(args.length > 0 ? args[0] : "sample.epb")) {
			f.write(sample());
		}
	}
}
