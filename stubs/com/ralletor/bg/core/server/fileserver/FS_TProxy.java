// Stand-in for the outside workflow-server product: client of the file server on a host; no host is reachable here.
package com.ralletor.bg.core.server.fileserver;

public class FS_TProxy
{
	private String iHost;

	public FS_TProxy(String aHost)
	{
		iHost = aHost;
	}

	public void CancelConnection()
	{
	}
}
