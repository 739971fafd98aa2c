/*
 * Wraps a JMF Acknowledge message: three constructors pass the fixed family name and a type to
 * JDFPMessage, and the fourth adopts an existing message.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFAcknowledge;
import org.cip4.jdflib.jmf.JDFMessage;

/**
 * Imitation of org.cip4.jdflib.jmf.JDFAcknowledge
 * 
 */
public class JDFPAcknowledge extends JDFPMessage {
    
    
    private static final String sFamily = "Acknowledge";

	public JDFPAcknowledge(String type) { 
		super(sFamily, type);
	}

    public JDFPAcknowledge(String type, String senderid) {
	    super(sFamily, type, senderid);
    }
    
    public JDFPAcknowledge(String type, JDFDoc doc) { 
		super(sFamily, type, doc);
	}
    
    public JDFPAcknowledge(JDFMessage ack) {
		super(ack);
	}
	
	public JDFAcknowledge getAcknowledge() {
		// Throws ClassCastException if the wrapped message is not a JDFAcknowledge, which the
		// JDFMessage constructor does not prevent.
		return (JDFAcknowledge)getMessage();
	}

}
