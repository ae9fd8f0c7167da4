/*
 * Holds the reader's interface strings as Italian/English pairs and picks one column using the
 * current language index. Each row keeps the Italian entry at an even index and the English entry
 * right after it, so m_curlanguage (0 or 1) is added to twice the row number. readstrings copies
 * the menu column into an STP, and text looks up a single label by its id_ constant.
 */
package belveto;

public class LANG
{
	/**
	 * Each id_ value is a row number in m_ctext, so these constants must stay in the same order as
	 * the rows below.
	 */
	static final int id_find = 0;
	static final int id_options = 1;
	static final int id_ignorecase = 2;
	static final int id_wholewords = 3;
	static final int id_background = 4;
	static final int id_hilights = 5;
	static final int id_bookmark = 6;
	static final int id_language = 7;
	static final int id_italian = 8;
	static final int id_english = 9;
	static final int id_add = 10;
	static final int id_delete = 11;
	static final int id_note = 12;
	static final int id_font = 13;
	static final int id_about = 14;
	static final int id_close = 15;
	static final int id_wait = 16;
	static final int id_exportepb = 17;
	static final int id_exportrtf = 18;
	static final int id_exportbmp = 19;
	static final int id_exportbmpp = 20;
	static final int id_yes = 21;
	static final int id_no = 22;
	static final int id_attention = 23;
	static final int id_tiffoption = 24;
	static final int id_32pages = 25;
	static final int id_bestfit = 26;
	static final int id_rotate180 = 27;
	static final int id_dcover = 28;
	static final int id_printmargins = 29;
	
	/**
	 * Menu rows in display order. The row whose entry starts with '*' ends the list and is never
	 * added.
	 */
	static protected String[] m_cmmenu = {
		"Indietro", 			"Back",
		"-", 					"-",
		"Copertina", 			"Cover",
		"Sommario", 			"Table of contents",
		"Autore", 				"Author",
		"Guida all'uso", 		"User guide",
		"--", 					"--",
		"Cerca...", 			"Find...",
		"Scorri segnalibri", 	"Browse bookmarks",
		"Scorri evidenziazioni", "Browse hilights",
		"Scorri note", 			"Browse notes",
		"---", 					"---",
		"Esporta", 				"Export",
		"----", 				"----",
		"Opzioni", 				"Options",
		"-----", 				"-----",
		"Leggi pagina corrente","Read current page",
		"------", 				"------",
		"Informazioni su...", 	"About...",
		
		"*", 					"*"
	};
	
	static protected String[] m_ctext = {
		//0, 1
		"Cerca", 				"Find",
		"Opzioni", 				"Options",
		"Maiuscole=minuscole:",	"Ignore case:",
		"Solo parole intere:", 	"Whole words only:",
		"Sfondo", 				"Background",
		"Evidenziazioni", 		"Hilights",
		"Segnalibro", 			"Bookmark",
		"Lingua",				"Language",
		"Italiano",				"Italian",
		"Inglese",				"English",
		"Aggiungi", 			"Add",
		"Elimina", 				"Delete",
		"Nota", 				"Note",
		"Precisione carattere",	"Font precision",
		"Informazioni su", 		"About",
		"Chiudi", 				"Close",
		"Attendere...", 		"Wait...",
		"EPB (per lettore esterno)", "EPB (for external reader)",
		"RTF (testo)", 			"RTF (text)",
		"TIFF (per la stampa)", 	"TIFF (for printing)",
		"TIFF/BMP (pagina corrente)", "TIFF/BMP (current page)",
		"S\u00ec", 				"Yes",
		"No",					"No",
		"Attenzione",			"Attention",
		"Formato stampa TIFF ",   "TIFF export format ",
		"32 pagine in 4 A4",	"32 pages in 4 A4",
		"fascicolazione minima", "best fit",
		"ruota lato B",			"rotate B side",
		"doppia pagina copertina", "double cover page",
		"segni per la stampa", 	"print marks",
	};
	
	/**
	 * Column selector: 0 reads the Italian entries and 1 the English ones. No other value fits the
	 * two-column layout.
	 */
	static int m_curlanguage=0;
	static public int get()
	{
		return m_curlanguage;
	}
	/**
	 * Clears stp, then appends one menu entry per row until it reaches an empty or '*'-prefixed
	 * entry, and returns how many were added. With the table above that is 19 for either language.
	 */
	static public int readstrings(STP stp)
	{
		int i = 0;
		String sz;
		
		stp.ResetContent();
		
		for (i = 0;;i++)
		{
			sz = m_cmmenu[i * 2 + m_curlanguage];
			
			if (sz.isEmpty())
				break;
			else if (sz.charAt(0)=='*')
				break;
			stp.AddString(sz);
		}
		
		return stp.GetCount();
	}
	static public void set(int language)
	{
		m_curlanguage=language;
	}
	/**
	 * For example, id_close (15) with language 1 reads m_ctext[31], the English "Close".
	 */
	static public String text(int id)
	{
		return m_ctext[id*2+m_curlanguage];
	}
}
