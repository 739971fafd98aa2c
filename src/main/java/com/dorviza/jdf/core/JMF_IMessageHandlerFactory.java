/*
 * Factory contract that returns the message handler for an incoming message, after device manager
 * and proxy providers have been injected.
 */
package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;

/**
* factory for the jmf message handlers
*/

public interface JMF_IMessageHandlerFactory
	{
	public void setDeviceManagerFactory(DeviceManagerFactory aDM);

	public void setProxyProvider(JDF_TProxyProvider aPP);

	public JMF_IMessageHandler GetHandler(JDFPMessage aMess);
	}
