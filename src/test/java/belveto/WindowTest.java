/*
 * Tests the real frame. Opening the sample with no saved profile shows the cover, whose red is
 * counted in a painted copy of the frame. Mouse presses, page keys and a typed letter then go
 * through the frame's own listeners to the GUI. A second test checks that a file that is not a
 * pool makes init throw with its path and build no GUI.
 */
package belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class WindowTest {
	// pixels of the cover picture's red
	static int red(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y += 4)
			for (int x = 0; x < img.getWidth(); x += 4) {
				int c = img.getRGB(x, y);
				// Every fourth pixel each way is sampled. A pixel counts as red when its red
				// channel is above 120 and its green and blue are below 70, which the cover's
				// (160, 30, 30) passes.
				if (((c >> 16) & 255) > 120 && ((c >> 8) & 255) < 70 && (c & 255) < 70)
					n++;
			}
		return n;
	}

	@Test
	public void opensTheBookOnItsCoverAndAnswersMouseAndKeys() throws Exception {
		new File("belveto_java.cfg").delete(); // a first reading
		epaperbackframe f = new epaperbackframe();
		f.rpool = new RPool();
		f.init(xreader.SAMPLE);
		try {
			assertEquals("The Sample Book", f.getTitle());
			assertEquals(0, f.GUI.bag.m_nchapt);
			assertEquals(0, f.GUI.bag.m_npage);
			BufferedImage shot = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
			f.paint(shot.getGraphics());
			assertTrue(red(shot) > 1000);

			oHOT next = xreader.hot(f.GUI, 1, 2);
			// Hot spots are in page coordinates, so the insets are added here and the frame takes
			// them off again.
			int x = next.x + next.w / 2 + f.getInsets().left, y = next.y + next.h / 2 + f.getInsets().top;
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
			assertEquals(1, f.GUI.bag.m_nchapt);
			f.getKeyListeners()[0].keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
			assertEquals(2, f.GUI.bag.m_nchapt);
			f.getKeyListeners()[0].keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
			assertEquals(f.GUI.bag.text.agP.cItems - 1, f.GUI.bag.m_npage);

			xreader.menu(f.GUI, 5);
			assertTrue(f.GUI.IsEditing());
			// A typed 'x' becomes the open find box's only character.
			f.getKeyListeners()[0].keyTyped(new KeyEvent(f, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
			assertEquals("x", new String(f.GUI.bag.edit.area, 0, xutil.S_length(f.GUI.bag.edit.area)));
		} finally {
			f.dispose();
		}
	}

	@Test
	public void aFileThatIsNotAPoolOpensNoWindow() throws Exception {
		File notpool = File.createTempFile("notpool", ".epb");
		Files.write(notpool.toPath(), "just some text".getBytes());
		epaperbackframe f = new epaperbackframe();
		f.rpool = new RPool();
		try {
			f.init(notpool.getPath());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains(notpool.getPath()));
		}
		// init threw before building the GUI.
		assertEquals(null, f.GUI);
		f.dispose();
	}
}
