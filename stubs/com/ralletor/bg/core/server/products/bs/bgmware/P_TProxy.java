// Stand-in for the outside workflow-server product: client of the product server on a host; it is never enabled or licensed here.
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.session.ProductManager;

public class P_TProxy
{
	private String iHost;

	public P_TProxy(String aHost)
	{
		iHost = aHost;
	}

	/**
	 * Whether the product server is installed and licensed: never here.
	 */
	public boolean isEnabledAndHasLicense()
	{
		return false;
	}

	/**
	 * A session on the product server; its lookups find nothing.
	 */
	public ProductManager createProductManager()
	{
		return new ProductManager();
	}

	public void CancelConnection()
	{
	}
}
