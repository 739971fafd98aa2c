// Stand-in for the outside workflow-server product's UI library: facts about the platform.
package com.ralletor.bg.core.server.ui.general;

public final class BG_TSystem
{
	public static final boolean MAC_OS_X = System.getProperty("os.name", "").startsWith("Mac OS X");

	private BG_TSystem()
	{
	}
}
