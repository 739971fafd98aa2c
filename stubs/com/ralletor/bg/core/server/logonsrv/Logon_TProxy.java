// Stand-in for the outside workflow-server product: client of the logon/licence server on a host; no licence is ever granted here.
package com.ralletor.bg.core.server.logonsrv;

public class Logon_TProxy
{
	private String iHost;

	public Logon_TProxy(String aHost)
	{
		iHost = aHost;
	}

	/**
	 * Whether the licence feature aFeature is granted: never, as the licence server is not reachable.
	 */
	public boolean FlexInfo(String aFeature)
	{
		return false;
	}

	public void CancelConnection()
	{
	}
}
