/*
 * A highlight: book index plus start and end, copyable.
 */
package belveto;

public class oHIL {
	int iBook, iStart, iEnd;

	public oHIL() {
	}

	public oHIL(oHIL h) {
		iBook = h.iBook;
		iStart = h.iStart;
		iEnd = h.iEnd;
	}
}
