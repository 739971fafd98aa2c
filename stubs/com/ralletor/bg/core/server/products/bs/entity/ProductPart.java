// Stand-in for the outside workflow-server product: the link of a product to one of its parts (none is ever found here).
package com.ralletor.bg.core.server.products.bs.entity;

public class ProductPart
{
	private Part iPart;

	private ProductPart()
	{
	}

	public Part getPart()
	{
		return iPart;
	}
}
