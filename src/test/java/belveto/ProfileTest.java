/*
 * Tests that the reader's place, bookmark, highlight and paper choice survive closing. They are
 * kept in belveto_java.cfg in the working folder, beside another book's record. OnDestroy writes
 * the settings, and opening the same pool again reads them back.
 */
package belveto;

import static belveto.xreader.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProfileTest {
	@Test
	public void theReadersPlaceIsKeptBesideOtherBooks() throws Exception {
		// Deleting the file starts from no saved settings.
		new File("belveto_java.cfg").delete();
		File dir = Files.createTempDirectory("books").toFile();
		// Ten repeats of the title make the other book's record long.
		String other = xreader.book(dir, "A long title ".repeat(10), "a", "one\r\n", "b", "two\r\n");
		belvetoGUI o = xreader.open(other, true);
		o.GoTo(1, 0);
		o.OnDestroy();

		belvetoGUI g = xreader.open(xreader.SAMPLE, true);
		g.GoTo(3, 1);
		MenuTest.options(g, 100);
		click(g, 1, 53);
		int start = ((oROW) g.bag.text.agR.get(g.bag.text.agP.Items[1] + 1)).start;
		xreader.drag(g, start, start + 6);
		click(g, 1, 4);
		click(g, 1, 20);
		g.OnDestroy();

		g = xreader.open(xreader.SAMPLE, true);
		assertEquals(3, g.bag.m_nchapt);
		assertEquals(1, g.bag.m_npage);
		assertTrue(g.bag.CheckBookmark(xreader.abs(g) - 1));
		oHIL h = (oHIL) g.bag.agHIL.get(0);
		assertEquals(start + 6, h.iEnd);
		assertEquals(g.bag.pCUSTOMPAPER[3], g.bag.pPAPER);
		g.OnDestroy();

		// The other book's place, chapter 1, must survive the sample's save.
		o = xreader.open(other, true);
		assertEquals(1, o.bag.m_nchapt);
	}

	@Test
	public void aCutRecordOfAnotherBookLosesNothingOnSave() throws Exception {
		// The file starts with a record for a book named "other" that is cut short. Saving and
		// reopening the sample must still restore its place.
		Files.write(new File("belveto_java.cfg").toPath(), new byte[] { 5, 'o', 't', 'h', 'e', 'r', 1, 0 });
		belvetoGUI g = xreader.open(xreader.SAMPLE, true);
		g.GoTo(3, 1);
		g.OnDestroy();
		g = xreader.open(xreader.SAMPLE, true);
		assertEquals(3, g.bag.m_nchapt);
		assertEquals(1, g.bag.m_npage);
	}
}
