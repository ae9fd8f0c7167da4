/*
 * Tests the Options entries of the title menu, the About dialog and the tile fill used for a
 * window's paper. options opens title menu entry 10 and clicks one of its entries. Later clicks
 * choose within the list that entry opened.
 */
package belveto;

import static belveto.xreader.click;
import static belveto.xreader.hot;
import static belveto.xreader.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MenuTest {
	// title menu, Options, then one of its entries
	static void options(belvetoGUI g, int entry) {
		menu(g, 10);
		click(g, 2, entry);
	}

	@Test
	public void paperAndHighlightStyle() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		options(g, 100);
		click(g, 1, 52);
		// Entry 52 picks the third custom paper. Entry 55 sets pPAPER to 0xFFFF.
		assertEquals(g.bag.pCUSTOMPAPER[2], g.bag.pPAPER);
		options(g, 100);
		click(g, 1, 55);
		assertEquals(0xFFFF, g.bag.pPAPER);

		options(g, 101);
		click(g, 1, 154);
		// Entry 154 picks custom highlight 4 and sets the highlight kind to 1.
		assertEquals(g.bag.pCUSTOMHILIGHT[4], g.bag.pHILIGHT);
		assertEquals(1, g.bag.pHILIGHTKIND);
	}

	@Test
	public void languageChangesTheMenusWords() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		options(g, 104);
		click(g, 2, 201);
		assertEquals(1, LANG.get());
		STP words = new STP();
		LANG.readstrings(words);
		// After entry 201, the first string read is "Back". Entry 200 turns the word for find into
		// "Cerca".
		assertEquals("Back", words.GetText(0));
		options(g, 104);
		click(g, 2, 200);
		assertEquals("Cerca", LANG.text(LANG.id_find));
	}

	// a window's paper: the last column of tiles is cut from the tile, not the tile squeezed
	@Test
	public void theLastTileIsCutNotSqueezed() {
		BufferedImage tile = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB), img = new BufferedImage(6, 1, BufferedImage.TYPE_INT_RGB);
		tile.setRGB(0, 0, 0xFF0000);
		tile.setRGB(1, 0, 0xFF0000);
		tile.setRGB(2, 0, 0x0000FF);
		tile.setRGB(3, 0, 0x0000FF);
		// A 6-pixel row is filled from a 4-pixel tile. Columns 4 and 5 repeat tile columns 0 and
		// 1, so pixel 5 is red; a tile squeezed into the last two columns would make it blue.
		EIMG.patternfill(img, tile, 0, 0, 6, 1, 0, 0, -1, -1);
		assertEquals(0xFF0000, img.getRGB(5, 0) & 0xFFFFFF);
	}

	@Test
	public void aboutOpensADialogThatCloseRemoves() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		menu(g, 12);
		assertNotNull(hot(g, 1, 56));
		click(g, 1, 56);
		// After Close, hot spot 56 is gone and m_bh is back to 0.
		assertNull(hot(g, 1, 56));
		assertEquals(0, g.bag.m_bh);
	}
}
