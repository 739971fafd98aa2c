// Stand-in for the outside workflow-server product: fills template names from the configuration server, which is not reachable here.
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;

public class T_TCFS
{
	private T_TCFS()
	{
	}

	/**
	 * Would define in aName the template names the configuration server keeps for aProduct under
	 * aTable/aScope (for aType).
	 * @throws Exception always: the configuration server cannot be reached
	 */
	public static void FillTempl(T_TName aName, CFS_TProxy aCFS, String aProduct, String aTable, String aScope, Object aData, String aType) throws Exception
	{
		throw new Exception("Configuration server could not be reached: template names " + aTable + "/" + aScope + " of " + aProduct + " not filled.");
	}
}
