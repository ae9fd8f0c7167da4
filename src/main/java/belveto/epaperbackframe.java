/*
 * Opens a book pool in an AWT frame and passes all input to a belvetoGUI, which owns the page and
 * draws it. The caller must set rpool before init. init picks a file, asking with a dialog when
 * none is given, and opens it in rpool. It then builds the GUI, sizes the frame to a 600 by 800
 * client area plus borders, and registers the listeners. Each listener forwards input to the GUI
 * in page coordinates and repaints only when the GUI reports a change. Closing the window calls
 * OnDestroy before the program exits.
 */
package belveto;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

/**
 * The reader's window: hands mouse and keys to belvetoGUI and draws its page.
 */
public class epaperbackframe extends Frame {
	/**
	 * The caller must set this before init, which opens the book through it and shares it with the
	 * GUI.
	 */
	public RPool rpool;
	belvetoGUI GUI;

	public void init(String filename) throws IOException {
		if (filename == null) {
			FileDialog fd = new FileDialog(this, "Open", FileDialog.LOAD);
			fd.setFile("*.epb");
			fd.setFilenameFilter((dir, name) -> name.toLowerCase().endsWith(".epb"));
			fd.setVisible(true);
			// A cancelled dialog leaves getFile null, and the program quits instead of opening
			// nothing.
			if (fd.getFile() == null)
				System.exit(0);
			filename = new File(fd.getDirectory(), fd.getFile()).getPath();
		}
		// Failing here throws before the GUI is built, so GUI stays null and paint draws nothing.
		if (!rpool.openfile(filename))
			throw new IOException(filename + " is not a book");

		GUI = new belvetoGUI();
		GUI.rpool = rpool;
		// addNotify creates the native peer so getInsets returns the real border sizes. For
		// example, borders of 8 on each side and 30 at the top give a 616 by 838 frame.
		addNotify();
		Insets in = getInsets();
		setSize(600 + in.left + in.right, 800 + in.top + in.bottom);
		setResizable(false);
		GUI.OnCreate(600, 800);
		setTitle(GUI.m_bookname);

		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				GUI.OnLButtonDown(x(e), y(e), 0);
				refresh();
			}

			public void mouseReleased(MouseEvent e) {
				GUI.OnLButtonUp(x(e), y(e), 0);
				refresh();
			}

			public void mouseMoved(MouseEvent e) {
				GUI.OnMouseMove(x(e), y(e), 0);
				refresh();
			}

			public void mouseDragged(MouseEvent e) {
				// A drag reaches the GUI as a move with the left-button flag set.
				GUI.OnMouseMove(x(e), y(e), GUI.MK_LBUTTON);
				refresh();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				char ch = e.getKeyChar();
				// Only printable characters reach the edit box: control characters below space and
				// DEL (127) are dropped. Editing keys such as Backspace arrive through keyPressed
				// instead.
				if (GUI.IsEditing() && ch >= ' ' && ch != 127)
					GUI.KeyChar(ch);
				refresh();
			}

			public void keyPressed(KeyEvent e) {
				key(e.getKeyCode(), e.isShiftDown());
				refresh();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				GUI.OnDestroy();
				dispose();
				System.exit(0);
			}
		});
	}

	void key(int code, boolean shift) {
		// Shift is passed as char 1 to the cursor-moving edit calls and 0 otherwise. Backspace and
		// Delete always get 0.
		char ch = shift ? (char) 1 : 0;
		if (GUI.IsEditing()) {
			switch (code) {
			case KeyEvent.VK_BACK_SPACE: GUI.UpdateEdit((char) 0, 1); break;
			case KeyEvent.VK_DELETE: GUI.UpdateEdit((char) 0, 2); break;
			case KeyEvent.VK_LEFT: GUI.UpdateEdit(ch, 3); break;
			case KeyEvent.VK_RIGHT: GUI.UpdateEdit(ch, 4); break;
			case KeyEvent.VK_HOME: GUI.UpdateEdit(ch, 5); break;
			case KeyEvent.VK_END: GUI.UpdateEdit(ch, 6); break;
			case KeyEvent.VK_ENTER: GUI.OnExecuteSearch(); break;
			}
			// While editing, no key turns a page, not even one this switch ignores.
			return;
		}
		switch (code) {
		case KeyEvent.VK_PAGE_UP: case KeyEvent.VK_LEFT: GUI.OnChangePage(0); break;
		case KeyEvent.VK_PAGE_DOWN: case KeyEvent.VK_RIGHT: case KeyEvent.VK_SPACE: GUI.OnChangePage(1); break;
		case KeyEvent.VK_UP: GUI.OnChangePage(2); break;
		case KeyEvent.VK_DOWN: GUI.OnChangePage(3); break;
		case KeyEvent.VK_HOME: GUI.OnHome(); break;
		case KeyEvent.VK_END: GUI.OnEnd(); break;
		case KeyEvent.VK_BACK_SPACE: GUI.OnBack(); break;
		}
	}

	int x(MouseEvent e) {
		// Mouse positions include the frame border. Subtracting the insets gives page coordinates,
		// the same offset paint draws at.
		return e.getX() - getInsets().left;
	}

	int y(MouseEvent e) {
		return e.getY() - getInsets().top;
	}

	void refresh() {
		if (GUI.ShouldUpdate())
			repaint();
	}

	public void paint(Graphics g) {
		// GUI is null until init has opened a book.
		if (GUI != null)
			GUI.paint(g, getInsets().left, getInsets().top);
	}

	/**
	 * Overridden so AWT's default background clear is skipped and the page is drawn straight over
	 * the old one.
	 */
	public void update(Graphics g) {
		paint(g);
	}
}
