/*
 * Wraps a SubmitQueueEntry response for JDFPResponse; the get methods wrap the first QueueEntry or
 * Queue child or return null when absent, while the append methods add a new child and wrap it.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;

public class JDFPSubmitQueueEntryResponse extends JDFPResponse {
    
    
    private static final String sType = "SubmitQueueEntry";
    
    
    public JDFPSubmitQueueEntryResponse() { super(sType); }

    
    public JDFPSubmitQueueEntryResponse(String senderid) { super(sType, senderid); }

    
    public JDFPSubmitQueueEntryResponse(JDFDoc doc) { super(sType, doc); }


    public JDFPSubmitQueueEntryResponse(JDFMessage response) { super(response); }
    

    public JDFPQueueEntry getQueueEntry() {
    	// Index 0 selects the first QueueEntry; none yields null rather than an empty wrapper.
    	JDFQueueEntry qe = getResponse().getQueueEntry(0);
    	if(qe == null)
    		return null;
    	else
    		return new JDFPQueueEntry( qe );
    }

    public JDFPQueueEntry appendQueueEntry() {
        // Each call adds another QueueEntry, so calling twice leaves two children.
        JDFQueueEntry qe = getResponse().appendQueueEntry();
        return new JDFPQueueEntry( qe );
    }

    public JDFPQueue getQueue() {
    	JDFQueue queue = getResponse().getQueue(0);
    	if(queue == null)
    		return null;
    	else
    		return new JDFPQueue( queue );
    }

    public JDFPQueue appendQueue() {
    	JDFQueue queue = getResponse().appendQueue();
    	return new JDFPQueue( queue );
    }


}
