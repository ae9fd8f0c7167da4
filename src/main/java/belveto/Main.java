/*
 * Starts the desktop reader: builds the frame and pool, gives the frame the pool before init, then
 * opens the optional first argument (null if none) and shows the window.
 */
package belveto;

import java.io.IOException;

public class Main {
	public static void main(String[] args) throws IOException {
		RPool rpool;
		epaperbackframe frame;
		String filename=null;

		frame = new epaperbackframe();
		rpool = new RPool();

		if (args.length != 0)
		{
			filename = args[0];
		}

		frame.rpool = rpool;
		frame.init(filename);
		frame.setVisible(true);
	}
}
