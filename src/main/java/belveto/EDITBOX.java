/*
 * A plain field holder: an AWT TextField plus position, size, style and flag values.
 */
package belveto;

import java.awt.TextField;

class EDITBOX {
	byte area[] = new byte[320];
	TextField field;
	int first, h1, h2, maxlen, sx, sy, x, y, styles;
	boolean focus, shown;

}
