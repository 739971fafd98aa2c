// Stand-in for the outside workflow-server product: a product of the product server (none is ever found here).
package com.ralletor.bg.core.server.products.bs.entity;

import java.util.ArrayList;
import java.util.Collection;

public class Product
{
	private Collection iParts = new ArrayList();

	private Product()
	{
	}

	/**
	 * The product's ProductPart entries.
	 */
	public Collection getParts()
	{
		return iParts;
	}
}
