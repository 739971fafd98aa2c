// Stand-in for the outside workflow-server product: client of the settings store of its job-management server; the server is not reachable here.
package com.ralletor.bg.core.server.elm;

import java.util.Hashtable;

public class ELM_TProxy
{
	/**
	 * @throws Exception always: the server cannot be reached
	 */
	public String[] ListMiscSetting(String aPrefix) throws Exception
	{
		throw new Exception("Job-management server could not be reached (call ListMiscSetting " + aPrefix + ").");
	}

	/**
	 * @throws Exception always: the server cannot be reached
	 */
	public byte[] RetrieveMiscSetting(String aPrefix, String aKey) throws Exception
	{
		throw new Exception("Job-management server could not be reached (call RetrieveMiscSetting " + aPrefix + "/" + aKey + ").");
	}

	/**
	 * @throws Exception always: the server cannot be reached
	 */
	public void StoreMiscSetting(String aPrefix, String aKey, byte[] aValue) throws Exception
	{
		throw new Exception("Job-management server could not be reached (call StoreMiscSetting " + aPrefix + "/" + aKey + ").");
	}

	/**
	 * @throws Exception always: the server cannot be reached
	 */
	public byte[] Object2Bytes(Hashtable aObj) throws Exception
	{
		throw new Exception("Job-management server could not be reached (call Object2Bytes).");
	}

	/**
	 * @throws Exception always: the server cannot be reached
	 */
	public Object Bytes2Object(byte[] aBytes) throws Exception
	{
		throw new Exception("Job-management server could not be reached (call Bytes2Object).");
	}
}
