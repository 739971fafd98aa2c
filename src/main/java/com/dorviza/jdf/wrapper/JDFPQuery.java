/*
 * Wraps a JMF Query message: three constructors hand the fixed family name and a type, optionally
 * with a sender ID or JDFDoc, to JDFPMessage; the fourth wraps an existing message.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;

/**
 * Imitation of org.cip4.jdflib.jmf.JDFQuery
 * 
 */

public class JDFPQuery extends JDFPMessage {

    private static final String sFamily = "Query";

    
    public JDFPQuery(String type) {
        super(sFamily, type);
    }

    
    public JDFPQuery(String type, String senderid) {
        super(sFamily, type, senderid);
    }

    
    public JDFPQuery(String type, JDFDoc doc) {
        super(sFamily, type, doc);
    }

    
    public JDFPQuery(JDFMessage message) {
        super(message);
    }

    
    public JDFQuery getQuery() {
        // Throws ClassCastException for a message that is not a Query.
        return (JDFQuery)getMessage();
    }

}
