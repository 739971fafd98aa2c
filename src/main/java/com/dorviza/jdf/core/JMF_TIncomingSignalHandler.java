/*
 * Handles incoming JMF signals by creating a new inner handler for each message. That handler
 * answers KnownMessages queries directly and queues every other signal on this outer handler
 * without returning a response.
 */
package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

class JMF_TIncomingSignalHandler extends JMF_TPluggableMsgHandler {
	
	JMF_TIncomingSignalHandler(String Name) {
		super(Name);
	}
	
	@Override
	public JMF_IMessageHandler GetHandler(JDFPMessage thisMessage)
	{
		THandler th=new THandler();
		return th;
	}

	private class THandler extends JMF_IMessageHandler {
		@Override
		public JDFPResponse handle() throws JDF_ENotSupportedException
		{			
			String jmfType = getMessage().getType();
			sLogger.debug("handle for "+jmfType);	
			JDFPResponse retval = getResponse();
			// The return code is set to 0 before the type check, so it applies in both branches
			// whenever a response exists.
			if( retval != null ){
				retval.getResponse().setReturnCode(0);
			}
			if("KnownMessages".equals(jmfType)){
				AddKnownMessages(null,null);
				// The response is fetched again here and may still be null if it was null above.
				return getResponse();
			}
			// any other signal is queued on the outer handler; no direct response
			JMF_TIncomingSignalHandler.this.Submit(this);
			return null;
		}
	} // /THandler

	/**
	 * This handler uses neither collaborator, so both setters are left empty.
	 */
	@Override
	public void setDeviceManagerFactory(DeviceManagerFactory df){
		// NOP
	}
	
	@Override
	public void setProxyProvider(JDF_TProxyProvider proxyProvider) {
		// NOP
	}
} // /TIncomingSignalHandler
