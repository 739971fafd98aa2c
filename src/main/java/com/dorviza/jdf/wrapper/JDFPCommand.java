/*
 * Wraps a JMF Command message by passing the fixed family name to JDFPMessage; subclasses such as
 * JDFPSubmitQueueEntryCommand add their own type name.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFMessage;

/**
 * Imitation of org.cip4.jdflib.jmf.JDFCommand
 * 
 */

public class JDFPCommand extends JDFPMessage {

	private static final String sFamily = "Command";

	public JDFPCommand(String type) {
		super(sFamily, type);
	}

	public JDFPCommand(String type, String senderid) {
		super(sFamily, type, senderid);
	}
    
	public JDFPCommand(String type, JDFDoc doc) {
		super(sFamily, type, doc);
	}

    public JDFPCommand(JDFMessage command) {
		super(command);
	}
	
	public JDFCommand getCommand() {
		// Throws ClassCastException if the wrapped message is not a JDFCommand.
		return (JDFCommand)getMessage();
	}

}
