// Stand-in for the outside workflow-server product: a listener for events of a database (DB_TDB.AddDBWatcher).
package com.ralletor.bg.core.server.gen.db;

/**
 * Gets the events a DB_TDB sends to its watchers, such as DB_TEvent.sOpPrepareShutDown before it
 * closes down.
 */
public interface DB_IWatcher
{
	public void HandleEvent(DB_TEvent aEvent);
}
