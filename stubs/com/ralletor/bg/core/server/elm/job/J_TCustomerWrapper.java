// Stand-in for the outside workflow-server product: a customer of the job server (none is ever got here, as the server is not reachable).
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.templatenames.T_TName;

public class J_TCustomerWrapper
{
	private String iJobLocation;

	private J_TCustomerWrapper()
	{
	}

	public String getJobLocation()
	{
		return iJobLocation;
	}

	/**
	 * Would give the customer's template names their values; this customer holds none.
	 */
	public void FillTemplate(T_TName aName)
	{
	}
}
