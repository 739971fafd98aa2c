// Stand-in for the outside workflow-server product: client of the settings store of its job-management server; the server is not reachable here.
package com.ralletor.bg.core.server.elm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
	 * A setting value as stored: the serialized object.
	 */
	public byte[] Object2Bytes(Hashtable aObj) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(aObj);
		out.close();
		return bytes.toByteArray();
	}

	public Object Bytes2Object(byte[] aBytes) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(aBytes));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}
}
