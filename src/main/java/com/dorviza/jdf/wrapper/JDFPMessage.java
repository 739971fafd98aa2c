/*
 * Wraps a JMF document together with one message element inside it, keeping the message's family
 * and type alongside. Constructors either create a fresh JMF document and append a new message to
 * it, wrap an existing message with its owning document, or take the first message found in a
 * document. wrapMessage picks a subclass by reflection, so callers get a wrapper specific to the
 * message's type or family.
 */
package com.dorviza.jdf.wrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Date;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.util.JDFDate;

public class JDFPMessage {
	private String iFamily;
	private String iType;
	private JDFDoc iDoc;
	// the message element within iDoc
	private JDFMessage iMessage;

	private final static int sDefaultIndent = 2;
	private static final String sPrefix = "com.dorviza.jdf.wrapper.JDFP";

	public static JDFDoc createJDFDoc(String senderID) {
		// The JMF root gets the sender ID, the current time as its time stamp, and version 1.2.
		JDFDoc d = new JDFDoc("JMF");
		JDFJMF jmf = d.getJMFRoot();
		jmf.init(); // Initializes covered attributes
		jmf.setSenderID(senderID);
		jmf.setTimeStamp(new JDFDate());
		jmf.setVersion(JDFElement.EnumVersion.Version_1_2);

		return d;
	}

	public static JDFPMessage wrapMessage(JDFMessage m) {
		JDFPMessage res = null;
		String lFamili = m.getFamily().getName();
		String lType = m.getType();
		// Tries the type-and-family class first, then the family-only class: a Status response
		// looks for JDFPStatusResponse, then JDFPResponse, in this package. Null comes back if
		// neither can be created.
		res = loadAndCreate(sPrefix+""+lType+""+lFamili,m);
		if (res==null)
			res = loadAndCreate(sPrefix+""+lFamili,m);
		return res;
	}
	private static JDFPMessage loadAndCreate(String wrapperClassName,JDFMessage media) {
		JDFPMessage res = null;
		try {
			// Any failure, including a missing class, no public constructor taking JDFMessage, or
			// a constructor that throws, is swallowed and yields null.
			Class<?> c = Class.forName(wrapperClassName);
			Constructor<?> cons = c.getConstructor(JDFMessage.class);
			res = (JDFPMessage)cons.newInstance(media);
		}
		catch (Throwable t) {}
		return res;
	}

	public JDFPMessage(String family,String type) {
		this(family,type,"Esko-Graphics Controller");
	}
	public JDFPMessage(String family,String type,String senderID) {
		this(family,type,createJDFDoc(senderID));
	}

	public JDFPMessage(String family,String type,JDFDoc doc) {
		iFamily = family;
		iType   = type;
		iDoc = doc;
		iMessage = createMessage();
	}
	public JDFPMessage(JDFMessage mes) {
		iFamily = mes.getFamily().getName();
		iType = mes.getType();
		iMessage = mes;
		// The document is built from the message's owner document, so writing this wrapper writes
		// every element of that document, not just the message.
		iDoc =  new JDFDoc(mes.getOwnerDocument());
	}
	public JDFPMessage(JDFDoc doc) {
		iDoc = doc;
		// Null filters select every message. With none found, family, type and message all stay
		// null, and the methods that read the message cannot be used.
		VElement veMessages = iDoc.getJMFRoot().getMessageVector(null,null);
		if (veMessages.size() > 0) {
			JDFMessage lMes = (JDFMessage)veMessages.elementAt(0);
			iFamily = lMes.getFamily().getName();
			iType = lMes.getType();
			iMessage = lMes;
		}
		else {
			iFamily = null;iType = null;iMessage = null;
		}
	}

	public String getFamily() {
		return iFamily;
	}
	public String getType() {
		return iType;
	}
	public JDFMessage getMessage() {
		return iMessage;
	}
	public JDFDoc getDoc() {
		return iDoc;
	}
	public String getSenderID() {
		return getDoc().getJMFRoot().getSenderID();
	}
	public void setSenderID(String senderID) {
		getDoc().getJMFRoot().setSenderID(senderID);
	}
	public String getID() {
		return iMessage.getID();
	}
	public void setID(String id) {
		iMessage.setID(id);
	}
	public void setTime(java.util.Date t) {
		JDFDate lT = new JDFDate();
		lT.setTimeInMillis(t.getTime());
		iMessage.setTime(lT);
	}
	public java.util.Date getTime() {
		// Falls back to the JMF root's time stamp when the message has no time, and returns null
		// if both are absent.
		JDFDate lT = iMessage.getTime();
		if (lT == null) {
			lT = iDoc.getJMFRoot().getTimeStamp();
		}
		if (lT == null) {
			return null;
		}
		return new java.util.Date(lT.getTimeInMillis());
	}

	public void write2Stream(OutputStream stream) throws IOException {
		iDoc.write2Stream(stream,sDefaultIndent,true);
	}
	public String write2String() {
		return iDoc.write2String(sDefaultIndent);
	}
	public boolean write2File(String filePath) {
		return iDoc.write2File(filePath,sDefaultIndent,true);
	}

	/**
	 * create a message for this document
	 */
	JDFMessage createMessage(String family,String type) {
		// The fields are set before the lookup, so they keep the given names even when no message
		// is made. An unknown family returns null, while an unknown type still appends and
		// initialises the message, just without a type. Each call appends a further message to the
		// JMF root and does not update iMessage.
		iFamily = family;
		iType = type;
		JDFMessage.EnumFamily f = JDFMessage.EnumFamily.getEnum(family);
		JDFMessage m = (f == null) ? null : iDoc.getJMFRoot().appendMessageElement(f, null);
		if (m != null) {
			JDFMessage.EnumType t = JDFMessage.EnumType.getEnum(type);
			if (t != null) {
				m.setType(t);
			}
			m.init();
		}
		return m;
	}

	private JDFMessage  createMessage() {
		return createMessage(iFamily,iType);
	}

}
