/*
 * Specialises the message wrapper to the Response family, adding helpers to create a response and
 * to read its reference ID.
 */
package com.dorviza.jdf.wrapper;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFResponse;

public class JDFPResponse extends JDFPMessage {
	private final static String sFamily = "Response";

	public static JDFPResponse createAndWrapResponse(JDFDoc doc,JDFMessage m) {
		JDFPResponse res = null;
		String lFamili = m.getFamily().getName();
		// Signals and acknowledgements get no response and yield null. Any other message gets a
		// response of the same type appended to doc, referring back to the message ID and wrapped
		// through wrapMessage.
		if (!lFamili.equals("Signal") && !lFamili.equals("Acknowledge")) {
			JDFJMF j = doc.getJMFRoot();
			JDFResponse r = j.appendResponse(m.getEnumType());
			r.setrefID(m.getID());
			res = (JDFPResponse)wrapMessage(r);
		}
		return res;
	}
	public JDFPResponse(String type) {
		super(sFamily,type);
	}
	public JDFPResponse(String type,String senderID) {
		super(sFamily,type,senderID);
	}
	public JDFPResponse(String type,JDFDoc doc) {
		super(sFamily,type,doc);
	}
	public JDFPResponse(JDFMessage mes) {
		super(mes);
	}
	public JDFPResponse(JDFDoc doc) {
		super(doc);
	}

	public JDFResponse createResponse(String type,String refId) {
		// The new response is appended to this wrapper's document, but getResponse still returns
		// the message set at construction.
		JDFResponse r = (JDFResponse)createMessage(sFamily,type);
		r.setrefID(refId);
		return r;
	}
	public String getRefID() {
		return getResponse().getrefID();
	}
	public JDFResponse getResponse() {
		return (JDFResponse)getMessage();
	}
}
