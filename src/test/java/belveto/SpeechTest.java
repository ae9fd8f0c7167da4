package belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpeechTest {
	@BeforeClass
	public static void voices() {
		System.clearProperty("freetts.voices"); // the other tests keep the reader silent
	}

	@Test
	public void readsThePageAloudAndTurnsIt() throws Exception {
		File wav = new File("freetts.wav");
		wav.delete();
		belvetoGUI g = xreader.open();
		g.GoTo(4, 0);
		xreader.menu(g, 11);
		assertEquals(5, g.bag.m_nchapt);
		g.OnDestroy();
		// the title alone is about a second of speech; the Author page is many
		assertTrue(wav.length() > 150000);
	}
}
