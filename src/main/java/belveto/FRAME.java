/*
 * A plain holder for four ints, h, w, x and y, with no behavior.
 */
package belveto;

public class FRAME {
	int h, w, x, y;

}
