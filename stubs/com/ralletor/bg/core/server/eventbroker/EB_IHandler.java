// Stand-in for the outside workflow-server product: receiver of event-broker events.
package com.ralletor.bg.core.server.eventbroker;

import java.util.Hashtable;

public interface EB_IHandler
{
	void HandleEvent(Hashtable aEvent);
}
