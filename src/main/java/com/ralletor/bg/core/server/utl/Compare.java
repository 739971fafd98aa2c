package com.ralletor.bg.core.server.utl;

/**
 * The ordering SortVector sorts by.
 */
public interface Compare
{
	/**
	 * The two methods describe one ordering and have to agree with each other.
	 */
	public boolean lessThan(Object aLeft, Object aRight);

	public boolean lessThanOrEqual(Object aLeft, Object aRight);
}
