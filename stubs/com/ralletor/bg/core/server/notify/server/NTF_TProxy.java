// Stand-in for the outside workflow-server product: client of the notification server on a host; no host is reachable here.
package com.ralletor.bg.core.server.notify.server;

import java.util.Observer;

public class NTF_TProxy
{
	private String iHost;

	public NTF_TProxy(String aHost)
	{
		iHost = aHost;
	}

	public void CancelConnection()
	{
	}

	/**
	 * @throws Exception always: the notification server cannot be reached
	 */
	public NTF_IUploadLink GetUploadLink(Observer aObs) throws Exception
	{
		throw new Exception("Notification server on " + iHost + " could not be reached (call GetUploadLink).");
	}
}
