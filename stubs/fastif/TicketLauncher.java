// Stand-in for the outside workflow-server product: client of its ticket launcher on a host; no host is reachable here.
package fastif;

public class TicketLauncher
{
	public TicketLauncher(String aHost)
	{
	}

	/**
	 * Whether tickets are converted when they do not fit as given.
	 */
	public void SetTryConvert(boolean aTry)
	{
	}

	public void Free()
	{
	}
}
