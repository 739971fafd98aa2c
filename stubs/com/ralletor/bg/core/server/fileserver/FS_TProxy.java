// Stand-in for the outside workflow-server product: client of the file server on a host; no host is reachable here.
package com.ralletor.bg.core.server.fileserver;

public class FS_TProxy
{
	public FS_TProxy(String aHost)
	{
	}

	public void CancelConnection()
	{
	}
}
