/*
 * Builds handlers for JMF query messages. The factory ignores the provider and device-manager
 * setters and returns a new handler for each message. The handler reads the message type and sets
 * return code 0 on the response, and for a KnownMessages query it passes the Resource and Status
 * query names to AddKnownMessages.
 */
package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import org.apache.log4j.Logger;
import org.cip4.jdflib.jmf.JDFResponse;

/**
 * Handle reception of Query message
 * 
 * 
 */
class JMF_TQueryMsgHandler implements JMF_IMessageHandlerFactory
{
	private static Logger sLogger = Logger.getLogger(JMF_TQueryMsgHandler.class);

	private static final String sKnownMessages = "KnownMessages";

	/**
	 * Branches pick names here by the sQResource and sQStatus indices, so reordering this array
	 * changes which type each branch matches.
	 */
	private static final String[] sQueries =
	{ "Resource", "Status" };

	private static final short sQResource = 0;
	private static final short sQStatus = 1;

	public void setProxyProvider(JDF_TProxyProvider aProvider)
	{
	}

	public void setDeviceManagerFactory(DeviceManagerFactory aFactory)
	{
	}

	public JMF_IMessageHandler GetHandler(JDFPMessage msg)
	{
		// The message argument is not used, and each call gets a fresh handler, so nothing is
		// shared between messages.
		return new THandler();
	}

	private class THandler extends JMF_IMessageHandler
	{
		public JDFPResponse handle() throws JDF_ENotSupportedException
		{
			String c = getMessage().getType();
			sLogger.debug("handle for " + c);
			JDFResponse rp = getResponse().getResponse();
			// The code is set before any branch is chosen, so unmatched types also come back with
			// code 0.
			rp.setReturnCode(0);
			if (sKnownMessages.equals(c))
			{
				AddKnownMessages(null, sQueries);
			}
			else if (sQueries[sQResource].equals(c))
			{}
			else if (sQueries[sQStatus].equals(c))
			{}
			return getResponse();
		}
	}
}
