/*
 * One laid-out text row: its text start and length, horizontal and vertical extent, attribute,
 * colour, nsp and rsx. The copy constructor copies every field.
 */
package belveto;

public class oROW {
	short left, right;
	int start, len, attr, rgb, top, bottom, nsp, rsx;

	public oROW() {
	}

	public oROW(oROW r) {
		left = r.left;
		right = r.right;
		start = r.start;
		len = r.len;
		attr = r.attr;
		rgb = r.rgb;
		top = r.top;
		bottom = r.bottom;
		nsp = r.nsp;
		rsx = r.rsx;
	}
}
