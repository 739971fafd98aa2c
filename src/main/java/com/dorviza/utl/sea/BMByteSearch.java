package com.dorviza.utl.sea;

/**
 * Boyer-Moore (Horspool) search for a fixed byte pattern in a byte buffer.
 */
public class BMByteSearch
{
	private byte[] iPattern;
	/** for each byte value: how far the pattern may move when that byte is under its last position */
	private int[] iSkip = new int[256];

	public BMByteSearch(String aPattern)
	{
		// getBytes uses the platform default charset, so non-ASCII patterns depend on it.
		this(aPattern.getBytes());
	}

	public BMByteSearch(byte[] aPattern)
	{
		iPattern = aPattern.clone();
		int last = iPattern.length - 1;
		for (int i = 0; i < iSkip.length; i++)
		{
			iSkip[i] = iPattern.length;
		}
		// The last position is left out so its byte keeps the full shift unless it also occurs
		// earlier. "abcab" gives a=1, b=3, c=2 and 5 for all other bytes.
		for (int i = 0; i < last; i++)
		{
			iSkip[iPattern[i] & 0xFF] = last - i;
		}
	}

	public int getPatternLength()
	{
		return iPattern.length;
	}

	/**
	 * Returns the index in aBuf (counted from 0, not from aStart) of the first whole match within
	 * aBuf[aStart, aStart+aLen), or -1 when there is none.
	 */
	public int search(byte[] aBuf, int aStart, int aLen)
	{
		int last = iPattern.length - 1;
		int end = aStart + aLen;
		// An empty pattern matches at aStart. aStart + aLen must not exceed aBuf.length.
		for (int pos = aStart; pos + last < end; pos += iSkip[aBuf[pos + last] & 0xFF])
		{
			int i = last;
			while (i >= 0 && aBuf[pos + i] == iPattern[i])
			{
				i--;
			}
			if (i < 0)
			{
				return pos;
			}
		}
		return -1;
	}
}
