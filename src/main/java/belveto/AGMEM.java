/*
 * A thin wrapper over a raw ArrayList that its subclasses share. Indexes are list positions, and a
 * bad index throws IndexOutOfBoundsException from the list.
 */
package belveto;

import java.util.ArrayList;

public class AGMEM {
	protected ArrayList list;

	public AGMEM() {
		list = new ArrayList();
	}

	public void add(Object m) {
		list.add(m);
	}

	void delete(int pos) {
		list.remove(pos);
	}

	public Object get(int index) {
		return list.get(index);
	}

	public void reset() {
		list.clear();
	}

	public void set(int index, Object obj) {
		list.set(index, obj);
	}

	public int size() {
		return list.size();
	}
}
