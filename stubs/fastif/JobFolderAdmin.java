// Stand-in for the outside workflow-server product: client of its job folder administration on a host; no host is reachable here.
package fastif;

public class JobFolderAdmin
{
	public JobFolderAdmin(String aHost)
	{
	}

	public void Free()
	{
	}
}
