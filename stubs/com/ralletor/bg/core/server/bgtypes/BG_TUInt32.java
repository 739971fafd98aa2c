// Stand-in for the outside workflow-server product: a whole-number value (kept as given, not masked).
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

public class BG_TUInt32 implements Serializable
{
	private long iValue;

	public BG_TUInt32(long aValue)
	{
		iValue = aValue;
	}

	@Override
	public boolean equals(Object aObj)
	{
		return (aObj instanceof BG_TUInt32) && ((BG_TUInt32)aObj).iValue == iValue;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(iValue);
	}

	@Override
	public String toString()
	{
		return Long.toString(iValue);
	}
}
