package com.dorviza.utl.sea;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BMByteSearchTest
{
	/**
	 * BMByteSearchStream compares search's result with its buffer position: the index counts from
	 * the start of the buffer, and only whole matches inside [start, start+len) count.
	 */
	@Test
	public void testSearchGivesBufferIndexWithinRange()
	{
		BMByteSearch bm = new BMByteSearch("<?x");
		byte[] buf = "<?x..<?x...<?x".getBytes();
		assertEquals(0, bm.search(buf, 0, buf.length));
		assertEquals(5, bm.search(buf, 1, buf.length - 1));
		assertEquals(-1, bm.search(buf, 6, 7));
		assertEquals(11, bm.search(buf, 6, 8));
	}
}
