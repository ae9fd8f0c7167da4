/*
 * Tests highlights made by dragging over text: a drag adds one, an overlapping drag merges into
 * it, and a click inside removes it. A further test shows the page browser reaching a highlight in
 * a later chapter.
 */
package belveto;

import static belveto.xreader.click;
import static belveto.xreader.drag;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighlightTest {
	static oHIL only(belvetoGUI g) {
		assertEquals(1, g.bag.agHIL.size());
		return (oHIL) g.bag.agHIL.get(0);
	}

	@Test
	public void dragHighlightsOverlapsMergeAClickRemoves() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 1);
		// agP.Items[1] + 2 is the third row of page 1, so the drag starts at that row's first
		// character.
		int first = ((oROW) g.bag.text.agR.get(g.bag.text.agP.Items[1] + 2)).start;
		drag(g, first, first + 10);
		oHIL h = only(g);
		assertEquals(2, h.iBook);
		assertEquals(first, h.iStart);
		assertEquals(first + 10, h.iEnd);
		// A backwards drag over 15..5 overlaps the span 0..10, so the two merge into one span,
		// 0..15.
		drag(g, first + 15, first + 5);
		h = only(g);
		assertEquals(first, h.iStart);
		assertEquals(first + 15, h.iEnd);
		int[] p = xreader.at(g, first + 7);
		g.OnLButtonDown(p[0], p[1], 0);
		g.OnLButtonUp(p[0], p[1], 0);
		assertEquals(0, g.bag.agHIL.size());
	}

	@Test
	public void browserReachesAHighlightInALaterChapterFromALastPage() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(5, 0);
		int start = ((oROW) g.bag.text.agR.get(3)).start;
		drag(g, start, start + 4);
		g.GoTo(4, 0); // Author: one page, its last
		int[] p = xreader.at(g, start + 2);
		// Chapter 4 has no highlight at this spot, so the one in chapter 5 survives the click.
		g.OnLButtonDown(p[0], p[1], 0); // a click on the same place in another chapter
		g.OnLButtonUp(p[0], p[1], 0);
		assertEquals(1, g.bag.agHIL.size());
		// Title menu entry 7 and then hot spot 25 must take the reader back to chapter 5, where
		// the highlight is.
		xreader.menu(g, 7);
		click(g, 1, 25);
		assertEquals(5, g.bag.m_nchapt);
	}
}
