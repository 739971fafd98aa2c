/*
 * Wraps JMF QueueSubmissionParams, forwarding reads and writes of the submission URL, return URL
 * and hold flag directly to the jdflib element, so the setters change the underlying message.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;

// Wrapping org.cip4.jdflib.jmf.JDFQueueSubmissionParams

public class JDFPQueueSubmissionParams {
    
    
    private JDFQueueSubmissionParams iJDFQueueSubmissionParams;

    
    /**
     * Package-private, so only classes in this package, such as JDFPSubmitQueueEntryCommand,
     * create instances; the element is kept by reference.
     */
    JDFPQueueSubmissionParams(JDFQueueSubmissionParams params) {
        iJDFQueueSubmissionParams = params;
    }

    
    public String getURL() {
        return iJDFQueueSubmissionParams.getURL();
    }

    
    public void setURL(String u) {
        // set the URL
        iJDFQueueSubmissionParams.setURL(u);
    }

    
    public String getReturnURL() {
        return iJDFQueueSubmissionParams.getReturnURL();
    }

    
    public void setReturnURL(String u) {
        // set the return URL
        iJDFQueueSubmissionParams.setReturnURL(u);
    }

    
    public boolean getHold() {
        return iJDFQueueSubmissionParams.getHold();
    }

    
    public void setHold(boolean b) {
        // hold or not
        iJDFQueueSubmissionParams.setHold(b);
    }
    
}
