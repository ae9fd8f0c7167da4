/*
 * Beyond measuring and copying, the S_ methods append, compare and splice strings in place. The M_
 * methods work over a given count without looking for a terminator. Loaders read a whole jar
 * resource or URL into a byte array and return null on any failure.
 */
package belveto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers on C-style strings: byte or char arrays ended by a 0 or by the array's end.
 */
public class xutil {

	public static boolean isbetween(int v, int lo, int hi) {
		return v >= lo && v <= hi;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int S_length(byte[] s) {
		return S_length(s, 0);
	}

	/**
	 * Counts bytes from start up to the first 0. A string that runs to the array's end has no
	 * terminator and stops at the array length.
	 */
	public static int S_length(byte[] s, int start) {
		int i = start;
		while (i < s.length && s[i] != 0)
			i++;
		return i - start;
	}

	public static void S_copy(byte[] dst, byte[] src) {
		dst[0] = 0;
		S_cat(dst, src);
	}

	/**
	 * Appends src at dst's terminator. The closing 0 is written only if room is left, and
	 * arraycopy throws if src does not fit. For example, dst "ab\0\0\0" with src "cd" becomes
	 * "abcd\0".
	 */
	public static void S_cat(byte[] dst, byte[] src) {
		int d = S_length(dst), n = S_length(src);
		System.arraycopy(src, 0, dst, d, n);
		if (d + n < dst.length)
			dst[d + n] = 0;
	}

	// appends the number to the string already in buf
	public static void itoa(int value, byte[] buf, int radix) {
		S_cat(buf, Integer.toString(value, radix).getBytes());
	}

	public static int S_compare(byte[] a, byte[] b) {
		for (int i = 0;; i++) {
			// Bytes compare unsigned, and past the end counts as 0, so "ab" equals "ab\0x". The
			// result is the first difference, negative when a sorts first.
			int ca = i < a.length ? a[i] & 0xFF : 0, cb = i < b.length ? b[i] & 0xFF : 0;
			if (ca != cb || ca == 0)
				return ca - cb;
		}
	}

	public static void M_copy(char[] dst, byte[] src, int from, int len) {
		for (int i = 0; i < len; i++)
			dst[i] = (char) (src[from + i] & 0xFF);
	}

	/**
	 * Returns 0 on a match and 1 otherwise, never a negative, so it only tests equality. Each char
	 * of s is cut to its low byte.
	 */
	public static int M_compare(byte[] a, int i, String s, int n) {
		for (int k = 0; k < n; k++)
			if (i + k >= a.length || a[i + k] != (byte) s.charAt(k))
				return 1;
		return 0;
	}

	public static int M_compare(char[] a, int i, byte[] b, int j, int n) {
		for (int k = 0; k < n; k++)
			if (i + k >= a.length || j + k >= b.length || a[i + k] != (char) (b[j + k] & 0xFF))
				return 1;
		return 0;
	}

	public static void M_set(byte[] b, int start, int value, int count) {
		for (int i = 0; i < count; i++)
			b[start + i] = (byte) value;
	}

	public static void S_replace(byte[] s, int pos, int len, byte[] with) {
		// The tail after the replaced span moves to follow the new text and is cut to leave room
		// for a closing 0. Example: "hello" in a 10-byte array, replacing 1 byte at 1 with "EE":
		// n=2, tail=3 ("llo"), end=6, giving "hEEllo".
		int n = S_length(with), tail = S_length(s, pos + len);
		int end = min(pos + n + tail, s.length - 1);
		System.arraycopy(s, pos + len, s, pos + n, min(tail, s.length - 1 - pos - n));
		System.arraycopy(with, 0, s, pos, n);
		s[end] = 0;
	}

	public static void S_delete(byte[] s, int pos, int len) {
		// The replacement holds only a 0, so its length n is 0 and the span simply closes up.
		S_replace(s, pos, len, new byte[] { 0 });
	}

	public static String toString(char[] s) {
		int n = 0;
		while (n < s.length && s[n] != 0)
			n++;
		return new String(s, 0, n);
	}

	public static String toString(byte[] s, int from, int to) {
		// ISO-8859-1 maps each byte to the char of the same value, matching M_copy's & 0xFF.
		return new String(s, from, to - from, StandardCharsets.ISO_8859_1);
	}

	// from 'from' up to the tag's closing '>' or a 0
	public static String toString(byte[] s, int from) {
		int to = from;
		// A tag's text ends at '>', at a 0, or at the array's end.
		while (to < s.length && s[to] != 0 && s[to] != '>')
			to++;
		return toString(s, from, to);
	}

	public static byte[] readBinaryFromJar(Class c, String name) {
		InputStream in = c.getResourceAsStream(name);
		// A missing resource gives null instead of an exception.
		if (in == null)
			return null;
		return readAll(in);
	}

	public static byte[] readBinaryFromURL(URL url) {
		try {
			return readAll(url.openStream());
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) {
		// try-with-resources closes the stream whether the read succeeds or fails.
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
