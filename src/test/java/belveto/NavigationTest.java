/*
 * Tests moving through the sample book: page keys, section jumps and Back; title menu entries that
 * open chapters; and links that open a chapter page or run a command. It also covers the page
 * browser's bar and arrows, and bookmarks. abs gives the page counted over the whole book, which
 * the bar and bookmark checks compare against.
 */
package belveto;

import static belveto.xreader.abs;
import static belveto.xreader.click;
import static belveto.xreader.hot;
import static belveto.xreader.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class NavigationTest {
	@Test
	public void turnsPagesSectionsAndBack() throws Exception {
		belvetoGUI g = xreader.open();
		BAG b = g.bag;
		g.GoTo(2, 0);
		// OnChangePage(3) jumps to the next section's first page, agS.Items[1]; OnChangePage(2)
		// goes back to 0.
		g.OnChangePage(3);
		assertEquals(b.text.agS.Items[1], b.m_npage);
		g.OnChangePage(2);
		assertEquals(0, b.m_npage);
		g.OnEnd();
		int last = b.m_npage;
		assertEquals(b.text.agP.cItems - 1, last);
		// Turning forward from the last page enters chapter 3 at page 0. The left arrow then
		// returns to chapter 2's last page.
		g.OnChangePage(1);
		assertEquals(3, b.m_nchapt);
		assertEquals(0, b.m_npage);
		click(g, 1, 1); // the arrow left of the page number
		assertEquals(2, b.m_nchapt);
		assertEquals(last, b.m_npage);
		g.OnHome();
		assertEquals(0, b.m_npage);
		g.GoTo(4, 0);
		// Back returns to chapter 2, where the reader was before GoTo(4, 0).
		g.OnBack();
		assertEquals(2, b.m_nchapt);
	}

	@Test
	public void titleMenuOpensItsChapters() throws Exception {
		belvetoGUI g = xreader.open();
		BAG b = g.bag;
		g.GoTo(2, 1);
		menu(g, 2);
		assertEquals("Summary", b.text.chaptsz);
		menu(g, 3);
		assertEquals("Author", b.text.chaptsz);
		menu(g, 4);
		assertEquals("Guide", b.text.chaptsz);
		// Entry 0 goes back to Author, the chapter opened before Guide. Entry 1 opens chapter 0.
		menu(g, 0);
		assertEquals("Author", b.text.chaptsz);
		menu(g, 1);
		assertEquals(0, b.m_nchapt);
	}

	@Test
	public void linksOpenTheirChapterOrRunTheirCommand() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(1, 0);
		oHOTC link = (oHOTC) g.bag.text.agHC.get(1); // "chap2.txt #1"
		int[] p = xreader.at(g, link.start + 1);
		// A press inside link 1 opens chapter 3 at page 1, as the link's "#1" asks.
		g.OnLButtonDown(p[0], p[1], 0);
		assertEquals(3, g.bag.m_nchapt);
		assertEquals(1, g.bag.m_npage);

		File dir = Files.createTempDirectory("run").toFile();
		File made = new File(dir, "made");
		// A link of kind r carries a shell command that creates the file made.
		g = xreader.open(xreader.book(dir, "Run", "a", "<H=r,touch " + made + ">run it</H>\r\n"), false);
		p = xreader.at(g, 3);
		g.OnLButtonDown(p[0], p[1], 0);
		// The command runs apart from the click, so the test waits up to 100 times 50 ms, 5
		// seconds, for the file.
		for (int i = 0; i < 100 && !made.exists(); i++)
			Thread.sleep(50);
		assertTrue(made.exists());
	}

	@Test
	public void pageBrowserBarAndArrows() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		click(g, 1, 4);
		oHOT bar = hot(g, 1, 10);
		int x = bar.x + bar.w * 3 / 4;
		int full = g.bag.agB.Items[g.bag.agB.cItems - 1];
		g.OnLButtonDown(x, bar.y + 2, 0);
		// A press on the bar picks that fraction of all pages. For example, 150 pixels into a
		// 200-pixel bar with 40 pages gives page 30.
		assertEquals((x - bar.x) * full / bar.w, abs(g));
		g.GoTo(3, 1);
		// Arrows 2 and 1 step one page. Arrows 6 and 5 jump to the next section's start and back
		// to 0.
		click(g, 1, 2);
		assertEquals(2, g.bag.m_npage);
		click(g, 1, 1);
		assertEquals(1, g.bag.m_npage);
		click(g, 1, 6);
		assertEquals(g.bag.text.agS.Items[1], g.bag.m_npage);
		click(g, 1, 5);
		assertEquals(0, g.bag.m_npage);
	}

	@Test
	public void bookmarksAreAddedReachedAndDeleted() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 2);
		click(g, 1, 4);
		click(g, 1, 20);
		int marked = abs(g);
		// CheckBookmark takes the page one below abs, hence marked - 1.
		assertTrue(g.bag.CheckBookmark(marked - 1));
		// Once the page is marked, the add hot spot 20 is gone.
		assertFalse(hot(g, 1, 20) != null);

		g.GoTo(3, 1); // the page browser stays open
		// Hot spot 22 reaches the bookmark, and so does title menu entry 6 with entry 23. Entry 21
		// deletes it.
		click(g, 1, 22);
		assertEquals(marked, abs(g));

		g.GoTo(1, 0);
		menu(g, 6);
		click(g, 1, 23);
		assertEquals(marked, abs(g));
		click(g, 1, 21);
		assertEquals(0, g.bag.agBookmark.cItems);
	}
}
