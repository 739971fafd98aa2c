// Stand-in for the outside workflow-server product: a job of the job server (none is ever got here, as the server is not reachable).
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.templatenames.T_TName;

public class J_TJobWrapper
{
	private String iCustomer;
	private String iSubOrderId;

	private J_TJobWrapper()
	{
	}

	public String getCustomer()
	{
		return iCustomer;
	}

	public String getSubOrderId()
	{
		return iSubOrderId;
	}

	/**
	 * Would give the job's template names their values; this job holds none.
	 */
	public void FillTemplate(T_TName aName)
	{
	}
}
