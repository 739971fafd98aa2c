package com.dorviza.jdf.qmon;

import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFSignal;

/**
 * Handler of JMF that is received.
 *
 */
public class QM_TSubscriptionDataHandler implements JMF_IMessageHandlerFactory {
	
	private static Logger sLogger = Logger.getLogger(QM_TSubscriptionDataHandler.class);

	/* (non-Javadoc)
	 * @see com.dorviza.jdf.core.JMF_IMessageHandlerFactory#setProxyProvider(com.dorviza.jdf.core.JDF_TProxyProvider)
	 */
	public void setProxyProvider(JDF_TProxyProvider aPP) {
	}

	/* (non-Javadoc)
	 * @see com.dorviza.jdf.core.JMF_IMessageHandlerFactory#setDeviceManagerFactory(com.dorviza.jdf.core.DeviceManagerFactory)
	 */
	public void setDeviceManagerFactory(DeviceManagerFactory aD) {
	}
	
	/**
	 * Get the proper JMF_IMessageHandler to handle the signals.
	 */
	public JMF_IMessageHandler GetHandler(JDFPMessage aMessage) {
		return new TSubscriptionDataHandler(aMessage);
	}

	/**
	 * Handler for incoming JMF messages.
	 *
	 */
	static class TSubscriptionDataHandler extends JMF_IMessageHandler {

		/**
		 * Create the TSubscriptionDataHandler message handler.
		 * @param aMessage The JMF message.
		 */
		TSubscriptionDataHandler(JDFPMessage aMessage) {
			this.setMessage(aMessage);
		}
		/* (non-Javadoc)
         * @see com.dorviza.jdf.core.JMF_IMessageHandler#handle()
         */
        @Override
		public JDFPResponse handle() throws JDF_ENotSupportedException {

			try {

				// This handler assumes every message it gets is a signal; any other kind fails the
				// cast and is reported through the catch below.
				JDFSignal lSignal = (JDFSignal)this.getMessage().getMessage();

				// Get the JDF document out of the signal.
				JDFDoc lDoc = lSignal.getOwnerDocument_JDFElement();

				// Get the reference ID of the signal.
				String lStatus = lSignal.getrefID();
				// An empty reference ID is handled the same as a missing one.
				if ((lStatus!=null) && (lStatus.length()<=0)) lStatus = null;

				// Values passed with the "sr" change, in this order: the request query string, the
				// reference ID or null, and the signal document.
				Object [] lPars = new Object[3];
				
				lPars[0] = GetContextObj("Http.QueryString");
				lPars[1] = lStatus;
				lPars[2] = lDoc;
				QM_TFW.GetInstance().SubmitPropertyChange("sr", Boolean.FALSE, lPars);
			} catch (Exception e) {
				sLogger.error(e);
				throw new JDF_ENotSupportedException(e);
			}
			return this.getResponse();
		}

	}
}
