/*
 * A list of oHOT records, each filled from a rectangle, an action code and a data value.
 */
package belveto;

public class AGHOT extends AGMEM {
	public void add(int x, int y, int w, int h, int act, int data) {
		oHOT c = new oHOT();
		c.x = x;
		c.y = y;
		c.w = w;
		c.h = h;
		c.action = act;
		c.data = data;
		add(c);
	}
}
