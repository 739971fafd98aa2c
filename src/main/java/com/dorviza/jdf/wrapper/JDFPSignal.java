/*
 * Wraps a JMF Signal message: constructors pass the fixed family name to JDFPMessage or adopt an
 * existing message, and the refID accessors read and write that attribute on the cast JDFSignal.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFSignal;

public class JDFPSignal extends JDFPMessage {
    
    
    private static final String sFamily = "Signal";

    
    public JDFPSignal(String type) {
        super(sFamily, type);
    }

    
    public JDFPSignal(String type, String senderid) {
        super(sFamily, type, senderid);
    }

    
    public JDFPSignal(String type, JDFDoc doc) {
        super(sFamily, type, doc);
    }

    
    public JDFPSignal(JDFMessage message) {
        super(message);
    }

    
    public JDFSignal getSignal() {
        return (JDFSignal)getMessage();
    }

	public String getRefID() {
		// Goes through getSignal, so a message that is not a Signal throws ClassCastException.
		return getSignal().getrefID();
	}
	
	public void setRefID(String x) {
		getSignal().setrefID(x);
	}
}
