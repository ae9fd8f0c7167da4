/*
 * A text span, start to end, with an action and data.
 */
package belveto;

public class oHOTC {
	int start, end, action, data;
}
