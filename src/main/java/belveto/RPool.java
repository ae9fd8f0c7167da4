/*
 * Reads a resource pool held entirely in memory: a "POOL" image whose last four bytes point to a
 * directory of positions and lengths, followed by the resource names. openmem parses that
 * directory into PI and stp, whose indexes correspond, and loads script.txt. pop then looks a name
 * up in stp and returns its bytes, unpacked through MEM where needed. All readers share the cursor
 * cp over pp, so an fseek must come before each run of reads.
 */
package belveto;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class RPool
{
	protected STP stp;
	protected RPOOLINFO[] PI;
	protected long nPI;
	protected int cp;
	protected long coded;
	protected byte pp[];
	protected int psize;
	protected MEM mem = new MEM();
	protected String script;

	/**
	 * Returns the rest of the line after the first "key=" that starts the script or follows
	 * whitespace. For example, key title matches "title=Book" and gives "Book", but does not match
	 * "subtitle=x". Returns an empty string when the key is absent; script must already be set by
	 * openmem.
	 */
	public String SCRIPT_getstring(String key)
	{
		String s = script;
		int pos = 0;

		for (;;)
		{
			pos = s.indexOf(key, pos);
			if (pos != -1)
			{
				if ((pos == 0) || (s.charAt(pos - 1) <= ' '))
				{
					if (pos + key.length() < s.length() && s.charAt(pos + key.length()) == '=')
					{
						return getline(s, pos + key.length() + 1);
					}
				}
				pos++;
				continue;
			}
			break;
		}
		return "";
	}

	/**
	 * Subtracts a rising byte value from each byte: 13 from the first, 14 from the second, and so
	 * on, wrapping through the byte range.
	 */
	void decode(byte[] buffer, int size)
	{
		int pos = size;
		int p = 0;
		byte off = 13;

		while (pos-- != 0)
			buffer[p++] -= off++;
	}

	int fgetbyte()
	{
		int x = pp[cp++];
		if (x < 0)
			x += 256;
		return x;
	}

	void freadbuffer(byte[] buffer, int len)
	{
		int p = 0;

		while (len-- != 0)
			buffer[p++] = pp[cp++];
	}

	long freaddw()
	{
		return fgetbyte() + fgetbyte() * 256 + fgetbyte() * 65536
				+ fgetbyte() * 16777216;
	}

	/**
	 * With off 0 the seek is to an absolute position; any other off counts back from the end, so
	 * fseek(-4, 2) lands on the last four bytes.
	 */
	void fseek(int v, int off)
	{
		if (off == 0)
			cp = v;
		else
			cp = psize + v;
	}

	String getline(String string, int pos)
	{
		String result = "";
		while (pos < string.length() && string.charAt(pos) >= ' ')
			result = result + string.charAt(pos++);
		return result;
	}

	/* apertura pool */
	public boolean openfile(String name) throws IOException
	{
		DataInputStream in;

		in = new DataInputStream(new BufferedInputStream(new FileInputStream(
				name)));
		int size = in.available();
		if (size > 0)
		{
			byte[] p = new byte[size];
			in.read(p);
			in.close();
			return openmem(p, size);
		}
		in.close();
		return false;
	}

	public boolean openmem(byte[] mem, int size)
	{
		long dw;
		int i;

		if (mem == null || mem.length == 0)
			return false;

		char[] magic = new char[5];

		if (size > mem.length)
			return false;

		pp = mem;
		psize = size;
		if (psize > 0)
		{
			byte[] scr = null;

			if (psize < 4)
				return false;

			script = "";
			cp = 0;
			magic[0] = (char) pp[cp++];
			magic[1] = (char) pp[cp++];
			magic[2] = (char) pp[cp++];
			magic[3] = (char) pp[cp++];

			if ((magic[0] == 'P') && (magic[1] == 'O') && (magic[2] == 'O')
					&& (magic[3] == 'L'))
			{
				fseek(-4, 2);
				dw = freaddw();
				// The directory offset plus its two leading dwords must fit inside the image.
				if (dw > psize - 8)
					return false;
				fseek((int) dw, 0);

				coded = freaddw();
				nPI = freaddw();
				// Rejects entry counts whose 8-byte entries could not fit in the bytes that
				// remain.
				if (nPI > (psize - cp) / 8)
					return false;

				PI = new RPOOLINFO[(int) nPI];

				for (i = 0; i < nPI; i++)
				{
					PI[i] = new RPOOLINFO();
					PI[i].pos = freaddw();
					PI[i].len = freaddw();
				}

				stp = new STP();

				// leggi strutture STP
				if (psize - cp < 28)
					return false;
				// Seven dwords (28 bytes) of string-table header; m_nstrings sets how many names
				// follow.
				int m_size = (int) freaddw();
				int m_usedsize = (int) freaddw();
				int m_granularity = (int) freaddw();
				int m_nstrings = (int) freaddw();
				int m_kind = (int) freaddw();
				int i2 = (int) freaddw();
				int i3 = (int) freaddw();

				for (i = 0; i < m_nstrings; i++)
				{
					// leggi sizez
					if (psize - cp < 2)
						return false;
					// Each name is a 16-bit little-endian length followed by that many single-byte
					// chars. Its position in stp is its PI index.
					int w = (fgetbyte() + fgetbyte() * 256);
					if (w > psize - cp)
						return false;
					int pos = 0;
					char[] sz = new char[w + 1];
					for (;;)
					{
						if (w-- == 0)
						{
							sz[pos++] = 0;
							break;
						}
						sz[pos++] = (char) pp[cp++];
					}
					stp.AddString(xutil.toString(sz));
				}

				scr = pop("script.txt");
				if (scr != null)
					script = new String(scr);
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	/*
	 * ritorna la risorsa indicata.
	 */
	public byte[] pop(String name)
	{
		int num;
		int pos;
		String filename;
		int len;
		byte packed;
		byte[] buffer = null;

		filename = name.toLowerCase();
		num = stp.FindString(filename);
		// The + 1 allows for the packing-type byte stored before the data.
		if (num != -1 && num < PI.length
				&& PI[num].pos + 1 + PI[num].len <= psize)
		{
			pos = (int) PI[num].pos;
			len = (int) PI[num].len;

			fseek(pos, 0);
			
			buffer = new byte[len + 1];

			// leggi tipo packing e imposta pp su dati
			packed = (byte) fgetbyte();
			// Type 0 is stored as is and decoded when the pool's coded flag is set. Types 1 and 2
			// are unpacked by MEM, and any other type yields null.
			if (packed == 0)
			{
				// nessun packing
				freadbuffer(buffer, len);
				if (coded != 0)
					decode(buffer,len);
				return buffer;
			}
			else
			{
				// packing
				int newlen = 0;
				byte[] newbuffer = null;

				freadbuffer(buffer, len);

				switch (packed)
				{
					case 1:
						newbuffer = MEM.M_unpack(buffer, len, newlen);
						break;
					case 2:
						newbuffer = mem.M_lzwdecompress(buffer, len, newlen);
						break;
					default:
						break;
				}
				return newbuffer;
			}
		}
		return null;
	}
}
