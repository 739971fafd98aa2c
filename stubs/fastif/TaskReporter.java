// Stand-in for the outside workflow-server product: client of its task reporter on a host; no host is reachable here.
package fastif;

public class TaskReporter
{
	private String iHost;

	public TaskReporter(String aHost)
	{
		iHost = aHost;
	}

	public void Free()
	{
	}
}
