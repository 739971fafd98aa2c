package com.ralletor.bg.core.server.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheTest
{
	/**
	 * "Aa" and "BB" have the same hash code, so they share a chain; a full cache drops the least
	 * recently used entry (here "Aa", behind "BB" in the chain), and the rest of the chain stays.
	 */
	@Test
	public void testCollisionsAndLeastRecentlyUsed()
	{
		Cache c = new Cache(3);
		c.put("Aa", "1");
		c.put("BB", "2");
		c.put("C", "3");
		assertEquals("2", c.get("BB"));
		c.put("C", "3b");
		c.put("D", "4");
		assertNull(c.get("Aa"));
		assertEquals("2", c.get("BB"));
		assertEquals("3b", c.get("C"));
		assertEquals("2", c.remove("BB"));
		assertNull(c.get("BB"));
		assertEquals("4", c.get("D"));
	}
}
