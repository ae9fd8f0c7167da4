package belveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RPoolTest {
	// long enough for LZRW1 copy items and for LZW codes to widen from 9 bits on
	static final byte[] TEXT = (poolwriter.filler(11, 60) + "<B>end of the chapter</B>\r\n").getBytes();

	static RPool open(byte[] pool) {
		RPool r = new RPool();
		assertTrue(r.openmem(pool, pool.length));
		return r;
	}

	// what pop gives back, up to the text's length, and the 0 after it that formatText needs
	static void same(byte[] got) {
		assertArrayEquals(TEXT, Arrays.copyOf(got, TEXT.length));
		assertEquals(0, got[TEXT.length]);
	}

	@Test
	public void everyPackingComesBackByteForByte() {
		RPool r = open(new poolwriter(false).add("plain.txt", 0, TEXT).add("stored.txt", poolwriter.STORED, TEXT)
				.add("lzrw1.txt", 1, TEXT).add("lzw.txt", 2, TEXT).bytes());
		for (String name : new String[] { "plain.txt", "STORED.TXT", "lzrw1.txt", "lzw.txt" })
			same(r.pop(name));
		assertNull(r.pop("missing.txt"));

		r = open(new poolwriter(true).add("script.txt", 0, "TITLE=Coded\r\n").add("plain.txt", 0, TEXT).bytes());
		same(r.pop("plain.txt"));
		assertEquals("Coded", r.SCRIPT_getstring("TITLE"));

		// a long run gives LZW strings longer than 768 bytes
		byte[] run = new byte[320000];
		Arrays.fill(run, (byte) 'a');
		byte[] got = open(new poolwriter(false).add("run.bmp", 2, run).bytes()).pop("run.bmp");
		assertArrayEquals(run, Arrays.copyOf(got, run.length));
	}

	@Test
	public void badPoolsAreRefused() {
		byte[] pool = new poolwriter(false).add("a.txt", 0, TEXT).bytes();
		byte[] bad = pool.clone();
		bad[1] = 'X';
		assertFalse(new RPool().openmem(bad, bad.length));
		bad = pool.clone();
		bad[bad.length - 1] = 0x7F; // directory offset past the end
		assertFalse(new RPool().openmem(bad, bad.length));
		byte[] cut = Arrays.copyOf(pool, pool.length - 20);
		assertFalse(new RPool().openmem(cut, cut.length));
	}
}
