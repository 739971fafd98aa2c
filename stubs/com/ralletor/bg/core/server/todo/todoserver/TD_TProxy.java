// Stand-in for the outside workflow-server product: client of the to-do server on a host; no host is reachable here.
package com.ralletor.bg.core.server.todo.todoserver;

public class TD_TProxy
{
	public TD_TProxy(String aHost)
	{
	}

	public void CancelConnection()
	{
	}
}
