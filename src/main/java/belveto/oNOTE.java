/*
 * A place in a book: book index and position.
 */
package belveto;

public class oNOTE {
	int iBook, iPos;
}
