/*
 * Tests searching from the find box. Each search opens the box from the title menu when it is not
 * already editing, clicks any option hot spots, clears the box, types the word and runs the
 * search. The tests then check the chapter, the page and the matched text.
 */
package belveto;

import static belveto.xreader.click;
import static belveto.xreader.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FindTest {
	// type the word in the find box (opened from the title menu), then Enter
	static boolean find(belvetoGUI g, String word, int... options) {
		if (!g.IsEditing())
			menu(g, 5);
		for (int option : options)
			click(g, 1, option);
		// Shift+Home then Delete, using the same codes the window sends, clear whatever an earlier
		// search left in the box.
		g.UpdateEdit((char) 1, 5);
		g.UpdateEdit((char) 0, 2);
		for (char c : word.toCharArray())
			g.KeyChar(c);
		return g.OnExecuteSearch();
	}

	static String found(belvetoGUI g) {
		// The match is cut from its row by the found character offset and length.
		String row = xreader.row(g, g.bag.iFindLine);
		return row.substring(g.bag.iFindChar, g.bag.iFindChar + g.bag.iFindLen);
	}

	@Test
	public void findsOnLaterPagesAndChapters() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 0);
		assertTrue(find(g, "seaside"));
		assertEquals(2, g.bag.m_nchapt);
		assertTrue(g.bag.m_npage > 0);
		assertEquals("seaside", found(g));
		assertTrue(find(g, "lighthouse"));
		assertEquals(3, g.bag.m_nchapt);
		assertEquals("lighthouse", found(g));
	}

	@Test
	public void wholeWordsAndIgnoreCase() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 0);
		// With option 32, "sea" matches the standalone word in "by the sea." and not the earlier
		// "seaside".
		assertTrue(find(g, "sea", 32));
		assertTrue(xreader.row(g, g.bag.iFindLine).contains("by the sea."));
		assertEquals(g.bag.iFindChar, xreader.row(g, g.bag.iFindLine).indexOf("sea."));

		g.GoTo(2, 0);
		// Without option 31, "nautilus" misses "Nautilus" and the reader stays on page 0; with 31,
		// case is ignored.
		assertFalse(find(g, "nautilus", 32));
		assertEquals(0, g.bag.m_npage);
		assertTrue(find(g, "nautilus", 31));
		assertEquals("Nautilus", found(g));
	}

	@Test
	public void anEmptyBoxFindsNothing() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		// An empty word fails and leaves the reader on chapter 2, page 1.
		assertFalse(find(g, ""));
		assertEquals(2, g.bag.m_nchapt);
		assertEquals(1, g.bag.m_npage);
	}
}
