// Stand-in for the outside workflow-server product: a mutable whole-number value (kept as given, not masked).
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

public class BG_TUInt8 implements Serializable
{
	private int iValue;

	public BG_TUInt8(int aValue)
	{
		iValue = aValue;
	}

	public int intValue()
	{
		return iValue;
	}

	public void setValue(int aValue)
	{
		iValue = aValue;
	}

	@Override
	public boolean equals(Object aObj)
	{
		return aObj != null && aObj.getClass() == getClass() && ((BG_TUInt8)aObj).iValue == iValue;
	}

	@Override
	public int hashCode()
	{
		return iValue;
	}

	@Override
	public String toString()
	{
		return Integer.toString(iValue);
	}
}
