// Stand-in for the outside workflow-server product: a session on the product server; its lookups find nothing here.
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;

public class ProductManager
{
	/**
	 * @return null: no part is known
	 */
	public Part getPartFromName(String aName)
	{
		return null;
	}

	/**
	 * @return null: no product is known
	 */
	public Product getProductFromProdID(String aProdID)
	{
		return null;
	}
}
