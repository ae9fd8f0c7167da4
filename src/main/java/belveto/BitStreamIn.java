/*
 * Reads bit fields of up to 12 bits, least significant bit first, from the array given to set,
 * which rewinds the stream. b1 is the current byte and iSB counts its still-unread high bits.
 */
package belveto;

public class BitStreamIn {
	int b1;
	int[] code_mask;
	int iS;
	int iSB;
	int mask[] = new int[9];
	int nS;
	byte pS[];

	public BitStreamIn() {
		mask[0] = 0;
		mask[1] = 1;
		mask[2] = 3;
		mask[3] = 7;
		mask[4] = 15;
		mask[5] = 31;
		mask[6] = 63;
		mask[7] = 127;
		mask[8] = 255;

		code_mask = new int[13];
		code_mask[0] = 0;
		code_mask[1] = 1;
		code_mask[2] = 3;
		code_mask[3] = 7;
		code_mask[4] = 15;
		code_mask[5] = 31;
		code_mask[6] = 63;
		code_mask[7] = 127;
		code_mask[8] = 255;
		code_mask[9] = 511;
		code_mask[10] = 1023;
		code_mask[11] = 2047;
		code_mask[12] = 4095;

	}

	int getbyte() { // Retrieves an (unsigned !!!) byte
		int wh = pS[iS++];
		if (wh < 0)
			wh += 256;
		return wh;
	}

	/**
	 * The bytes 0xB4, 0x0F read as 3, 3 and 4 bits give 4, 6 and 14. The last value joins the top
	 * two bits of 0xB4 with the low two bits of 0x0F.
	 */
	int readd(int nbits) {
		if (iSB == 0) {
			b1 = getbyte();
			iSB = 8;
		}
		int ret = b1 >> (8 - iSB);
		while (nbits > iSB) {
			b1 = getbyte();
			ret |= b1 << iSB;
			iSB += 8;
		}
		iSB -= nbits;
		ret &= code_mask[nbits];
		return ret;
	}

	void set(byte buf[], int size) {

		pS = buf;
		iSB = 0;
		iS = 0;
		nS = size;
	}

}
