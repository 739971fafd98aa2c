/*
 * Orders boxed Integer operands for the Compare interface by their primitive values; each argument
 * must be a non-null Integer.
 */
package com.ralletor.bg.core.server.utl;

public class IntegerCompare implements Compare {

	@Override
	public boolean lessThan(final Object l, final Object r) {
		return ((Integer)l).intValue() < ((Integer)r).intValue();
	}

	@Override
	public boolean lessThanOrEqual(final Object l, final Object r) {
		return ((Integer)l).intValue() <= ((Integer)r).intValue();
	}

}
