package belveto;

import static belveto.xreader.click;
import static belveto.xreader.hot;
import static belveto.xreader.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
		assertEquals(g.bag.pCUSTOMPAPER[2], g.bag.pPAPER);
		options(g, 100);
		click(g, 1, 55);
		assertEquals(0xFFFF, g.bag.pPAPER);

		options(g, 101);
		click(g, 1, 154);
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
		assertEquals("Back", words.GetText(0));
		options(g, 104);
		click(g, 2, 200);
		assertEquals("Cerca", LANG.text(LANG.id_find));
	}

	@Test
	public void aboutOpensADialogThatCloseRemoves() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		menu(g, 12);
		assertNotNull(hot(g, 1, 56));
		click(g, 1, 56);
		assertNull(hot(g, 1, 56));
		assertEquals(0, g.bag.m_bh);
	}
}
