/*
 * Read-only wrapper over a JMF QueueEntry that forwards the queue entry ID, job ID and job part
 * ID, and reports the status by its enumeration name.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.jmf.JDFQueueEntry;

// Wrapping org.cip4.jdflib.jmf.JDFQueueEntry

public class JDFPQueueEntry {
    
    
    private JDFQueueEntry iJDFQueueEntry;

    
    public JDFPQueueEntry(JDFQueueEntry params) {
        iJDFQueueEntry = params;
    }

    
    public String getQueueEntryID() {
        return iJDFQueueEntry.getQueueEntryID();
    }

    
    public String getStatus() {
        // Returns the status enum's name as a String, not the enum itself.
        return iJDFQueueEntry.getStatus().getName();
    }

    
    public String getJobID() {
        return iJDFQueueEntry.getJobID();
    }

    
    public String getJobPartID() {
        return iJDFQueueEntry.getJobPartID();
    }
    
}
