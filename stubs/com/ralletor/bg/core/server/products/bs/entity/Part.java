// Stand-in for the outside workflow-server product: a part of the product server (none is ever found here).
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

public class Part
{
	private BG_TURL iURL;

	private Part()
	{
	}

	public BG_TURL getURL()
	{
		return iURL;
	}
}
