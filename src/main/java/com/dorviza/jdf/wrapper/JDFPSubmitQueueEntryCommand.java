/*
 * Builds or wraps a SubmitQueueEntry command, fixing the type name passed to JDFPCommand, and
 * exposes its first QueueSubmissionParams element through a JDFPQueueSubmissionParams wrapper.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;

/**
 * Imitation of org.cip4.jdflib.jmf.JDFSubmitQueueEntryCommand 
 * 
 */

public class JDFPSubmitQueueEntryCommand extends JDFPCommand {
    
    
    private static final String sType = "SubmitQueueEntry";

    
    public JDFPSubmitQueueEntryCommand() { super(sType); }

	public JDFPSubmitQueueEntryCommand(String senderid) { 
		super(sType, senderid); 
	}

    public JDFPSubmitQueueEntryCommand(JDFDoc doc) { super(sType, doc); }
    
    public JDFPSubmitQueueEntryCommand (JDFMessage message) { super(message); }
    
    
    public JDFPQueueSubmissionParams getQueueSubmissionParams() {
        // Asks for the first QueueSubmissionParams, creating it when missing, so a fresh command
        // gains one on the first call; null is returned only if jdflib yields none.
        JDFQueueSubmissionParams x = getMessage().getCreateQueueSubmissionParams(0);
        if (x != null) 
			return new JDFPQueueSubmissionParams (x);
		else
			return null;
    }

}
