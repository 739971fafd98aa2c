// Stand-in for the outside workflow-server product: client of the colour-management server on a host; no host is reachable here.
package com.ralletor.bg.core.color.cms.javaproxy;

public class CMS_TProxy
{
	public CMS_TProxy(String aHost)
	{
	}
}
