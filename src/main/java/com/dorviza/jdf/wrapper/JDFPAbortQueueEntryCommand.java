package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQueueEntryDef;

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
    
    
    public JDFQueueEntryDef getQueueEntryDef() {
        // Reads the first QueueEntryDef, which names the entry to abort, creating it if it is absent.
        return getMessage().getCreateQueueEntryDef(0);
    }

}
