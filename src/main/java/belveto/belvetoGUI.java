/*
 * Runs a paged book reader. It turns mouse and key events into navigation over a list of books
 * loaded from a resource pool, and it draws every page into an off-screen 15-bit image kept in the
 * shared BAG state. Each book's position, its bookmarks and highlights, and the display colours
 * are saved to and restored from a config file. OnCreate formats every book, builds the table of
 * absolute page offsets, restores the saved place and calls GoTo. Event handlers then render
 * through BAG and call OnUpdate, which only raises a flag; the host polls ShouldUpdate and calls
 * paint or update to draw m_screen. An absolute page number is agB.Items[book] plus the page
 * within that book; GoToAbs, the back stack and bookmarks all use it.
 */
package belveto;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class belvetoGUI
{
	public String m_bookname;
	/**
	 * Holds all page, layout, hot-area and search state; the BAG rendering methods and the
	 * handlers here read and change it.
	 */
	BAG bag;
	public RPool rpool;
	/**
	 * When true, OnCreate reads the config file and OnDestroy writes it.
	 */
	public boolean SaveProfile;
	/**
	 * Dirty flag: OnUpdate sets it and ShouldUpdate reads and clears it.
	 */
	boolean m_toupdate;

	/**
	 * Stays null when javax.speech is absent or ReadTextAloud cannot be built, so each speech call
	 * checks it first.
	 */
	ReadTextAloud m_speak = null;
	/**
	 * Screen pixels under the hovered hot area, one pixel wider on each side; RemoveHOT puts them
	 * back.
	 */
	BufferedImage m_backup;


	public belvetoGUI()
	{
		SaveProfile = true;
		bag = new BAG();	
		m_toupdate=false;
	}



	static String szAbout = "belveto reader JAVA\0by Luca Ferrante\0\0";



	/**
	 * Bit in the flags argument meaning the left button is held, tested while dragging and
	 * highlighting.
	 */
	final int MK_LBUTTON = 0x0001;
	/**
	 * Alignment bits in oROW.attr; FindChar uses them to shift a row's first character the way it
	 * was drawn.
	 */
	final int _LALIGNED_ = 0x00080000;
	final int _RALIGNED_ = 0x00100000;
	final int _CALIGNED_ = 0x00200000;
	final int _JALIGNED_ = 0x00400000;



	/**
	 * Ignores the cursor id and always returns true; callers pass 0 for arrow and 2 for hand.
	 */
	boolean SelectCursor(int cursor)
	{
		return true;
	}

	/**
	 * Maps the x offset inside the page-browser hot area onto the full absolute page range.
	 * Example: hot x=100, w=200, 400 pages in total; a click at x=150 gives 50*400/200 = 100, so
	 * GoToAbs(100). The multiplication comes before the division, so small offsets are not
	 * truncated to zero.
	 */
	void BrowsePage(int x, int y, int hw, boolean bCheckMouseMove)
	{
		// The last agB entry is the total page count of all books, appended at the end of
		// formatBooks.
		int			full = bag.agB.Items[bag.agB.cItems-1];
		int			nabspage = (x-((oHOT)bag.agH.get(hw)).x)*full/(((oHOT)bag.agH.get(hw)).w);

		if(GoToAbs(nabspage))
		{
			if(bCheckMouseMove)
			{
				// OnMouseMove returns true when it has already asked for a repaint, so OnUpdate is
				// called only when it has not.
				if(!OnMouseMove(x, y, 0)){
					OnUpdate();
				}

			}
		}
	}

	/**
	 * Looks for search inside the row bytes what[pos..pos+len), starting at offset stpos, and
	 * returns the match offset within the row or -1. The row is copied into a zero-terminated char
	 * buffer, and the scan stops at that zero. With ignorecase only the row is lowered, so the
	 * caller must lower search (Search does). With wholewords a match is rejected if an ASCII
	 * letter sits just before or just after it. Example: row "cat catalog", search "cat", from
	 * stpos 1: the match at 4 is followed by 'a' and rejected, so the result is -1.
	 */
	int CheckText(byte[] what, int pos, int len, int stpos, byte[] search, boolean ignorecase, boolean wholewords)
	{
		int lx = xutil.S_length(search);

		// Rejects the row at once when the rest of it is shorter than the pattern.
		if (len-stpos < lx) return -1;

		char[] w = new char[1024];
		xutil.M_copy(w, what, pos, len);
		w[len] = 0;
		if (ignorecase) {
			String.valueOf(w).toLowerCase().getChars(0, len, w, 0);
		}
		while (w[stpos]!=0) {
			boolean bGood = false;
			// Compares the first character before calling the full compare.
			if (w[stpos]==(char)search[0] && xutil.M_compare(w, stpos, search, 0, lx)==0) {
				bGood = true;
			}
			if (bGood) {
				if(!wholewords)return stpos;
				else
				if ((stpos==0 || (!xutil.isbetween(w[stpos-1],'a','z') && !xutil.isbetween(w[stpos-1],'A','Z')))
					&& !xutil.isbetween(w[stpos+lx],'a','z') && !xutil.isbetween(w[stpos+lx],'A','Z')) return stpos;
			}
			stpos++;
		}
		return -1;
	}


	/**
	 * Runs Search, then clears the hover highlight, the finder state and the edit box. On a hit it
	 * sets bit 0x80 in bFinder and redraws the find panel, centred for a width of 200, at the
	 * found row's y.
	 */
	boolean ExecuteSearch()
	{

		boolean						wh = Search(bag);
		RemoveHOT(bag);
		// bFinder is zeroed before 0x80 may be set; OnExecuteSearch acts only on the plain values
		// 1 and 2.
		bag.bFinder = 0;
		bag.edit.focus = false;
		bag.CORE_hidemedit();
		if(wh==false){
			bag.iFindLen = 0;
		}
		else {
			bag.bFinder |= 0x80;
		}
		// Rendering comes after Search, which may have moved m_npage or loaded another book, so
		// the hit page is the one shown.
		bag.renderPage(bag.text, bag.m_npage);

		if(wh==true) {
			bag.DrawFindText((bag.m_width-200)/2, bag.iFindY, true);
		}
		OnUpdate();
		return wh;
	}

	/**
	 * Hit test on one page. It returns the index in text.sz of the character under (x,y), or -1.
	 * With bHot it returns instead the index in agHC of the hot range that holds that character.
	 * line[0], when given, gets the row index or -1. Row tops are stored as positions in the whole
	 * book, so base shifts the page's first row to py. Example: first row top 1500, py 40, base
	 * 1460; a row with top 1520 is drawn at y 60.
	 */
	protected int FindChar(TEXT text, int py, int page, int x, int y, int[] line, boolean bHot)
	{
		if(text.sz == null || text.sz.length==0 || !xutil.isbetween(page, 0, text.agP.cItems-1)){
			if(line!= null) line[0] = -1;
			return -1;
		}

		oROW row;
		int				hm, h;
		int				pos;
		int base;
		
		base = 0;
		// End row: the first row of the next page, or every remaining row on the last page.
		hm = page < text.agP.cItems-1 ? text.agP.Items[page+1] : text.agR.size();
		h = text.agP.Items[page];
		// Page 0 starts at row 0 and keeps base 0, so its rows use their stored coordinates.
		if(h != 0) base = ((oROW)text.agR.get(h)).top-py;

		for(; h < hm; ++h){
			row = (oROW)text.agR.get(h);
			pos = row.start;
			byte[] sz = text.sz;

			if(xutil.isbetween(y, row.top-base, row.bottom-base) && xutil.isbetween(x, row.left, row.right)){
				int isz[] = new int[512];
				// rows starting with a 0x01 marker have no selectable characters
				if (sz[pos] == 1 && row.len != 0) {
					continue;
				}
				// extra is the row width minus rsx: centred rows move right by half of it,
				// right-aligned rows by all of it.
				int extra = row.right-row.left-row.rsx;
				int nsp = row.nsp;
				int left = row.left;
				if((row.attr&_CALIGNED_)!=0) left += extra/2;
				else
				if((row.attr&_RALIGNED_)!=0) left += extra;

				// Justified rows spread extra over the nsp gaps, and the remainder is passed
				// apart. Example: extra 30, nsp 4 gives 7 per gap and 2 over. A gap wider than
				// five spaces is dropped to 0.
				if((row.attr&_JALIGNED_)!=0 ) {
					int xx;
					if(nsp!=0) {
						xx = extra/nsp;
						if(xx>bag._SPACE_*5)xx=0;
					}
					else xx = 0;
					// textsize fills isz with character edges, so character i covers isz[i] to
					// isz[i+1]-1.
					bag.font.textsize(left, row.attr, sz, pos, row.len, xx, extra-xx*nsp, isz);

				}
				else {
					bag.font.textsize(left, row.attr, sz, pos, row.len, 0, 0, isz);
				}

				
				for (int i_c = 0; i_c < row.len; i_c++)
				{
					if(xutil.isbetween(x, isz[i_c], isz[i_c+1]-1)) {
						if(line != null) line[0] = h;
						if(bHot){
							// Scanned from the end, so a later agHC entry wins where ranges
							// overlap.
							for(int xk = text.agHC.size(); --xk >= 0;){
								oHOTC	hc = (oHOTC)text.agHC.get(xk);
								if(xutil.isbetween(row.start+i_c, hc.start, hc.end)) return xk;
							}
							// In hot mode, a character outside every hot range yields -1 rather
							// than its own index.
							return -1;
						}
						return row.start+i_c;
					}
				}
			}
		}
		if(line != null) line[0] = -1;
		return -1;
	}

	/**
	 * Returns the first hot area at or after start whose box, edges included, holds the point.
	 * Callers pass m_bh while an overlay is open and 0 otherwise.
	 */
	protected int FindHot(BAG bag, int x, int y, int start)
	{
		oHOT	hot;
		int						i;
		int						hm = bag.agH.size();


		for(i = start; i < hm; ++i){
			hot = (oHOT)bag.agH.get(i);
			if(xutil.isbetween(x, hot.x, hot.x+hot.w) && xutil.isbetween(y, hot.y, hot.y+hot.h)) return i;
		}
		return -1;
	}

	/**
	 * agS.Items holds the first page of each section; returns the index of the section holding
	 * npage, or -1 when there are fewer than two entries. Example: [0,5,12] with page 7 gives 1,
	 * and page 20 gives 2.
	 */
	int FindSection(TEXT text, int npage)
	{
		int				i;

		if(text.agS.cItems > 1){
			for(i=1; i < text.agS.cItems; ++i) {
				if(npage<text.agS.Items[i]){ 
					return i-1;
				}
			}
			return i - 1;
		}
		return -1;
	}


	/**
	 * Pops the stack only while it holds more than one entry, so one entry always stays. bNoStack
	 * stops GoTo from pushing the page being left.
	 */
	boolean GoBack()
	{
		int			nabs;

		if(bag.stack.cItems > 1) {
			nabs = bag.stack.Items[--bag.stack.cItems];
			bag.bNoStack = true;
			return GoToAbs(nabs);
		}
		return false;
	}

	/**
	 * Loads nbook and shows npage. A negative npage means the first page of section -npage. On
	 * success the page being left is pushed onto the back stack unless bNoStack is set, and
	 * bNoStack is then cleared. If renderBook returns 0, nothing is pushed or rendered.
	 */
	public boolean GoTo(int nbook, int npage)
	{



		int abs = -1;


		// The absolute page is read before renderBook changes m_nchapt; with no book loaded it is
		// 0.
		if(bag.m_nchapt == -1) abs = 0;
		else
			abs = bag.agB.Items[bag.m_nchapt]+bag.m_npage;



		if(renderBook(bag, nbook)!=0){

			if(bag.bNoStack == false) 
				bag.stack.add(abs);
			bag.bNoStack = false;

			if(npage < 0)
				bag.renderPage(bag.text, bag.text.agS.Items[-npage]);
			else
				bag.renderPage(bag.text, npage);


			return true;
		}

		return false;
	}

	/**
	 * Finds the first agB entry greater than the target; the book before it holds the page.
	 * Example: agB [0,10,25,40] and target 12 give GoTo(1,2). A target of 40 or more returns
	 * false. Negative targets call GoTo(-1,0) and report true.
	 */
	boolean GoToAbs(int nabspage)
	{
		int i;

		if(nabspage < 0)
		{
			GoTo(-1, 0);
			return true;
		}

		for(i=0; i<bag.agB.cItems; i++)
		{
			if(bag.agB.Items[i]>nabspage)
				return GoTo(i-1, nabspage-bag.agB.Items[i-1]);
		}
		return false;
	}

	public boolean IsEditing() {
		return bag.edit.shown;
	}

	/**
	 * Typed characters go to the edit box only while it is shown.
	 */
	void KeyChar(char ch)
	{
		if(bag.edit.shown) UpdateEdit(ch, 0);
	}

	public void OnBack()
	{
		if(GoBack())
			OnUpdate();
	}

	/**
	 * Codes 0 to 3 are previous page, next page, previous section and next section; any other
	 * value does nothing.
	 */
	public void OnChangePage(int wh)
	{

		switch(wh)
		{
		case 0 :
			OnPreviousPage();
			break;
		case 1 :
			OnNextPage();
			break;
		case 2 :
			 OnPreviousSection();
			 break;
		case 3 :
			 OnNextSection();
			 break;
		}
		return;
	}


	boolean OnCover()
	{
		if(GoTo(0, 0))
		{
			OnUpdate();
			return true;
		}
		return false;
	}


	/**
	 * Startup, in order: speech, title, background images, screen buffer, array sizes, formatting
	 * of all books, then the saved or default position. formatBooks must run before GoTo because
	 * it fills agB and the book list.
	 */
	public void OnCreate(int sx, int sy)
	{
		int nbook = 0, npage = 0;
		boolean res;
		String collana = rpool.SCRIPT_getstring("COLLANA");
		boolean got_voice = true;
		// Looks up the speech API class by name; if it is missing, speech is switched off.
		try {
			Class.forName("javax.speech.Central");
		}
		catch (Exception e) {
			got_voice = false;
		}
		if (got_voice) {
			try {
				m_speak = new ReadTextAloud();
			}
			catch ( Exception e) {
				m_speak = null;
				System.out.println("JSpeech are not installed in the right way");
			}
		}
		else {
			System.out.println("JSpeech are not installed");
		}
		if (m_speak != null) {
			// For the collection "International Classics" speech uses init(1); otherwise init(0)
			// is tried and init(1) is the fallback.
			if (collana.compareTo("International Classics") == 0) {
				m_speak.init(1);
			}
			else {
				if (!m_speak.init(0)) {
					m_speak.init(1);
				}
			}
		}


		m_bookname = rpool.SCRIPT_getstring("TITLE");

		if (m_speak != null) {
			m_speak.speak(m_bookname, 0);
		}
		// The paper images come from the resource pool; if decoding fails the field keeps its old
		// value.
		byte[] tmp = rpool.pop("paper.jpg");
		try {
			if (tmp != null) 
				bag.m_pattern = ImageIO.read(new ByteArrayInputStream(tmp));
			else
				bag.m_pattern = null;
		} catch (IOException e) {
		}
		tmp = rpool.pop("paperbw.jpg");
		try {
			if (tmp != null) 
				bag.m_patternBW = ImageIO.read(new ByteArrayInputStream(tmp));
			else
				bag.m_patternBW = null;
		} catch (IOException e) {
		}
		// m_patternBG is a copy of the black-and-white paper image, same size, with a blue fill
		// laid over it.
		if (bag.m_patternBW != null)
			bag.m_patternBG = new BufferedImage(bag.m_patternBW.getWidth(), bag.m_patternBW.getHeight(), bag.m_patternBW.getType());
		else 
			bag.m_patternBG = null;
		EIMG.copy(bag.m_patternBG, 0, 0, bag.m_patternBW, 0, 0, -1, -1, 255);
		EIMG.fillbox(bag.m_patternBG, 0, 0, -1, -1, EIMG._RGB16(0, 0, 255), 16);

		bag.pPAPER = EIMG._RGB16(255, 255, 240);
		bag.pHILIGHT = (EIMG._RGB16(255, 255, 0));
		bag.m_width = sx;
		bag.m_height = sy;
		bag.bShowHilight = true;
		bag.bShowNote = true;
		// -1 means no highlight or note is in progress.
		bag.iNoteModify = bag.iNoteCh =
		bag.iHilightEnd = bag.iHilight = -1;
		// Every page is drawn into this 15-bit RGB buffer, and paint and update blit it.
		bag.m_screen = new BufferedImage(sx, sy, BufferedImage.TYPE_USHORT_555_RGB);
		bag.stack.set(32);
		bag.bNoStack = false;
		bag.agB.set(32);
		bag.bDragging = false;
		bag.agBookmark.set(32);
		bag.text.init();
		// With m_nchapt at -1, the first renderBook call always loads.
		bag.m_nchapt = -1;
		bag.bFormatting = true;
		bag.renderPage(bag.text, 0);
		formatBooks();
		bag.bFormatting = false;
		// formatBooks leaves the last book loaded. Resetting to -1 forces GoTo to reload and makes
		// it push absolute page 0.
		bag.m_npage = bag.m_nchapt = -1;
		if (SaveProfile) 
			res = ReadBookmark();
		else 
			res = false;

		if( res == false )
			GoTo( 0, 0);
		else
		{
			nbook = bag.m_nchapt;
			npage = bag.m_npage;

			// ReadBookmark left the saved place in m_nchapt and m_npage. The values are copied out
			// and reset so that renderBook does not skip the load.
			bag.m_npage = bag.m_nchapt = -1;
			GoTo(nbook, npage);
		}

	}

	/**
	 * Stops speech and saves the profile before shutdown; always returns true.
	 */
	boolean OnDestroy()
	{
		if (m_speak != null) {
			m_speak.reset();
		}
		if (SaveProfile) {
			WriteBookmark();
		}
		return true;
	}

	/**
	 * Only works while a book is loaded.
	 */
	boolean OnEnd()
	{
		if(bag.m_nchapt != -1)
			if(bag.renderPage(bag.text, bag.text.agP.cItems-1)){
				OnUpdate();
				return true;
			}
		return false;
	}

	/**
	 * Acts only on bFinder 1 (run the search) or 2 (close the panel); any other value, including
	 * one with 0x80 set, returns false.
	 */
	boolean OnExecuteSearch()
	{
		switch(bag.bFinder){
			case 1 : return ExecuteSearch();
			case 2 : RemoveHOT(bag);
			bag.renderPage(bag.text, bag.m_npage);
			OnUpdate();
			return true;
		}
		return false;
	}

	/**
	 * Clearing the find position makes the next Search start at the top of the current page.
	 */
	boolean OnFind()
	{
		bag.iFindPage = -1;
		bag.iFindLine = -1;
		bag.iFindChar = -1;
		RemoveHOT(bag);
		bag.renderPage(bag.text, bag.m_npage);
		bag.DrawFindText((bag.m_width-200)/2, 100, true);
		OnUpdate();
		return true;
	}

	boolean OnGuide()
	{
		if(GoTo(bag.m_nguide, 0)){
			OnUpdate();
			return true;
		}
		return false;
	}

	boolean OnHome()
	{
		if(bag.m_nchapt != -1)
			if(bag.renderPage(bag.text, 0)){
				OnUpdate();
				return true;
			}
		return false;
	}

	/**
	 * Click dispatch. A hot area at index m_bh or above picks the action: action 1 covers page
	 * controls, bookmarks, highlights, search options and colours; action 2 covers toolbar and
	 * menu items; action 3 jumps to a target. With no hot area hit, a click inside the open
	 * overlay panel starts a drag and a click outside closes it. With no overlay, a click on a hot
	 * character triggers it and a click on plain text starts a highlight.
	 */
	public boolean OnLButtonDown(int x, int y, int flags)
	{
		int hw = FindHot(bag, x, y, bag.m_bh);
		bag.iHilight = -1;
		int			wh;


		if(hw != -1){
			int data = ((oHOT)bag.agH.get(hw)).data;
			switch(((oHOT)bag.agH.get(hw)).action){
			case 1: {
					switch(data)	{
						case 1:
							OnPreviousPage();
							OnMouseMove(x, y, flags);
							return true;

						case 2:
							OnNextPage();
							OnMouseMove(x, y, flags);
							return true;

						case 3:
							RemoveHOT(bag);
							bag.DrawGuideBrowser(((oHOT)bag.agH.get(hw)).x);
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							return true;

						case 4:
							RemoveHOT(bag);
							bag.bPageBrowserOn = 1;
							bag.DrawPageBrowser();
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							return true;

						case 5:
							 if(OnPreviousSection() && !OnMouseMove(x, y, flags)) OnUpdate();
							 return true;

						case 6:
							 if(OnNextSection() && !OnMouseMove(x, y, flags)) OnUpdate();
							 return true;

						case 10:
							BrowsePage(x, y, hw, true);
							break;

						case 20: case 21:
							// Bookmarks are stored as absolute page minus one; case 22/23 adds the
							// one back before GoToAbs.
							wh = bag.agB.Items[bag.m_nchapt]+bag.m_npage-1;
							if(data==20) bag.AddBookmark(wh);
							else bag.DelBookmark(wh);
							bag.renderPage(bag.text, bag.m_npage);
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							break;

						case 22: case 23:
							wh = bag.agB.Items[bag.m_nchapt]+bag.m_npage-1;
							int j = 0;
							if(data==22) j = bag.GetPreviousBookmark(wh);
							else j = bag.GetNextBookmark(wh);
							if(GoToAbs(bag.agBookmark.Items[j]+1))
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
							break;

						case 24: case 25:
							wh = 0;
							int npag = -1;
							int w = 0;
							if(data==24) w = bag.GetPreviousHilight(bag.text);
							else w = bag.GetNextHilight(bag.text);
							// Loads the highlight's book, then looks for the page whose rows cover
							// iStart. If none is found npag stays -1 and is passed to renderPage
							// as it is. The last page is never tested.
							renderBook(bag, ((oHIL)bag.agHIL.get(w)).iBook);
							int start = ((oHIL)bag.agHIL.get(w)).iStart;
							int i;
							for(i = 0; i < bag.text.agP.cItems-1; ++i){
								oROW row = (oROW)bag.text.agR.get(bag.text.agP.Items[i]);
								oROW row1 = (oROW)bag.text.agR.get(bag.text.agP.Items[i+1]-1);
								if(xutil.isbetween(start,row.start,row1.start+row1.len-1))	{
									npag = i;
									break;
								}
							}
							bag.renderPage(bag.text, npag);
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							break;

						case 28:
							OnExecuteSearch();
							break;

						case 30:
							ExecuteSearch();
							break;

						case 31: case 32:
							if(data==31) bag.bIgnoreCase = !bag.bIgnoreCase;
							else bag.bWholeWords = !bag.bWholeWords;
							RemoveHOT(bag);
							bag.DrawFindText(bag.m_bx, bag.m_by, false);
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							break;

						case 50: case 51: case 52: case 53: case 54: case 55:
							// Data 50 to 55 index custom paper colours 0 to 5; 150 to 155 below do
							// the same for highlight colours.
							bag.pPAPER = bag.pCUSTOMPAPER[data-50];
							bag.renderPage(bag.text, bag.m_npage);
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							break;

						case 56: case 57: case 58:
								bag.renderPage(bag.text, bag.m_npage);
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								if(data==57){
									switch(bag.dlg_yes){
										case 152:
											RemoveHOT(bag);
											bag.renderPage(bag.text, bag.m_npage);
											OnUpdate();
											if(!OnMouseMove(x, y, flags) ) OnUpdate();
											break;
									}
								}
								break;

						case 150: case 151: case 152: case 153: case 154: case 155:
							bag.pHILIGHT		= bag.pCUSTOMHILIGHT[data-150];
							bag.pHILIGHTKIND		= bag.pCUSTOMHILIGHTKIND[data-150];
							bag.renderPage(bag.text, bag.m_npage);
							if(!OnMouseMove(x, y, flags) ) OnUpdate();
							break;
					}
					break;
				}
			case 2: {
						switch(data){
							case 0:
								if(GoBack()) {
									OnUpdate();
									return true;
								}
								break;

							case 1:
								if(OnCover()) return true;
								break;

							case 2:
								if(OnSummary()) return true;
								break;

							case 3:
								if(GoTo(bag.m_nauthor, 0)) {
									OnUpdate();
									return true;
								}
								break;

							case 4:
								if(OnGuide()) return true;
								break;

							case 5:
								OnFind();
								break;

							case 6: case 7: case 8:
								RemoveHOT(bag);
								bag.renderPage(bag.text, bag.m_npage);

								switch(data){
									case 6:
										bag.bPageBrowserOn = 2;
										bag.DrawBookmarkBrowser(x, y);
										break;
									case 7:
										bag.bPageBrowserOn = 3;
										bag.DrawHilightsBrowser(x, y);
										break;
									case 8:
										bag.bPageBrowserOn = 4;
										bag.DrawNotesBrowser(x, y);
										break;
								}
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								break;

							case 9:
								int []bActive = new int[4];
								STP stp = new STP();
						
								RemoveHOT(bag);

								stp.AddString(LANG.text(LANG.id_exportepb));
								stp.AddString(LANG.text(LANG.id_exportrtf));
								stp.AddString(LANG.text(LANG.id_exportbmp));
								stp.AddString(LANG.text(LANG.id_exportbmpp));

								bActive[0] = bActive[1] =
								bActive[2] = bActive[3] = 1;

								// The menu opens beside the panel. When the panel is right of
								// centre, its x is passed negated.
								if(bag.m_bx>bag.m_sx/2)
									bag.doMenu(-bag.m_bx , y, 150, stp, bActive, null);
								else
									bag.doMenu(bag.m_bx+bag.m_bsx+1, y, 150, stp, bActive, null);
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								break;

							case 10:
								int []BiActive = new int[5];
								STP Istp = new STP();
						
								RemoveHOT(bag);

								Istp.AddString(LANG.text(LANG.id_background));
								Istp.AddString(LANG.text(LANG.id_hilights));
								Istp.AddString(LANG.text(LANG.id_font));
								Istp.AddString(LANG.text(LANG.id_tiffoption));
								Istp.AddString(LANG.text(LANG.id_language));
								BiActive[3] = BiActive[2] =
								BiActive[1] = BiActive[0] = 1;
								// Entry 3 is turned off after being set, and entry 4 gets the
								// value 3.
								BiActive[3] = 0;
								BiActive[4] = 3;

								if(bag.m_bx>bag.m_sx/2)
									bag.doMenu(-bag.m_bx ,y, 100, Istp, BiActive, null);
								else
									bag.doMenu(bag.m_bx+bag.m_bsx+1, y, 100, Istp, BiActive, null);

								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								break;

							case 11:
								RemoveHOT(bag);
								bag.renderPage(bag.text, bag.m_npage);
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								ReadAloud();

								break;

							case 12:
								RemoveHOT(bag);
								bag.renderPage(bag.text, bag.m_npage);
								bag.drawDialog(szAbout.getBytes(), LANG.id_about, bag.DL_CLOSE);
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								break;

							case 13: return true;

							case 250:
							case 150: case 151: case 153:
								return true;

							case 100: case 101: case 102:
								RemoveHOT(bag);
								bag.renderPage(bag.text, bag.m_npage);
								switch(data){
									case 100:
										bag.DrawSettings(x, y);
										break;

									case 101:
										bag.DrawHSettings(x, y);
										break;

									case 102:
										bag.DrawCSettings(x, y);
										break;
								}
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								return true;
			
							case 103: return true;

							case 104:
								int[] bLActive = new int[2];
								STP Lstp = new STP();
						
								RemoveHOT(bag);
								Lstp.AddString(LANG.text(LANG.id_italian));
								Lstp.AddString(LANG.text(LANG.id_english));

								bLActive[1] = bLActive[0] = 1;
								// Bit 4 marks the active language; LANG.get() of 0 selects the
								// first entry.
								if(LANG.get() == 0) bLActive[0] |= 4;
								else bLActive[1] |= 4;

								if(bag.m_bx>bag.m_sx/2)
									bag.doMenu(-bag.m_bx ,y, 200, Lstp, bLActive, null);
								else
									bag.doMenu(bag.m_bx+bag.m_bsx+1, y, 200, Lstp, bLActive, null);
								if(!OnMouseMove(x, y, flags)) OnUpdate();
								return true;

							case 200: case 201:
								RemoveHOT(bag);
								bag.renderPage(bag.text, bag.m_npage);
								LANG.set(data-200);
								if(!OnMouseMove(x, y, flags) ) OnUpdate();
								break;

							}
						break;
					}
			case 3: {
						String ssz;
						int where = 0;
						int pag = 0;

						// The target text is a book name with an optional "#page" suffix. The page
						// is parsed after '#', and the name is taken up to one character before
						// it.
						ssz = bag.stpD.GetText(data);
						int pos = ssz.indexOf("#");
						if(pos!=-1){
							pag = Integer.parseInt(ssz.substring(pos+1));
							ssz = ssz.substring(0, pos-1);
						}

						where = bag.bookname.FindString(ssz);
						if(GoTo(where, pag)){
							OnUpdate();
							return true;
						}
						break;
					}
			}
		}
		else
		if(bag.m_bh != 0){
			// A press inside the panel starts a drag and stores the pointer's offset from the
			// panel's corner.
			if(xutil.isbetween(x, bag.m_bx, bag.m_bx+bag.m_bsx) && xutil.isbetween(y, bag.m_by, bag.m_by+bag.m_bsy)){
				bag.bDragging = true;
				bag.m_dragx = x-bag.m_bx;
				bag.m_dragy = y-bag.m_by;
			}
			else{
				bag.bPageBrowserOn = 0;
				if(bag.bFinder != 0){
					bag.bFinder = 0;
					bag.iFindLen = 0;
				}
				bag.renderPage(bag.text, bag.m_npage);
				OnMouseMove(x, y, flags);
				OnUpdate();
			}
		}
		else{
				int key;

				// The hot character's action letter is matched case-insensitively. 'r', 'm' and
				// 'h' pass the linked text to Runtime.exec and ignore IOException; 'j' jumps the
				// same way as action 3.
				if((wh = FindChar(bag.text, bag.m_py, bag.m_npage, x, y, null, true)) != -1) {
					key = Character.toLowerCase((char)(((oHOTC)bag.text.agHC.get(wh)).action));
					oHOTC hc = (oHOTC)bag.text.agHC.get(wh);
					switch(key){
						case 'r':
							{
								String sz = bag.stpD.GetText(hc.data);
								try {
									Runtime.getRuntime().exec(sz);

								} catch (IOException ex) {
								}
							}
							return true;

						case 'm':
							{
								String sz = bag.stpD.GetText(hc.data);
								try {
									Runtime.getRuntime().exec(sz);
								} catch (IOException ex) {
								}
							}
							return true;

						case 'j':
						{
							String ssz;
							int where = 0;
							int pag = 0;

							ssz = bag.stpD.GetText(hc.data);
							int pos = ssz.indexOf("#");
							if(pos!=-1){
								pag = Integer.parseInt(ssz.substring(pos+1));
								ssz = ssz.substring(0, pos-1);
							}

							where = bag.bookname.FindString(ssz);
							if(GoTo(where, pag)){
								OnUpdate();
								return true;
							}
							break;
						}
						case 'h':
							{
								String sz = bag.stpD.GetText(hc.data);
								try {
									Runtime.getRuntime().exec(sz);
								} catch (IOException ex) {
								}
							}
							return true;

					}
				}
				else {
					// A press on plain text begins a highlight at that character; in edit mode it
					// also moves the cursor there.
					if ((wh = FindChar(bag.text, bag.m_py, bag.m_npage, x, y, null, false)) != -1) {
						bag.iHilight = wh;
						if (bag.bEditMode) {
							bag.iCursor = wh;
							bag.renderPage(bag.text, bag.m_npage);
							OnUpdate();
						}
					}

			}
		}
		return false;
	}

	/**
	 * Ends any drag, then finishes a highlight. A click with no drag deletes the highlight in the
	 * current book that covers the clicked character. A drag merges the new range with the first
	 * existing one it touches, scanning from the end. Example: existing [10,20] and new [15,30]
	 * give [10,30]. A range touching none is inserted instead.
	 */
	public boolean OnLButtonUp(int x, int y, int flags)
	{
		bag.bDragging = false;
		if(bag.iHilight != -1){
		
			if(bag.iHilightEnd == -1){
				oHIL h;
				for(int ii = bag.agHIL.size(); --ii >= 0;){
					h = (oHIL)bag.agHIL.get(ii);
					if(h.iBook == bag.m_nchapt && xutil.isbetween(bag.iHilight, h.iStart, h.iEnd)){
						bag.agHIL.delete(ii);
						break;
					}
				}
			}
			else{
				oHIL hl = new oHIL();
				hl.iBook = bag.m_nchapt;
				hl.iStart = xutil.min(bag.iHilight, bag.iHilightEnd);
				hl.iEnd = xutil.max(bag.iHilight, bag.iHilightEnd);
				// Ranges of zero length are ignored.
				if(hl.iStart != hl.iEnd){
					boolean done = false;

					for(int ii = bag.agHIL.size(); --ii >= 0;){
						oHIL h = (oHIL)bag.agHIL.get(ii);
						if(h.iBook != hl.iBook)
							continue;
						if(h.iStart<=hl.iStart && h.iEnd>=hl.iEnd){
							done = true;
							break;
						}
						else
						if(h.iStart>=hl.iStart && h.iEnd<=hl.iEnd){
							h.iStart = hl.iStart;
							h.iEnd = hl.iEnd;
							done = true;
							break;
						}
						else
						if(h.iStart>=hl.iStart && h.iStart<=hl.iEnd && h.iEnd>=hl.iEnd){
							h.iStart = hl.iStart;
							done = true;
							break;
						}
						else
						if(h.iStart<=hl.iStart && h.iEnd>=hl.iStart && h.iEnd<=hl.iEnd){
							h.iEnd = hl.iEnd;
							done = true;
							break;
						}
					}

					if(!done){
						bag.agHIL.add(hl);
						// keep the highlights sorted by book and start
						int ii = 0;
						while(ii < bag.agHIL.size()-1){
							oHIL here = (oHIL)bag.agHIL.get(ii);
							oHIL next = (oHIL)bag.agHIL.get(ii+1);
							if(here.iBook > next.iBook || (here.iBook == next.iBook && here.iStart > next.iStart)){
								// The list was sorted before the add, so only the new last entry
								// moves; stepping back one each time bubbles it down to its place.
								oHIL t1 = new oHIL(here);
								oHIL t2 = new oHIL(next);
								bag.agHIL.set(ii, t2);
								bag.agHIL.set(ii+1, t1);
								if(ii != 0) ii--;
							}
							else
								++ii;
						}
						// drop highlights contained in the previous one
						ii = 0;
						while(ii < bag.agHIL.size()-1){
							oHIL here = (oHIL)bag.agHIL.get(ii);
							oHIL next = (oHIL)bag.agHIL.get(ii+1);
							// The index does not advance after a delete, so a chain of contained
							// ranges is removed.
							if(here.iBook == next.iBook && here.iStart <= next.iStart && here.iEnd >= next.iEnd){
								bag.agHIL.delete(ii+1);
							}
							else
								ii++;
						} 
					}
				}
			}
			bag.iHilightEnd = bag.iHilight = -1;
			bag.renderPage(bag.text, bag.m_npage);

			OnUpdate();
		}

		return true;
	}

	public boolean OnMouseMove(int x, int y, int flags)
	{
		int hw;

		// While dragging with the button held, the panel is clamped inside the screen and redrawn
		// only if it moved. A release seen here ends the drag.
		if(bag.bDragging){
			if((flags&MK_LBUTTON)!=0){
				int bx = xutil.max(0, x - bag.m_dragx);
				int by = xutil.max(0, y - bag.m_dragy);
				if((bx+bag.m_bsx)>bag.m_width) bx = bag.m_width-bag.m_bsx;
				if((by+bag.m_bsy)>bag.m_height) by = bag.m_height-bag.m_bsy;
				if(bag.m_bx != bx || bag.m_by != by){
					bag.m_bx = bx;
					bag.m_by = by;
					if(bag.bFinder != 0){
						bag.bFinder |= 0x80;
					}
					bag.renderPage(bag.text, bag.m_npage);
					OnUpdate();
					return true;
				}
			}
			else bag.bDragging = false;
		}





		hw = FindChar(bag.text, bag.m_py, bag.m_npage, x, y, null, false);

		// While the button is held during a highlight, the end follows the character under the
		// pointer, or -1 between characters.
		if(bag.iHilight != -1 && (flags&MK_LBUTTON)!=0){
			bag.iHilightEnd = hw;
			bag.renderPage(bag.text, bag.m_npage);
			OnUpdate();
			return true;
		}
		bag.iHilight = -1;

		// With an overlay open, only hot areas from m_bh on light up. The background is saved
		// first so RemoveHOT can restore it, then a yellow fill and a 3D frame are drawn.
		if(bag.m_bh != 0){
			boolean toupdate = false;
			hw = FindHot(bag, x, y, bag.m_bh);

			if(hw != -1){
				SelectCursor(2);// hand cursor
				if(bag.activehot != hw){
					oHOT hot = (oHOT)bag.agH.get(hw);
					RemoveHOT(bag);
					bag.activehot = hw;
					m_backup = EIMG.backup(bag.m_screen, hot.x-1, hot.y-1, hot.w+2, hot.h+2);
					EIMG.fillbox(bag.m_screen, hot.x, hot.y, hot.w, hot.h, EIMG._RGB16(255, 255, 0), 32);
					EIMG.Draw3D(bag.m_screen, hot.x, hot.y, hot.w, hot.h);
					toupdate = true;
				}
			}
			else{
				toupdate = RemoveHOT(bag);
				SelectCursor(0);// arrow cursor
			}
			if(toupdate) OnUpdate();
			return toupdate;
		}

		if(bag.m_bh != 0 && bag.bPageBrowserOn == 0){
			SelectCursor(0);// arrow cursor
			return false;
		}

		boolean toupdate = false;

		// With no overlay, every hot area is considered; hot characters change the cursor but are
		// not lit.
		hw = FindHot(bag, x, y, 0);

		if(hw != -1){
			SelectCursor(2);// hand cursor
			if(bag.activehot != hw){
				oHOT hot = (oHOT)bag.agH.get(hw);
				RemoveHOT(bag);
				bag.activehot = hw;
				m_backup = EIMG.backup(bag.m_screen, hot.x-1, hot.y-1, hot.w+2, hot.h+2);
				EIMG.fillbox(bag.m_screen, hot.x, hot.y, hot.w, hot.h, EIMG._RGB16(255, 255, 0), 32);
				EIMG.Draw3D(bag.m_screen, hot.x, hot.y, hot.w, hot.h);
				toupdate = true;
			}
		}
		else{
			int wh = FindChar(bag.text, bag.m_py, bag.m_npage, x, y, null, true);
			toupdate = RemoveHOT(bag);
			if(wh != -1){
				SelectCursor(2);// hand cursor
			}
			else{
				SelectCursor(0);// arrow cursor
			}
		}
		if(toupdate) OnUpdate();
		return toupdate;
	}

	/**
	 * Goes to the next page, or to page 0 of the next book. Past the last book renderBook returns
	 * 0 and nothing changes. Always returns true.
	 */
	boolean OnNextPage()
	{
		if(bag.m_nchapt != -1 && bag.m_npage < bag.text.agP.cItems-1){
			bag.renderPage(bag.text, bag.m_npage+1);
			OnUpdate();
		}
		else
			if(renderBook(bag, bag.m_nchapt+1)!=0){
				bag.renderPage(bag.text, 0);
				OnUpdate();
		}
		return true;
	}

	/**
	 * Section jumps go through GoTo, so unlike page turns they push onto the back stack.
	 */
	boolean OnNextSection()
	{
		int wh = FindSection(bag.text, bag.m_npage);

		if(wh != -1 && wh < bag.text.agS.cItems-1){
			if(GoTo(bag.m_nchapt, bag.text.agS.Items[wh+1])){
				OnUpdate();
				return true;
			}
			return false;
		}
		else
		if(renderBook(bag, bag.m_nchapt+1)!=0){
			bag.renderPage(bag.text, 0);
			OnUpdate();
			return true;
		}
		return false;
	}

	boolean OnPreviousPage()
	{
		if(bag.m_npage != 0 ){
			bag.renderPage(bag.text, bag.m_npage-1);
			OnUpdate();
		}
		else
			if(renderBook(bag, bag.m_nchapt-1)!=0){
				// In the previous book the page index passed is -1.
				bag.renderPage(bag.text, -1);
				OnUpdate();
			}
		return true;
	}

	/**
	 * At the first section, the previous book opens at its last section, or at page 0 if it has a
	 * single section.
	 */
	boolean OnPreviousSection()
	{
		int wh = FindSection(bag.text, bag.m_npage);

		if(wh != -1 && wh > 0){
			if(GoTo(bag.m_nchapt, bag.text.agS.Items[wh-1])){
				OnUpdate();
				return true;
			}
			return false;
		}
		else
		if(renderBook(bag, bag.m_nchapt-1) != 0){
			if(bag.text.agS.cItems > 1)
				bag.renderPage(bag.text, bag.text.agS.Items[bag.text.agS.cItems-1]);
			else
				bag.renderPage(bag.text, 0);
			OnUpdate();
			return true;
		}
		return false;
	}

	boolean OnSummary()
	{
		if(GoTo(bag.m_nsummary, 0)) {
			OnUpdate();
			return true;
		}
		return false;
	}

	/**
	 * Only raises the dirty flag; the host repaints after ShouldUpdate reports it. Always returns
	 * false.
	 */
	public boolean OnUpdate()
	{
		m_toupdate = true;
		return false;
	}

	int ReZoom(int x)
	{
		return x;
	}


	/**
	 * Speaks the current page if it has text, then turns the page; without speech it does nothing.
	 */
	boolean ReadAloud()
	{
		if (m_speak != null) {
			String out = bag.getText(bag.text, bag.m_npage);

			if (out.compareTo("") != 0) {
				m_speak.speak(out, 0);
			}
			OnNextPage();
		}
		return true;
	}

	/**
	 * Reads the config file as a series of records, each a name string. The current book's record
	 * gives chapter, page, the bookmark count and values, the highlight count and book/start/end
	 * triples, and three more ints that are read and dropped. The "Settings" record gives paper,
	 * highlight and highlight kind, then 13 ignored ints. Any other book's record is skipped field
	 * by field. The loop ends when readstring returns null; an IOException mid-record leaves what
	 * was already read.
	 */
	boolean ReadBookmark()
	{
		byte[] oz;
		int			i, hm, wh;
		boolean bFound = false;

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream("belveto_java.cfg")))) {
			if (in != null) {
				String settings = "Settings";
				oz = readstring(in);
				while (oz != null) {
					if (xutil.S_compare(m_bookname.getBytes(), oz) == 0) {
						bag.m_nchapt = readint(in);
						bag.m_npage = readint(in);

						bFound = true;

						hm = readint(in);
						for(i = 0; i < hm; ++i)	{
							wh = readint(in);
							// Saved bookmarks are appended to agBookmark and do not replace it.
							bag.agBookmark.add(wh);
						}

						hm = readint(in);
						for(i = 0; i < hm; ++i){
							oHIL h = new oHIL();
							h.iBook = readint(in);
							h.iStart = readint(in);
							h.iEnd = readint(in);
							bag.agHIL.add(h);
						}

						hm = readint(in);

						hm = readint(in);

						hm = readint(in);
					}
					else
						if (xutil.S_compare(oz, settings.getBytes()) == 0) {
							bag.pPAPER = readint(in);
							bag.pHILIGHT = readint(in);
							bag.pHILIGHTKIND = readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
							readint(in);
						}
						else{
							// another book: skip its record
							readint(in);
							readint(in);

							hm = readint(in);
							for(i = 0; i < hm; ++i){
								wh = readint(in);
							}

							hm = readint(in);
							for(i = 0; i < hm; ++i){
								wh = readint(in);
								wh = readint(in);
								wh = readint(in);
							}

							hm = readint(in);

							hm = readint(in);

							hm = readint(in);
						}
					oz = readstring(in);
				}

				return bFound;
			}

        } catch (IOException exl) {
        }
        return bFound;
	}

	/**
	 * Restores the pixels saved under the hovered hot area and clears the hover. Returns true when
	 * something was restored, which callers use to decide on a repaint.
	 */
	boolean RemoveHOT(BAG bag)
	{
		if(bag.activehot != -1 && m_backup != null){
			oHOT hot = (oHOT)bag.agH.get(bag.activehot);
			EIMG.copy(bag.m_screen, hot.x-1, hot.y-1, m_backup, 0, 0, hot.w+2, hot.h+2, 255);

			bag.activehot = -1;
			m_backup = null;
			return true;
		}
		return false;
	}

	/**
	 * Searches forward from the current page, or from the last hit, through the rest of the books.
	 * The edit text is copied into a 256-byte buffer, and an empty text returns false. In the row
	 * of the previous hit, matches at or before iFindChar are skipped so a repeated search moves
	 * on. On a hit it sets the page and the find fields and returns true. If a book has no match
	 * the next book is loaded at page 0. If no book matches, the starting book and page come back
	 * and false is returned.
	 */
	boolean Search(BAG bag)
	{
		TEXT		text = bag.text;
		int nbx = bag.m_nchapt;
		int npx = bag.m_npage;
		byte[] m = new byte[256];
		xutil.S_copy(m, bag.edit.area);

		if(m[0]==0) return false;

		for(int nb = bag.m_nchapt; nb < bag.bookname.GetCount(); ++nb) {
			oROW row;
			int				start = 0, i, j, ii, wh = 0;

			start = text.agP.Items[bag.m_npage];
			if(bag.iFindLine != -1){
				start  = bag.iFindLine;
			}

			if(bag.bIgnoreCase){
				String tt = "";
				for (ii=0; ii<m.length; ii++)
					tt+=(char)m[ii];
				m = tt.toLowerCase().getBytes();
			}

			for(i = start; i < text.agR.size(); ++i) {
				row = (oROW)text.agR.get(i);

				wh = 0;
				// CheckText restarts from wh, so each row can yield several matches; the skip step
				// moves wh one past the old hit.
				while((wh = CheckText(text.sz, row.start, row.len, wh, m, bag.bIgnoreCase, bag.bWholeWords)) != -1){

					int base = 0;

					if(bag.iFindLine == i && bag.iFindChar >= wh) {
						++wh;
						continue;
					}

					// The hit page is the first page whose next page starts after row i; with no
					// such page it is the last page.
					for(j = 0; j < text.agP.cItems-1; ++j){
						if(i < text.agP.Items[j+1]){
							break;
						}
					}

					bag.iFindPage = j;
					bag.m_npage = j;
					bag.iFindChar = wh;
					bag.iFindLen = xutil.S_length(m);
					bag.iFindLine = i;

					ii = text.agP.Items[j];
					if(ii != 0) base = ((oROW)text.agR.get(ii)).top - bag.m_py;

					// The find panel goes below the hit row, or above it if placing it below would
					// pass the bottom of the page area.
					bag.iFindY = ((oROW)text.agR.get(i)).bottom-base;

					if(bag.iFindY+65+21 > bag.m_py+bag.m_sy) 
						bag.iFindY = ((oROW)text.agR.get(i)).top-base-67-21;

					return true;
				}
			}

			// Clearing iFindLine makes the next book's scan start at the first row of page 0.
			bag.iFindLen = -1;
			bag.iFindLine = -1;

			renderBook(bag, nb+1);
			bag.m_npage = 0;
		}
		renderBook(bag, nbx);
		bag.m_npage = npx;
		return false;
	}



	/**
	 * Switches between two layout presets. The reduced one shrinks margins to about two thirds and
	 * sets the font zoom to 1,1. FONT settings are static, so they apply to all text. Books
	 * rendered before the switch keep their old layout.
	 */
	public void SetReducedUI(boolean bReduced)
	{
		if(bReduced)
		{
			FONT.m_interline = 0;
			FONT.SetZoom(1, 1);
			bag.m_angolo = 16;
			bag.m_top_menu_y = 5;
			bag.m_arrow_height = 5;
			bag.m_iLEFT = bag._LEFT_*2/3;
			bag.m_iRIGHT = bag._RIGHT_*2/3;
			bag.m_iTOP = bag._TOP_*2/3;
			bag.m_iBOTTOM = bag._BOTTOM_-5;
			bag.m_pagebrowser_sx = 140;
		}
		else
		{
			FONT.m_interline = 2;
			FONT.SetZoom(1024, 768);
			bag.m_angolo = 24;
			bag.m_top_menu_y = 10;
			bag.m_arrow_height = 9;
			bag.m_iLEFT = bag._LEFT_;
			bag.m_iRIGHT = bag._RIGHT_;
			bag.m_iTOP = bag._TOP_;
			bag.m_iBOTTOM = bag._BOTTOM_;
			bag.m_pagebrowser_sx = 180;
		}

	}

	/**
	 * Read-and-clear, so each OnUpdate leads to at most one repaint.
	 */
	public boolean ShouldUpdate()
	{
		boolean ret = m_toupdate;
		m_toupdate = false;
		return ret;
	}

	/**
	 * Redraws the edit box only when BAG reports that the key changed it.
	 */
	public boolean UpdateEdit(char ch, int flags)
	{
		if(bag.updateEdit(ch, flags)){
			bag.drawEdit();
			OnUpdate();
			return true;
		}
		return false;
	}





	/**
	 * Reads the whole old file into memory first, then rewrites it. The current book's record goes
	 * first, then a Settings record with 13 zero ints, then the old records of other books copied
	 * field by field. The old copies of this book and of Settings are skipped, so each appears
	 * once. If the file cannot be read, old stays null and only the two new records are written.
	 * Returns false on every path.
	 */
	boolean WriteBookmark()
	{
		int			i, ii;
		int 		len;
		int			nob = 0;
		byte[] old=null;
        int	size;


        
		try {
        	DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream("belveto_java.cfg")));
			size = in.available();
			old = new byte[size];
			size = in.read(old);
			in.close();
        }catch (IOException exl){
        }



		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("belveto_java.cfg"))))
		{
			if (out != null) 
	 		{
				String settings = "Settings";

				writestring(out, m_bookname.getBytes());
				writeint(out, bag.m_nchapt);
				writeint(out, bag.m_npage);
				writeint(out, bag.agBookmark.cItems);
				for(i = 0; i < bag.agBookmark.cItems; i++){
					writeint(out, bag.agBookmark.Items[i]);
				}

				writeint(out, bag.agHIL.size());
				for(i = 0; i < bag.agHIL.size(); i++){
					oHIL h = (oHIL)bag.agHIL.get(i);
					writeint(out, h.iBook);
					writeint(out, h.iStart);
					writeint(out, h.iEnd);
				}

				// The three trailing ints are always written as 0; ReadBookmark drops them.
				writeint(out, 0);

				writeint(out, 0);

				writeint(out, 0);

				writestring(out, settings.getBytes());
				writeint(out, bag.pPAPER);
				writeint(out, bag.pHILIGHT);
				writeint(out, bag.pHILIGHTKIND);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);
				writeint(out, 0);

				if( old != null ) // copy the records of the other books
				{
					DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(old)));

					byte[] oz = readstring(in);
					while( oz != null )
					{

						if (xutil.S_compare(m_bookname.getBytes(), oz) == 0)
						{	
							readint(in);
							readint(in);
							nob = readint(in);
							for(ii=0; ii < nob; ii++)
								readint(in);
							nob = readint(in);
							for(ii=0; ii < nob; ii++)
							{
								readint(in);
								readint(in);
								readint(in);
							}
							nob = readint(in);
							nob = readint(in);
							nob = readint(in);
						}
						else if(xutil.S_compare(oz, settings.getBytes()) == 0)
						{	
							for(ii=0; ii < 16; ii++)
								nob = readint(in);
						}
						else
						{
							writestring(out, oz);
							len = readint(in);
							writeint(out, len);
							len = readint(in);
							writeint(out, len);
							nob = readint(in);
							writeint(out, nob);
							for(ii=0; ii < nob; ii++){
								len = readint(in);
								writeint(out, len);
							}
							nob = readint(in);
							writeint(out, nob);
							for(ii=0; ii < nob; ii++){
								len = readint(in);
								writeint(out, len);
								len = readint(in);
								writeint(out, len);

								len = readint(in);
								writeint(out, len);
							}
							len = readint(in);
							writeint(out, len);
							len = readint(in);
							writeint(out, len);
							len = readint(in);
							writeint(out, len);
						}
						oz = readstring(in);

					}

					in.close();
				}
				return false;
			}
		}
		catch (IOException exl)
		{
		}

		return false;
	}

	/**
	 * SEQ is a comma-separated list of names, each given ".txt"; for example "a,b" gives a.txt and
	 * b.txt. Each book is rendered to count its pages. The summary, author and guide books are
	 * found by their lower-cased chapter title. agB gets each book's first absolute page plus a
	 * final total; page counts 3 and 5 give [0,3,8].
	 */
	public int formatBooks( ) {
		TEXT		text = bag.text;
		int				nb, nn = 0;
		String ssz = rpool.SCRIPT_getstring("SEQ");
		int pos = 0;
		int pgs = 0;
		int now;
		String book;
		bag.bookname.ResetContent();
		for( ;pos<ssz.length(); ) {
			now = pos;
			for( ;pos<ssz.length() && ssz.charAt(pos)!=','; pos++) {
				;
			}
			book = ssz.substring(now, pos);
			book += ".txt";
			pos++;
			bag.bookname.AddString(book);
		}

		bag.agB.reset();
		bag.m_nsummary = bag.m_nguide = bag.m_nauthor = -1;

		for(nb = 0; nb < bag.bookname.GetCount(); ++nb) {
			nn = renderBook(bag, nb);
			String title = text.chaptsz.toLowerCase();

			if(title.equals("sommario") || title.equals("summary") )
				bag.m_nsummary = nb;
			if(title.equals("autore") || title.equals("autori") || title.equals("author") )
				bag.m_nauthor = nb;
			if(title.equals("guida") || title.equals("guida all'uso") || title.equals("guide") )
				bag.m_nguide = nb;

			bag.agB.add(pgs);

			pgs += nn;
		}

		bag.agB.add(pgs);

		return bag.bookname.GetCount();
	}

	/**
	 * Blits the prepared screen buffer at the given offset; update does the same.
	 */
	public void paint( Graphics g, int ofx, int ofy)
	{
		g.drawImage(bag.m_screen, ofx, ofy, null);
	}


// READ on the stream




	int readint(DataInputStream in) throws IOException
	{
			// Little-endian: four bytes, low byte first, each made unsigned before shifting.
			// Example: 10 27 00 00 (hex) gives 10000. Shifting the top byte by 24 sets the sign
			// bit, so ff ff ff ff reads back as -1, matching writeint.
			int	value = 0, t;
			t = in.readByte();
			if ( t < 0 ) t += 256;
			value+=t;
			t = in.readByte();
			if ( t < 0 ) t += 256;
			value+=(t<<8);
			t = in.readByte();
			if ( t < 0 ) t += 256;
			value+=(t<<16);
			t = in.readByte();
			if ( t < 0 ) t += 256;
			value+=(t<<24);
			return value;
	}

	/**
	 * One unsigned length byte, then that many bytes. A zero length or end of file returns null,
	 * which ends the record loops; a short read leaves the rest of the buffer zero.
	 */
	byte[] readstring(DataInputStream in)
	{
		byte[] buf;
		int 		size;
		int 		i;
		try {
			size = in.readUnsignedByte();
			}
		catch (IOException exl)
		{
			size = 0;
		}
		if (size==0) return null;

		buf = new byte[size];

		try
		{
			for(i=0; i < size; i++)
			{
				buf[i] = in.readByte();
			}
		}
		catch(IOException exl)
		{
		}
		return buf;
	}


	/**
	 * Loads and formats a book only when it differs from the loaded one, and returns its page
	 * count. An index out of range returns 0 and changes nothing. Book 0 gets almost the whole
	 * screen; other books use margins that odd() swaps left and right.
	 */
	public int renderBook(BAG bag, int nbook)
	{
		int			sx=bag.m_width, sy=bag.m_height;
		byte[]	text;

		if(nbook != bag.m_nchapt){
			if( !xutil.isbetween(nbook, 0, bag.bookname.GetCount()-1) )
				return 0;

				String bookname = bag.bookname.GetText(nbook);
				text = rpool.pop(bookname);
				bag.m_nchapt = nbook;

				if(nbook==0)
				{
					bag.m_px = 0;
					bag.m_sx = sx - 14;
					bag.m_py = 0;
					bag.m_sy = sy - 2;
				}
				else
				{
					if(bag.odd())
					{
						bag.m_px = ReZoom(bag.m_iLEFT);
						bag.m_sx = sx-bag.m_px-ReZoom(bag.m_iRIGHT);
					}
					else
					{
						bag.m_px = ReZoom(bag.m_iRIGHT);
						bag.m_sx = sx-bag.m_px-ReZoom(bag.m_iLEFT);
					}
					bag.m_py = ReZoom(bag.m_iTOP);
					bag.m_sy = sy-bag.m_py-bag.m_iBOTTOM;
				}
				bag.formatText( rpool, bag.text, text);
				bag.formatPages(bag.text, bag.m_py, bag.m_sy);

		}
		return bag.text.agP.cItems;
	}

	public void update( Graphics g, int ofx, int ofy)
	{
		g.drawImage(bag.m_screen, ofx, ofy, null);
	}






	/**
	 * Writes the low byte first, the layout readint expects.
	 */
	void writeint(DataOutputStream out, int len) throws IOException
	{
			out.writeByte(len&0xff);
			out.writeByte((len&0xff00)>>8);
			out.writeByte((len&0xff0000)>>16);
			out.writeByte((len&0xff000000)>>24);
	}

	/**
	 * Writes the length as one byte, then the raw bytes, as readstring reads them.
	 */
	void writestring(DataOutputStream out, byte[] buf) throws IOException
	{
		int 		i;
		out.writeByte(buf.length);
		for(i=0; i < buf.length; i++)
		{
			out.writeByte(buf[i]);
		}
	}
 
}
