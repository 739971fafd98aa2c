/*
 * Orders String operands with String.compareTo, which compares UTF-16 code units, so "Z" sorts
 * before "a".
 */
package com.ralletor.bg.core.server.utl;

public class StringCompare implements Compare {

	@Override
	public boolean lessThan(final Object l, final Object r) {
		return ((String)l).compareTo((String)r) < 0;
	}

	@Override
	public boolean lessThanOrEqual(final Object l, final Object r) {
		return ((String)l).compareTo((String)r) <= 0;
	}

}
