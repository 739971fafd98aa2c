// Stand-in for the outside workflow-server product: client of the ticket server on a host; no host is reachable here.
package com.ralletor.bg.core.server.ticket;

public class AT_TProxy
{
	public AT_TProxy(String aHost)
	{
	}

	public void CancelConnection()
	{
	}
}
