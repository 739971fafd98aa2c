// Stand-in for the outside workflow-server product: client of its MS server on a host; no host is reachable here.
package com.ralletor.bg.core.server.elm.ms;

public class MS_TProxy
{
	public MS_TProxy(String aHost)
	{
	}

	public void CancelConnection()
	{
	}
}
