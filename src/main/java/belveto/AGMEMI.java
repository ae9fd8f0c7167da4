/*
 * A growable int array with a live count in cItems. set(granularity) must run first to allocate
 * it. After that, add and insert grow it by doubling through check_space, and delete shifts later
 * items left.
 */
package belveto;

public class AGMEMI {
	int[] Items;
	int cItems;
	int granularity;
	int mItems;

	public void add(int what) {
		check_space(1);
		Items[cItems++] = what;
	}

	protected void check_space(int hm) {
		// grow by doubling until hm more items fit
		while (cItems + hm >= mItems) {
			int[] tmp = new int[mItems * 2];
			mItems *= 2;
			System.arraycopy(Items, 0, tmp, 0, cItems);
			Items = tmp;
		}
	}

	public void delete(int pos) {
		// An out-of-range position is ignored rather than thrown.
		if (!xutil.isbetween(pos, 0, cItems - 1))
			return;

		for (int i = pos; i < cItems - 1; i++)
			Items[i] = Items[i + 1];

		cItems--;
	}

	public void insert(int pos, int what) {
		check_space(1);
		for (int i = cItems - 1; i >= pos; i--)
			Items[i + 1] = Items[i];
		Items[pos] = what;
		cItems++;
	}

	public void reset() {
		cItems = 0;
	}

	public void seekanddestroy(int what) {
		for (int i = 0; i < cItems; i++)
			if (Items[i] == what) {
				delete(i);
				// Step back so the item just shifted into slot i is tested too; this way adjacent
				// duplicates such as 5,5 are both removed.
				i--;
			}
	}

	public void set(int igranularity) {
		granularity = igranularity;
		mItems = igranularity;
		cItems = 0;
		Items = new int[granularity];
	}
}
