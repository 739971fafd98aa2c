// Stand-in for the outside workflow-server product: client of the job server on a host; no host is reachable here.
package com.ralletor.bg.core.server.elm.job;

public class J_TProxy
{
	private String iHost;

	public J_TProxy(String aHost)
	{
		iHost = aHost;
	}

	/**
	 * @throws Exception always: the job server cannot be reached
	 */
	public J_TCustomerWrapper GetCustomer(String aCustomerId) throws Exception
	{
		throw Unreachable("GetCustomer");
	}

	/**
	 * @throws Exception always: the job server cannot be reached
	 */
	public byte[] RetrieveMiscSetting(String aPrefix, String aKey) throws Exception
	{
		throw Unreachable("RetrieveMiscSetting");
	}

	/**
	 * @throws Exception always: the job server cannot be reached
	 */
	public Object Bytes2Object(byte[] aBytes) throws Exception
	{
		throw Unreachable("Bytes2Object");
	}

	/**
	 * @throws Exception always: the job server cannot be reached
	 */
	public J_TJobWrapper GetJob(String aJID) throws Exception
	{
		throw Unreachable("GetJob");
	}

	/**
	 * @throws Exception always: the job server cannot be reached
	 */
	public J_TJobWrapper GetJobByOrder(String aOrderId, String aSubOrderId) throws Exception
	{
		throw Unreachable("GetJobByOrder");
	}

	/**
	 * @throws Exception always: the job server cannot be reached
	 */
	public J_TJobWrapper[] GetJobsByOrder(String aOrderId) throws Exception
	{
		throw Unreachable("GetJobsByOrder");
	}

	public void CancelConnection()
	{
	}

	private Exception Unreachable(String aCall)
	{
		return new Exception("Job server on " + iHost + " could not be reached (call " + aCall + ").");
	}
}
