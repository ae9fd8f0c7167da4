/*
 * Tests layout and drawing on the sample book. formatText lays out a given text into rows of the
 * current chapter, formatPages splits those rows into pages, and getText reads the plain text
 * back. The cases cover the SP jump tag, a stray '<', a click beside a picture, and underlined
 * fonts. They also cover a cover picture drawn again on return, and page turns that must not grow
 * the font table or change page counts.
 */
package belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.font.TextAttribute;

import org.junit.Test;

public class LayoutTest {
	// the first row of a chapter laid out from text
	static oROW layout(belvetoGUI g, String text) {
		// formatText needs a 0-terminated buffer, so a 0 is appended.
		g.bag.formatText(g.rpool, g.bag.text, (text + "\0").getBytes());
		return (oROW) g.bag.text.agR.get(0);
	}

	@Test
	public void aJumpKeepsItsLineAndWidensIt() throws Exception {
		belvetoGUI g = xreader.open();
		FONT font = g.bag.font;
		int plain = layout(g, "leftright\r\n").rsx;
		oROW row = layout(g, "left<SP=200>right\r\n");
		// <SP=200> widens the row by 200 instead of breaking it.
		assertEquals(plain + 200, row.rsx);
		g.bag.formatPages(g.bag.text, g.bag.m_py, g.bag.m_sy);
		assertEquals("leftright ", g.bag.getText(g.bag.text, 0));
		int[] x = new int[row.len + 1];
		assertEquals(plain + 200, font.textsize(0, row.attr, g.bag.text.sz, row.start, row.len, 0, 0, x).m_x);
		// The position array from textsize puts entry 7 exactly 200 beyond the width of "left", so
		// the jump shifts the letters after it.
		assertEquals(x[7], font.textsize(0, row.attr, "left".getBytes(), 0, -1, 0, 0, null).m_x + 200);
	}

	/**
	 * The timeout catches layout looping forever on a '<' with no closing '>'.
	 */
	@Test(timeout = 20000)
	public void aBracketWithNoTagEndIsSkipped() throws Exception {
		belvetoGUI g = xreader.open();
		layout(g, "less <than\r\n");
		g.bag.formatPages(g.bag.text, g.bag.m_py, g.bag.m_sy);
		// The stray bracket is dropped and both words kept.
		assertEquals("less than ", g.bag.getText(g.bag.text, 0));
	}

	@Test
	public void aClickBesideAPictureFindsTheLetterThere() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 0);
		oROW row = layout(g, "<IMG=:paper.jpg>after\r\n");
		g.bag.formatPages(g.bag.text, g.bag.m_py, g.bag.m_sy);
		g.bag.renderPage(g.bag.text, 0);
		// paper.jpg is 64 pixels wide: just right of it stands the a
		assertEquals(row.start + 2, g.FindChar(g.bag.text, g.bag.m_py, 0, row.left + 65, (row.top + row.bottom) / 2, null, false));
	}

	@Test
	public void underlinedTextGetsAnUnderlinedFont() throws Exception {
		FONT font = xreader.open().bag.font;
		int attr = font.makeattr(font.AddFontK("Arial"), 11, false, false, true);
		assertEquals(TextAttribute.UNDERLINE_ON, font.decodeattr(attr).getAttributes().get(TextAttribute.UNDERLINE));
	}

	@Test
	public void thePictureIsDrawnOnEveryVisit() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 0);
		g.GoTo(0, 0);
		oROW row = null;
		for (int r = 0; r < g.bag.text.agR.size(); r++)
			if (xreader.row(g, r).startsWith("\2\100"))
				row = (oROW) g.bag.text.agR.get(r);
		assertTrue(row != null && row.bottom - row.top >= 200);
		// The cover's red must still cover over 1000 sampled pixels after leaving and coming back,
		// so the picture is drawn on every visit.
		assertTrue(WindowTest.red(g.bag.m_screen) > 1000);
	}

	@Test
	public void pageTurnsAddNoFonts() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(2, 0);
		int pages = g.bag.text.agP.cItems, fonts = g.bag.font.m_stpF.GetCount();
		// 300 alternating turns must leave the font table's size unchanged.
		for (int i = 0; i < 300; i++)
			g.OnChangePage(i % 2);
		assertEquals(fonts, g.bag.font.m_stpF.GetCount());
		g.GoTo(3, 0);
		g.GoTo(2, 0);
		// Returning to chapter 2 must give the same page count, which is also the gap between
		// agB's entries for chapters 2 and 3.
		assertEquals(pages, g.bag.text.agP.cItems);
		assertEquals(pages, g.bag.agB.Items[3] - g.bag.agB.Items[2]);
	}

	@Test
	public void wrappedLinesKeepASpaceBetweenWords() throws Exception {
		belvetoGUI g = xreader.open();
		g.GoTo(3, 0);
		String a = xreader.row(g, 5), b = xreader.row(g, 6);
		String joint = a.substring(a.lastIndexOf(' ') + 1) + " " + b.substring(0, b.indexOf(' '));
		// A row's last word and the next row's first word, joined by one space, must appear in the
		// chapter text.
		assertTrue(joint, g.bag.getText(g.bag.text, 0).contains(joint));
	}
}
