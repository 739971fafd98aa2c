package com.ralletor.bg.core.server.utl;

/**
 * A hash table holding at most size entries: putting a new key into a full cache drops the least
 * recently used entry (put or get). Keys are compared with equals.
 */
public class Cache
{
	private CacheEntry[] iEntries;
	private int iCount;
	private long iUseCount;

	public Cache(int aSize)
	{
		// aSize must be above 0: Index takes the hash modulo the length.
		iEntries = new CacheEntry[aSize];
	}

	public synchronized void clear()
	{
		for (int i = 0; i < iEntries.length; i++)
		{
			iEntries[i] = null;
		}
		iCount = 0;
	}

	/**
	 * Returns null when the key is not cached.
	 */
	public synchronized Object get(Object aKey)
	{
		// aKey must not be null: Index calls its hashCode.
		for (CacheEntry en = iEntries[Index(aKey)]; en != null; en = en.iCollision)
		{
			if (en.iKey.equals(aKey))
			{
				// Every access takes a new, larger number, so the smallest iUsed is the least
				// recently used.
				en.iUsed = ++iUseCount;
				return en.iValue;
			}
		}
		return null;
	}

	/**
	 * Replaces the value of a cached key, else adds the pair at the head of its bucket's chain.
	 */
	public synchronized void put(Object aKey, Object aValue)
	{
		int idx = Index(aKey);
		for (CacheEntry en = iEntries[idx]; en != null; en = en.iCollision)
		{
			if (en.iKey.equals(aKey))
			{
				en.iValue = aValue;
				en.iUsed = ++iUseCount;
				return;
			}
		}
		// iCount counts entries, not buckets; chains let several entries share one bucket.
		if (iCount >= iEntries.length)
		{
			RemoveLeastRecentlyUsed();
		}
		// iEntries[idx] is read after the eviction, which may have unlinked the head of this very
		// chain.
		iEntries[idx] = new CacheEntry(aKey, aValue, iEntries[idx]);
		iEntries[idx].iUsed = ++iUseCount;
		iCount++;
	}

	/**
	 * Returns the value removed, or null when the key was not cached.
	 */
	public synchronized Object remove(Object aKey)
	{
		int idx = Index(aKey);
		CacheEntry prev = null;
		for (CacheEntry en = iEntries[idx]; en != null; prev = en, en = en.iCollision)
		{
			if (en.iKey.equals(aKey))
			{
				Unlink(idx, prev, en);
				return en.iValue;
			}
		}
		return null;
	}

	/**
	 * Scans every chain, so each eviction costs time in proportion to the size.
	 */
	private void RemoveLeastRecentlyUsed()
	{
		CacheEntry oldest = null, oldestPrev = null, prev;
		int oldestIdx = -1;
		for (int i = 0; i < iEntries.length; i++)
		{
			prev = null;
			for (CacheEntry en = iEntries[i]; en != null; prev = en, en = en.iCollision)
			{
				if (oldest == null || en.iUsed < oldest.iUsed)
				{
					oldest = en;
					oldestPrev = prev;
					oldestIdx = i;
				}
			}
		}
		if (oldest != null)
		{
			Unlink(oldestIdx, oldestPrev, oldest);
		}
	}

	private void Unlink(int aIdx, CacheEntry aPrev, CacheEntry aEntry)
	{
		if (aPrev == null)
		{
			iEntries[aIdx] = aEntry.iCollision;
		}
		else
		{
			aPrev.iCollision = aEntry.iCollision;
		}
		iCount--;
	}

	private int Index(Object aKey)
	{
		// The mask clears the sign bit so negative hash codes give a valid index. A hash of -7
		// gives 2147483641 % 10 = 1.
		return (aKey.hashCode() & 0x7FFFFFFF) % iEntries.length;
	}
}
