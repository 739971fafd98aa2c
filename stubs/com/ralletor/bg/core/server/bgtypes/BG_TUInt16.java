// Stand-in for the outside workflow-server product: a mutable whole-number value (kept as given, not masked).
package com.ralletor.bg.core.server.bgtypes;

public class BG_TUInt16 extends BG_TUInt8
{
	public BG_TUInt16(int aValue)
	{
		super(aValue);
	}
}
