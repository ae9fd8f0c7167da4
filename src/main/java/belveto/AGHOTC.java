/*
 * A list of oHOTC records, each filled from a start-end range, an action code and a data value.
 */
package belveto;

public class AGHOTC extends AGMEM {
	public void add(int istart, int iend, int act, int data) {
		oHOTC c = new oHOTC();
		c.start = istart;
		c.end = iend;
		c.action = act;
		c.data = data;
		add(c);
	}
}
