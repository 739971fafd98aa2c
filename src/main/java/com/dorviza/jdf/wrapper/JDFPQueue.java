/*
 * Read-only view of a JMF Queue element that exposes its status name and device ID and wraps each
 * QueueEntry child in a JDFPQueueEntry.
 */
package com.dorviza.jdf.wrapper;

import java.util.Vector;

import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;

public class JDFPQueue {
    
    
    private JDFQueue iJDFQueue;

    
    public JDFPQueue(JDFQueue params) {
        iJDFQueue = params;
    }

    
    public String getStatus() {
        return iJDFQueue.getStatus().getName();
    }

    
    public String getDeviceID() {
        return iJDFQueue.getDeviceID();
    }

    
    public Vector getQueueEntryVector() {
        Vector v = iJDFQueue.getChildElementVector("QueueEntry", "", new JDFAttributeMap(), true, 0,false);

        Vector ret = new Vector(v.size());
        // Copies in order, so index i of the result wraps index i of the jdflib vector; a queue
        // with no entries yields an empty Vector.
        for(int i=0;i<v.size();i++) {
            ret.addElement(new JDFPQueueEntry((JDFQueueEntry)v.elementAt(i)));
        }

        return ret;
    }
    
}
