/*
 * Decompresses byte blocks in two formats: an LZRW1-style stream of literals and back-references,
 * and a variable-width LZW code stream. M_unpack reads a 4-byte size header and runs the static
 * LZRW1 decoder into a fresh array. M_lzwdecompress rebuilds its dictionary in hash_recd entries
 * and writes through writed into m_dest, instance state that each call replaces and grows.
 */
package belveto;

public class MEM
{
	static final int FLAG_BYTES =4;
	static final int FLAG_COMPRESS =0;
	static final int FLAG_COPY =1;
	
	/**********************************************************/
	/***************** Funzioni di decompressione *************/
	/**********************************************************/
	static int M_LZRW1_decompress(byte p_src_first[], int pos, int src_len, byte p_dst_first[])
	{
		int controlbits = 0; /* unsigned int */
		int control = 0;     /* unsigned int */
		int dpos = 0;
		int offset = 0; /* unsigned int */
		int len = 0;    /* unsigned int */
		int b = 0;

		// The byte at pos is a format flag at the start of a 4-byte header: FLAG_COPY means the
		// rest is stored raw, and any other value means compressed data follows. Returns the
		// number of bytes written to p_dst_first, or -1 when a read or write would run past either
		// array.
		b = getBYTE(p_src_first, pos);
		if (b == FLAG_COPY) {
			if (src_len < FLAG_BYTES || src_len > p_src_first.length
					|| src_len - FLAG_BYTES > p_dst_first.length)
				return -1;
			System.arraycopy(p_src_first, pos + FLAG_BYTES,
					p_dst_first, 0, src_len - FLAG_BYTES);
			return src_len - FLAG_BYTES;
		}
		pos += FLAG_BYTES;
		src_len += pos - FLAG_BYTES; // end of the source

		while (pos < src_len) {
			// A 16-bit little-endian control word covers the next 16 items, which are consumed
			// from the lowest bit up.
			if (controlbits == 0) {
				if (pos + 2 > p_src_first.length)
					return -1;
				control = getBYTE(p_src_first, pos++);
				control |= getBYTE(p_src_first, pos++) << 8;
				controlbits = 16;
			}
			if ((control & 0x01) != 0) {
				if (pos + 2 > p_src_first.length)
					return -1;
				// A set bit marks a two-byte copy item. The high nibble of the first byte and the
				// whole second byte form a 12-bit offset, and the low nibble plus one is the
				// length. For example, 0x23 0x05 gives offset 0x200+5=517 and length 4.
				offset = (getBYTE(p_src_first, pos) & 0xF0) << 4;
				len = 1 + (getBYTE(p_src_first, pos++) & 0x0F);
				offset += getBYTE(p_src_first, pos++) & 0xFF;
				int ddpos = dpos - offset;
				if (ddpos < 0 || dpos + len > p_dst_first.length)
					return -1;

				// Copies one byte at a time, so an offset shorter than the length repeats bytes
				// just written and produces runs.
				while (len-- != 0)
					p_dst_first[dpos++] = p_dst_first[ddpos++];
			} else {
				if (pos >= p_src_first.length || dpos >= p_dst_first.length)
					return -1;
				p_dst_first[dpos++] = p_src_first[pos++];
			}
			control >>=1;
			controlbits--;
		} /* while */

		return dpos;
	}

	class hash_recd
	{
		int db, next;
	}
	byte m_dest[]=null;

	
	public byte []M_lzwdecompress(byte[]source, int size, int nlen)
	{
		int free_code=0;
		int max_code=0;
		final int clear = 256;
		final int eof  = 257;
		final int first_free = 258;
		final int maxmax = 4096;
		int ch,
		    old_code=0, 
		    in_code, 
		    cur_code,
		    fin_char=0,
		    k,
		    destpos=0,
		    nbits;
		int [] stack = new int [maxmax];
		int stackcount=0;
		hash_recd []hash;
		BitStreamIn in = new BitStreamIn();
		
		m_dest=new byte[maxmax];
		
		hash = new hash_recd[maxmax];
		for (int i=0;i<maxmax;i++) hash[i]=new hash_recd();
		
		in.set(source, size);

		for (nbits = 9; ; ) {
			ch = in.readd(nbits);

			if (ch == eof) break;

			if (ch == clear) {
				nbits    = 9;
				max_code = 512;
				free_code = first_free;
				in_code  = ch = old_code = in.readd(nbits);
				fin_char = ch;
				destpos = writed(destpos, ch);
				continue;
			}

			in_code = cur_code = ch;

			// A code equal to free_code is not in the dictionary yet. It decodes as the previous
			// string plus that string's first character, which is pushed first so it comes out
			// last.
			if (ch == free_code) {
				ch = cur_code = old_code;
				stack [stackcount++] =fin_char;
			}
			
			// Walks the prefix chain from the code down to a literal below 256, pushing each
			// appended byte. Popping the stack then restores reading order.
			for(;cur_code>255;cur_code=hash[cur_code].next)
			{
				if (cur_code >= maxmax || stackcount >= stack.length)
					return null;
				stack [stackcount++] =hash[cur_code].db;
			}

			fin_char = cur_code;
			k  = cur_code;
			if (stackcount >= stack.length)
				return null;
			stack [stackcount++] =fin_char;
			
			while (stackcount-- !=0)
				destpos = writed(destpos, stack [stackcount]);

			stackcount=0;
			if (free_code < maxmax) {
				hash [free_code].db =k;
				hash [free_code].next    = old_code;
				free_code++;
			}
			old_code = in_code;
			// Widens codes by one bit, up to 12, each time the dictionary reaches the current
			// limit. For example, free_code 512 switches to 10 bits with a 1024 limit.
			if (free_code == max_code && nbits < 12) {
				nbits++;
				max_code <<= 1;
			}

		}
		return m_dest;
	}

	/**********************************************************/
	/******************** Funzioni di appoggio ****************/
	/**********************************************************/
	public static byte[] M_unpack(byte[] Data, int Len, int decodedLen)
	{
		if (Data == null || Len < 2 * FLAG_BYTES || Len > Data.length)
			return null;
		// Little-endian original size: 0x10 0x27 0 0 is 10000. A top byte of 128 or more overflows
		// int to a negative value and is rejected, as is any size above 16 times the packed
		// length.
		int orsize = getBYTE(Data, 0) + (getBYTE(Data, 1) * 256)
				+ (getBYTE(Data, 2) * 65536) + (getBYTE(Data, 3) * 16777216);
		if (orsize < 0 || orsize > 16L * Len)
			return null;
		byte[] Out = new byte[orsize + 1];
		decodedLen = M_LZRW1_decompress(Data, FLAG_BYTES, Len - FLAG_BYTES, Out);
		if (decodedLen < 0)
			return null;
		return Out;
	}
	static int getBYTE(byte[] buf, int pos)
	{
		int wh = buf[pos];
		if (wh < 0)
			wh += 256;
		return wh;
	}

	int writed(int pos, int what)
	{
		int len=m_dest.length;
		// When the next write would reach the end, grows the buffer by 4097 bytes and copies the
		// old contents across.
		if ((pos+1)>=len)
		{
			int i;
			byte[]n=new byte[len+1+4096];
			
			for(i=0;i<len;i++)
				n[i]=m_dest[i];
			m_dest=n;
		}
		m_dest[pos++]=(byte) what;
		return pos;
	}
}
