// Stand-in for the outside workflow-server product: RPC client of a named server; no server is reachable, so every RPC fails naming it.
package com.ralletor.bg.core.server.bgmware;

public class BGM_TClient
{
	private String iHost;
	private String iServerName;

	public BGM_TClient(String aHost, String aServerName)
	{
		iHost = aHost;
		iServerName = aServerName;
	}

	/**
	 * The name this process gives itself towards the servers.
	 */
	public static void SetClientIdentification(String aId)
	{
	}

	public void CancelConnection()
	{
	}

	/**
	 * Calls aMethod on the server with aArgs, waiting at most aTimeoutMs (-1: no limit).
	 * @throws Exception always: the server cannot be reached
	 */
	public Object RPC(int aTimeoutMs, String aMethod, Object... aArgs) throws Exception
	{
		throw new Exception("Server " + iServerName + " on " + iHost + " could not be reached (call " + aMethod + ").");
	}
}
