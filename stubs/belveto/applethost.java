package belveto;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A plain stand-in for the page's applet host (browser plug-in or appletviewer), which no current
 * Java has: it gives belvetoApplet its size, its epb parameter and its code base, then starts it
 * in a Frame. Run: applethost [epb].
 */
public class applethost implements AppletStub {
	String epb;
	URL codebase;

	applethost(String epb, URL codebase) {
		this.epb = epb;
		this.codebase = codebase;
	}

	static belvetoApplet start(String epb, URL codebase) {
		belvetoApplet a = new belvetoApplet();
		a.setStub(new applethost(epb, codebase));
		a.setSize(600, 800);
		a.init();
		a.start();
		return a;
	}

	public static void main(String[] args) throws MalformedURLException {
		Frame f = new Frame("belvetoApplet");
		f.addNotify();
		Insets in = f.getInsets();
		f.setSize(600 + in.left + in.right, 800 + in.top + in.bottom);
		f.add(start(args.length > 0 ? args[0] : null, new File(".").toURI().toURL()));
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		f.setVisible(true);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codebase;
	}

	public URL getCodeBase() {
		return codebase;
	}

	public String getParameter(String name) {
		return "epb".equalsIgnoreCase(name) ? epb : null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
