/*
 * Parses and validates integer selections written as comma-separated numbers and ranges, such as
 * "1,3-5,9", against an optional list of allowed numbers. parse turns each item into a [start,
 * end] pair, checks every covered number with findNumber, sorts the pairs by start and merges
 * overlapping ones; check validates pairs built elsewhere.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.Vector;

public class NumberSelection {
    /**
     * Allowed numbers, or null to accept any; open ranges take their missing bound from the first
     * or last entry.
     */
    private int []iValidNumbers;

    public NumberSelection(int []validNumbers)
    {
	iValidNumbers = (int [])validNumbers.clone();
    }

    public NumberSelection() {
        iValidNumbers = null;
    }

    public int[][] parse(String numberselection) throws Exception {
	boolean first = true, last = false;
	Vector ret = new Vector(10);
	String next_ = new String(numberselection),
	el, start_, end_;

	while (next_.compareTo("") != 0)
	{
	    int position = next_.indexOf(',');
	    if (position > -1) {
		el = next_.substring(0, position).trim();
		next_ = next_.substring(position+1).trim();
	    }
	    else {
		el = next_;
		next_ = new String("");
		last = true;
	    }
	    // Empty items, as in "1,,2" or a trailing comma, are skipped.
	    if (el.compareTo("") == 0) continue;
	    // Any '-' marks a range, so a leading '-' is an open start rather than a sign.
	    position = el.indexOf('-');
	    if (position > -1) {
		start_ = el.substring(0, position).trim();
		end_ = el.substring(position+1).trim();
		int start_nr, end_nr;
		// An open start is only accepted until the first range has been stored, since first is
		// cleared only by ranges.
		if (start_.compareTo("") == 0) {
		    if (first == false) throw new InvalidRangeException(el); // range is - only in the first element
		    else {
			if (iValidNumbers == null) start_nr = 1;
			else start_nr = iValidNumbers[0];
		    }
		}
		else start_nr = Integer.parseInt(start_);
		// An open end is only accepted in the last item; with no allowed list it becomes 1, so a
		// final "3-" yields the pair [1, 3] after the swap below.
		if (end_ != null && end_.compareTo("") != 0) end_nr = Integer.parseInt(end_);
		else {
		    if (last == false) throw new InvalidRangeException(el); // range is - only in the last element
		    else {
			if (iValidNumbers == null) end_nr = 1;
			else end_nr = iValidNumbers[iValidNumbers.length - 1];
		    }
		}
		if (start_nr > end_nr) { // switch so that start_nr is smaller or equal to end_nr
		    int tmp = start_nr;
		    start_nr = end_nr;
		    end_nr = tmp;
		}
		// check numbers
		boolean valid = findNumber(start_nr);
		if (! valid) throw new InvalidNumberException(start_nr);
		valid = findNumber(end_nr);
		if (! valid) throw new InvalidNumberException(end_nr);
		// Every number inside the range must be allowed too: with allowed {1, 2, 4}, "1-4" fails
		// on 3.
		for (int i = start_nr+1;  i < end_nr; i++) {
		    if (! findNumber(i)) throw new InvalidNumberException(i);
		}
		int []interval = new int[2];
		interval[0] = start_nr;
		interval[1] = end_nr;
		ret.addElement(interval);
		first = false;
	    }
	    else {
		int nr = Integer.parseInt(el);
		boolean valid = findNumber(nr);
		if (! valid) throw new InvalidNumberException(nr);
		int []interval = new int[2];
		interval[0] = nr;
		interval[1] = nr;
		ret.addElement(interval);
	    }
	}

	int [][]retval =  new int[ret.size()][2];
	int i=0;
	Enumeration e = ret.elements();
	while (e.hasMoreElements()) {
	    retval[i] = (int[])e.nextElement();
	    ++i;
	}
	bubbleSortIntArray(retval);

	// Example: "7,1-3,2-5" sorts to [1,3],[2,5],[7,7] and joins to [1,5],[7,7]; touching pairs
	// like [1,3],[4,5] stay apart.
	int[][] retval2 = joinedIntervals(retval);
	return retval2;
    }

    public boolean check(int [][]numberselection)
    {
        return check(numberselection, false);
    }

    /**
     * With sorted false a pair may be given in either order and is scanned from its smaller bound;
     * with sorted true a reversed pair checks nothing. An empty selection passes.
     */
    public boolean check(int[][] numberselection, boolean sorted) {
	if (! sorted)
	{
	    for (int i=0; i < numberselection.length; i++)
	    {
		if (numberselection[i][0] <= numberselection[i][1]) {
		    for (int k = numberselection[i][0]; k <= numberselection[i][1]; k++) {
			if (! findNumber(k)) return false;
		    }
		}
		else {
		    for (int k = numberselection[i][1]; k <= numberselection[i][0]; k++) {
			if (! findNumber(k)) return false;
		    }
		}
	    }
	}
	else
	{
	    for (int i=0; i < numberselection.length; i++)
	    {
		for (int k = numberselection[i][0]; k <= numberselection[i][1]; k++)
		{
		    if (! findNumber(k)) return false;
		}
	    }
	}
	return true;
    }
    private final boolean findNumber(int nr) {
	if (iValidNumbers == null) return true;
	for (int i = 0; i < iValidNumbers.length; i++) {
	    if (nr == iValidNumbers[i]) return true;
	}
	return false;
    }

    private final void bubbleSortIntArray(int [][]nrs)
    {
	boolean ok = false;
	for (int i = 0; i <= nrs.length-2; i++)
	{
	    ok = true;
	    for (int j = 0; j <= nrs.length-2-i; j++)
	    {
		if (nrs[j][0] > nrs[j+1][0])
		{
		    int []tmp = nrs[j];
		    nrs[j] = nrs[j+1];
		    nrs[j+1] = tmp;
		    ok = false;
		}
	    }
	    if (ok) break;
	}
    }

    /**
     * Needs pairs sorted by start. Each pass merges the first neighbouring pair that shares a
     * start or overlaps, marks the absorbed row with start -1 and rebuilds the array one row
     * shorter, until a pass merges nothing; rows are shared with nrs.
     */
    private static final int[][] joinedIntervals(int[][] nrs)
    {
        boolean ok = false;
        int[][] ret = new int[nrs.length][2];
        int i;
        for (i=0; i< nrs.length; i++)
        {
            ret[i] = nrs[i];
        }
        while (true)
        {
        	ok = false;
        	for (i = 0; i <= ret.length-2 && !ok; i++)
        	{
        		int []row1 = ret[i];
        		int []row2 = ret[i+1];
        		if (row1[0] == row2[0])
        		{
        			ok = true;
        			if (row1[1] >= row2[1]) { row2[0] = -1; }
        			else { row1[0] = -1; }
        		}
        		else if (row1[0] < row2[0] && row2[0] <= row1[1])
        		{
        			row1[1] = Math.max(row1[1], row2[1]);
        			row2[0] = -1;
        			ok = true;
        		}
        	}
        	if (!ok) { return ret; }
        	int [][]tmp = new int[ret.length - 1][2];
        	int k = 0;
        	for (int j = 0; j < ret.length; j++)
        	{
        		if (ret[j][0] != -1) { tmp[k++] = ret[j]; }
        	}
        	ret = tmp;
        }
    }
}
