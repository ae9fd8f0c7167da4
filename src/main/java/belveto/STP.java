/*
 * Ordered list of strings addressed by insertion index. AddString returns the new index, and
 * FindString returns the first exact, case-sensitive match or -1, so duplicates resolve to the
 * earliest entry.
 */
package belveto;

import java.util.ArrayList;

public class STP
{
	private ArrayList list = new ArrayList();

	public int AddString(String name)
	{
		list.add(name);
		return list.size() - 1;
	}

	public int FindString(String name)
	{
		int i, hm = GetCount();

		for (i = 0; i < hm; i++)
			if (name.compareTo(GetText(i)) == 0)
				return i;
		return -1;
	}

	public int GetCount()
	{
		return list.size();
	}

	public String GetText(int pos)
	{
		String ret = (String) (list.get(pos));

		if (ret != null)
			return new String(ret);
		return null;
	}

	public void ResetContent()
	{
		list.clear();
	}

}
