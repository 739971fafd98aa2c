package com.ralletor.bg.core.server.utl;

/**
 * One key/value pair of a Cache; entries whose keys fall into the same bucket are chained through
 * iCollision.
 */
class CacheEntry
{
	Object iKey;
	Object iValue;
	CacheEntry iCollision;
	/** the Cache's use count at the last put or get, for dropping the least recently used entry */
	long iUsed;

	/**
	 * aCollision is the bucket's old head, so the new entry goes first in the chain.
	 */
	CacheEntry(Object aKey, Object aValue, CacheEntry aCollision)
	{
		iKey = aKey;
		iValue = aValue;
		iCollision = aCollision;
	}
}
