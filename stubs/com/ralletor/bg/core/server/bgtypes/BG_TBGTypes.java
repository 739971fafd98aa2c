// Stand-in for the outside workflow-server product: the typed-stream settings (only the date-class switch is used here).
package com.ralletor.bg.core.server.bgtypes;

public class BG_TBGTypes
{
	private BG_TBGTypes()
	{
	}

	public static void SetStreamAnyDateClass(boolean aOn)
	{
	}
}
