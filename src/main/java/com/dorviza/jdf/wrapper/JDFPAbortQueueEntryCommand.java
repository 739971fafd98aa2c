package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;

/**
 * Wrapper for an AbortQueueEntry command
 * 
 */

public class JDFPAbortQueueEntryCommand extends JDFPCommand {
    
    
    private static final String sType = "AbortQueueEntry";

	public JDFPAbortQueueEntryCommand () { super(sType); }

	public JDFPAbortQueueEntryCommand (String senderid) { 
		super(sType, senderid); 
	}

    public JDFPAbortQueueEntryCommand (JDFDoc doc) { super(sType, doc); }
    
    public JDFPAbortQueueEntryCommand (JDFMessage message) { super(message); }
    
    
    public JDFPQueueSubmissionParams getQueueSubmissionParams() {
        // Reads the first QueueSubmissionParams, creating it in the message if it is absent.
        JDFQueueSubmissionParams x = getMessage().getCreateQueueSubmissionParams(0);
        if (x != null) 
			return new JDFPQueueSubmissionParams (x);
		else
			return null;
    }

}
