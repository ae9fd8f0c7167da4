/*
 * Tests that belvetoApplet, started through applethost with a book parameter and a code base,
 * finds its book three ways and reports a missing one. A good open leaves error at 0 and the
 * sample's title in the GUI. The failure test paints onto a DebugGraphics, whose log records the
 * drawn strings, so the message can be checked without a screen.
 */
package belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.DebugGraphics;

import org.junit.Test;

public class AppletTest {
	static final File SAMPLE = new File(xreader.SAMPLE).getAbsoluteFile();
	static URL url(File f) throws Exception {
		return f.toURI().toURL();
	}

	static void opened(belvetoApplet a) {
		assertEquals(0, a.error);
		assertEquals("The Sample Book", a.GUI.m_bookname);
	}

	@Test
	public void opensTheBookFromTheJarAUrlOrTheCodeBase() throws Exception {
		URL nowhere = new URL("file:/no-such-folder/");
		// This is the folder holding belvetoApplet.class. A pool.epb copied there is found with no
		// parameter and an unreachable code base, and is deleted afterwards so later tests don't
		// find it.
		File jar = new File(belvetoApplet.class.getResource("belvetoApplet.class").toURI()).getParentFile();
		File pool = new File(jar, "pool.epb");
		Files.copy(SAMPLE.toPath(), pool.toPath());
		try {
			opened(applethost.start(null, nowhere));
		} finally {
			pool.delete();
		}
		// A full URL as the parameter, then a bare name resolved against the code base.
		opened(applethost.start(url(SAMPLE).toString(), nowhere));
		opened(applethost.start(SAMPLE.getName(), url(SAMPLE.getParentFile())));
	}

	@Test
	public void aBookThatIsNowhereShowsTheErrorWithItsName() throws Exception {
		belvetoApplet a = applethost.start("nosuch.epb", new URL("file:/no-such-folder/"));
		// 2 is the error a book found nowhere leaves.
		assertEquals(2, a.error);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		DebugGraphics.setLogStream(new PrintStream(log));
		DebugGraphics g = new DebugGraphics(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).getGraphics());
		g.setDebugOptions(DebugGraphics.LOG_OPTION);
		a.paint(g);
		assertTrue(log.toString().contains("Can't start downloading URL"));
		assertTrue(log.toString().contains("nosuch.epb"));
	}
}
