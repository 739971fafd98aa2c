/*
 * Orders boxed Double operands for the Compare interface by their primitive values; each argument
 * must be a non-null Double.
 */
package com.ralletor.bg.core.server.utl;

public class DoubleCompare implements Compare {

	@Override
	public boolean lessThan(final Object l, final Object r) {
		return ((Double)l).doubleValue() < ((Double)r).doubleValue();
	}

	@Override
	public boolean lessThanOrEqual(final Object l, final Object r) {
		return ((Double)l).doubleValue() <= ((Double)r).doubleValue();
	}

}
