package belveto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helper: opens a book as the window does, finds and clicks hot spots and letters.
 */
public class xreader {
	static final String SAMPLE = new File(System.getProperty("basedir", ".."), "sample.epb").getPath();

	static belvetoGUI open(String path, boolean save) throws Exception {
		RPool r = new RPool();
		assertTrue(r.openfile(path));
		belvetoGUI g = new belvetoGUI();
		g.rpool = r;
		g.SaveProfile = save;
		g.OnCreate(600, 800);
		return g;
	}

	static belvetoGUI open() throws Exception {
		return open(SAMPLE, false);
	}

	// a pool file with paper pictures, the script and the given chapters (name, text, ...)
	static String book(File dir, String title, String... chapters) throws Exception {
		poolwriter p = new poolwriter(false);
		byte[] paper = poolwriter.jpeg(8, 8, java.awt.Color.WHITE);
		String seq = "";
		for (int i = 0; i < chapters.length; i += 2) {
			seq += (i == 0 ? "" : ",") + chapters[i];
			p.add(chapters[i] + ".txt", 0, chapters[i + 1]);
		}
		p.add("script.txt", 0, "TITLE=" + title + "\r\nSEQ=" + seq + "\r\n").add("paper.jpg", 0, paper).add("paperbw.jpg", 0, paper);
		File f = File.createTempFile("book", ".epb", dir);
		Files.write(f.toPath(), p.bytes());
		return f.getPath();
	}

	// the hot spot the user can click (a popup's own come last)
	static oHOT hot(belvetoGUI g, int action, int data) {
		for (int i = g.bag.agH.size(); --i >= g.bag.m_bh;) {
			oHOT h = (oHOT) g.bag.agH.get(i);
			if (h.action == action && h.data == data)
				return h;
		}
		return null;
	}

	static void click(belvetoGUI g, int action, int data) {
		oHOT h = hot(g, action, data);
		assertNotNull("hot spot " + action + "," + data, h);
		g.OnLButtonDown(h.x + h.w / 2, h.y + h.h / 2, 0);
		g.OnLButtonUp(h.x + h.w / 2, h.y + h.h / 2, 0);
	}

	// the title menu's entry (action 2)
	static void menu(belvetoGUI g, int data) {
		click(g, 1, 3);
		click(g, 2, data);
	}

	// screen point over the letter at pos of the current page
	static int[] at(belvetoGUI g, int pos) {
		BAG b = g.bag;
		int first = b.text.agP.Items[b.m_npage];
		int base = first != 0 ? ((oROW) b.text.agR.get(first)).top - b.m_py : 0;
		for (int r = first; r < b.text.agR.size(); r++) {
			oROW row = (oROW) b.text.agR.get(r);
			if (xutil.isbetween(pos, row.start, row.start + row.len - 1))
				for (int x = row.left; x <= row.right; x++)
					if (g.FindChar(b.text, b.m_py, b.m_npage, x, (row.top + row.bottom) / 2 - base, null, false) == pos)
						return new int[] { x, (row.top + row.bottom) / 2 - base };
		}
		throw new AssertionError("letter " + pos + " not on the page");
	}

	// press on one letter, drag to another, release
	static void drag(belvetoGUI g, int from, int to) {
		int[] a = at(g, from), b = at(g, to);
		g.OnLButtonDown(a[0], a[1], 0);
		g.OnMouseMove(b[0], b[1], 1);
		g.OnLButtonUp(b[0], b[1], 0);
	}

	static int abs(belvetoGUI g) {
		return g.bag.agB.Items[g.bag.m_nchapt] + g.bag.m_npage;
	}

	static String row(belvetoGUI g, int line) {
		oROW r = (oROW) g.bag.text.agR.get(line);
		return new String(g.bag.text.sz, r.start, r.len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
