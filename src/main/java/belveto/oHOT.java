/*
 * A rectangle with the action and data it triggers.
 */
package belveto;

public class oHOT {
	int x, y, w, h, action, data;
}
