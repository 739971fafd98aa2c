// Stand-in for the outside workflow-server product: client of its task reporter on a host; no host is reachable here.
package fastif;

public class TaskReporter
{
	public TaskReporter(String aHost)
	{
	}

	public void Free()
	{
	}
}
