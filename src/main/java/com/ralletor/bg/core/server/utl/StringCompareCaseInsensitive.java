/*
 * Orders String operands ignoring case by upper-casing both in the default locale before
 * compareTo, so "apple" and "APPLE" are equal for lessThanOrEqual.
 */
package com.ralletor.bg.core.server.utl;

public class StringCompareCaseInsensitive implements Compare {

    @Override
    public boolean lessThan(final Object l, final Object r) {
        String ll = ((String) l).toUpperCase();
	String rr = ((String) r).toUpperCase();
        return ll.compareTo(rr) < 0;
    }

    @Override
    public boolean lessThanOrEqual(final Object l, final Object r) {
        String ll = ((String) l).toUpperCase();
	String rr = ((String) r).toUpperCase();
        return ll.compareTo(rr) <= 0;
    }
}
