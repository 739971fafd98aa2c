// Stand-in for the outside workflow-server product: client of its ticket launcher on a host; no host is reachable here.
package fastif;

public class TicketLauncher
{
	private String iHost;
	private boolean iTryConvert;

	public TicketLauncher(String aHost)
	{
		iHost = aHost;
	}

	/**
	 * Whether tickets are converted when they do not fit as given.
	 */
	public void SetTryConvert(boolean aTry)
	{
		iTryConvert = aTry;
	}

	public void Free()
	{
	}
}
