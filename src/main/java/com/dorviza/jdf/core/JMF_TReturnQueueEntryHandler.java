/*
 * Answers KnownMessages with its one command and queues ReturnQueueEntry messages for forwarding
 * to the listeners; the factory setters do nothing.
 */
package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

/**
 * Class  JMF_TReturnQueueEntryHandler
 * Answers KnownMessages and queues ReturnQueueEntry messages
 * for forwarding to the registered listeners.
*/

 class JMF_TReturnQueueEntryHandler extends JMF_TPluggableMsgHandler
{
	/**
	 * Indexed by sCRQEntry.
	 */
	private static final String[] sCmds = new String[] {"ReturnQueueEntry"};
	private static final short sCRQEntry = 0;

	JMF_TReturnQueueEntryHandler(String anOutCommName)
	  { super(anOutCommName); }

	/**
	 * Every message gets a new THandler; the argument is not used.
	 */
	@Override
	public JMF_IMessageHandler GetHandler(JDFPMessage msg)
	  { return new THandler(); }

	@Override
	public void setDeviceManagerFactory(DeviceManagerFactory aDeviceManagerFactory) {
	}

	@Override
	public void setProxyProvider(JDF_TProxyProvider aProxyProvider) {
	}

	private class THandler extends JMF_IMessageHandler
	  {
	   @Override
	   public JDFPResponse handle()
	     throws JDF_ENotSupportedException
	     {
		  String cmd = getMessage().getType();
		  JMF_TPluggableMsgHandler.sLogger.debug("handle for " + cmd);
		  // Return code 0 is set first, so KnownMessages and unrecognised types both get a
		  // response carrying 0.
		  getResponse().getResponse().setReturnCode(0);
		  if (sKnownMessages.equals(cmd))
		    { AddKnownMessages(sCmds, null); }
	 	  else if (sCmds[sCRQEntry].equals(cmd))
		    {
		     // The handler itself is queued, and Forward later reads its message, files and
		     // context; null is returned in place of an immediate response.
		     JMF_TReturnQueueEntryHandler.this.Submit(this);
		     return null;
		    }
		  return getResponse();
	     }
	  }
}
