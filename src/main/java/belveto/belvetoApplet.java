/*
 * Runs the reader as an applet: init tries several sources until one opens the pool, then builds a
 * belvetoGUI sized to the applet. Mouse events are forwarded to the GUI, and a repaint happens
 * only when the GUI asks for one. If no source opened, error is set and paint shows the failing
 * name instead.
 */
package belveto;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.net.MalformedURLException;
import java.net.URL;

public class belvetoApplet extends Applet
{
	belvetoGUI GUI;
	RPool rpool;
	/**
	 * -1 means not measured yet; init fills both fields from the applet size.
	 */
	int applet_w=-1;
	int applet_h=-1;
	int error=0;
	String m_filename="pool.epb";
	
	public void destroy()
	{
	}
	public void drawerror(Graphics g)
	{
		try
		{
			// Shows only the path part when the name parses as a URL, and otherwise the name as
			// given.
			URL u = new URL(m_filename);
			m_filename = u.getPath();
		}
		catch(MalformedURLException e)
		{		
		}
		g.drawString("Can't start downloading URL",10,10);
		g.drawString(m_filename,10,40);
	}
	public String getAppletInfo() {
		return "belveto reader JAVA applet by Luca Ferrante";
	}
	
	public void init()
	{
		if (applet_w==-1){
			applet_w=getSize().width;
		}
		if (applet_h==-1){
			applet_h=getSize().height;
		}
		
		System.out.println("Available memory: "+Runtime.getRuntime().freeMemory());
		System.out.println("Applet x="+applet_w+" Applet y="+applet_h);
		
		repaint();
		
		rpool = new RPool();
		boolean bOpened=false;
		
		// read epb pool filename
		String param=null;
		
		// The epb applet parameter replaces the default pool name.
		if ((param=getParameter("epb"))!=null) 
		{
			m_filename=param;
		}
		
		System.out.println("Trying to open "+m_filename);
		byte b[]=null;

		// try from JAR
		b=  xutil.readBinaryFromJar(getClass(), m_filename);
		// Sources are tried in order: a resource in the applet's JAR, then the name as an absolute
		// URL, then the name relative to the code base. Each later step runs only if the earlier
		// ones did not open a pool.
		if (b!=null)
		{
			bOpened = rpool.openmem(b, b.length);
			if (bOpened)
				System.out.println(m_filename+" read from JAR");
			else
				System.out.println(m_filename+" not in JAR");
		}
		
		if (!bOpened)
		{
			// try from URL not based
			try 
			{ 	
				URL url = new URL(m_filename);

				b=  xutil.readBinaryFromURL(url);
				if (b!=null)
				{
					bOpened = rpool.openmem(b, b.length);
					if (bOpened)
						System.out.println(m_filename+" read from URL");
					else
						System.out.println(m_filename+" not in URL");
				}
			}
			catch (MalformedURLException e)
			{ 
				bOpened=false; 
			
			}
		}

		if (!bOpened)
		{
			// try from URL based
			URL codeBase = getCodeBase();

			try 
			{ 	
				URL url = new URL(codeBase, m_filename);

				b=  xutil.readBinaryFromURL(url);
				if (b!=null)
				{
					bOpened = rpool.openmem(b, b.length);
					if (bOpened)
						System.out.println(m_filename+" read from URL");
					else
						System.out.println(m_filename+" not in URL");
				}
			}
			catch (MalformedURLException e)
			{ 
				bOpened=false; 
			}
		}
		if (bOpened)
		{
			System.out.println("Available memory: "+Runtime.getRuntime().freeMemory());

			System.out.println("starting...");
			GUI = new belvetoGUI();
			GUI.rpool=rpool;
			
			// posiziona font e dati iniziali del documento
			if ((applet_w<400) || (applet_h<450))
			{
				// Applets narrower than 400 or shorter than 450 pixels get zoom 1,1.
				FONT.SetZoom(1, 1);
			}
			GUI.SetReducedUI(true);
			repaint();
			long l=System.currentTimeMillis();
			// Profile saving is turned off before OnCreate, which does the initial paging timed
			// here.
			GUI.SaveProfile=false;
			GUI.OnCreate(applet_w, applet_h);
			l=System.currentTimeMillis()-l;
			System.out.println("elapsed "+l+" millisec for paging");
			System.out.println("started...");
			System.out.println("Available memory: "+Runtime.getRuntime().freeMemory());
		}
		else
			error=2;
		
		repaint();

	}
	
	public boolean mouseDown(Event e,int x,int y)
	{
		if (GUI!=null)
		{
			GUI.OnLButtonDown(x,y, 0);
			if (GUI.ShouldUpdate())
				repaint();
		}
		// Returning true marks the event as handled in the AWT 1.0 event model.
		return true;
	}
	
	public boolean mouseDrag(Event evt, int x, int y) 
	{
		if (GUI!=null)
		{
			// A drag passes MK_LBUTTON while a plain move passes 0, so the GUI can tell dragging
			// from hovering.
			GUI.OnMouseMove(x, y, GUI.MK_LBUTTON);
			if (GUI.ShouldUpdate())
				repaint();
		}
		return true;
	}
	
	public boolean mouseMove(Event evt, int x, int y)
	{
		if (GUI!=null)
		{
			GUI.OnMouseMove(x, y, 0);
			if (GUI.ShouldUpdate())
				repaint();
		}
		return true;
	}
	
	public boolean mouseUp(Event e,int x,int y)
	{
		if (GUI!=null)
		{
			GUI.OnLButtonUp(x,y, 0);
			if (GUI.ShouldUpdate())
				repaint();
		}
		return true;
	}
	public void paint(Graphics g)
	{
		if (error!=0)
			drawerror(g);
		else if (GUI!=null)
			GUI.paint(g,0,0);
	}
	/**
	 * Overrides update so AWT does not clear the background before painting; it draws exactly as
	 * paint does.
	 */
	public void update(Graphics g)
	{
		if (error!=0)
			drawerror(g);
		else if (GUI!=null)
			GUI.paint(g,0,0);
	}
}
