/*
 * Base class for JMF message handlers. Setters fill in the incoming message, the response being
 * built, related files, context objects, recipient, temp directory and outgoing signal handler.
 * Subclasses then implement handle() to produce the response from that state. AddKnownMessages
 * serves subclasses that answer a KnownMessages query. It appends one MessageService entry to the
 * response per command or query type, unless the request's KnownMsgQuParams switch that list off.
 * The URL scheme list is static and so shared by all handlers.
 */
package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.util.Hashtable;

import org.cip4.jdflib.auto.JDFAutoMessageService;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.jmf.JDFKnownMsgQuParams;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFMessageService;

/////////////////////////////////////////////////////////////////////////////////////
///////////////  JMF_IMessageHandler
/////////////////////////////////////////////////////////////////////////////////////

public abstract class JMF_IMessageHandler
	{
	public final String sCommand = "Command";
	public final String sSignal = "Signal";
	public final String sQuery = "Query";
	public final String sAcknowledge = "Acknowledge";
	/**
	 * Shared by every handler instance and filled once in the static initializer with "http" and
	 * "https". Each MessageService entry advertises this list.
	 */
	private static VString sDefaultURLSchemes = new VString();
	
	static
		{
		sDefaultURLSchemes.add("http");
		sDefaultURLSchemes.add("https");
		}
	protected JDFPMessage iMessage;	  // the incoming message
	protected JDFPResponse iResponse;  //	 outgoing Response
	protected JDF_TRFil iRelatedFiles[];				// related file refs (if any)
	/**
	 * Extra named objects passed in by the caller. It may be null, and GetContextObj then returns
	 * null for every name.
	 */
	protected Hashtable iCtxObjs;			  // some other things to pass to the message handler
	protected JDF_TDevice iRecipient;		 // intended recipient
	private File iTempDir;
	private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void setMessage(JDFPMessage aMessage)
		{
		this.iMessage = aMessage;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void setResponse(JDFPResponse aResponse)
		{
		this.iResponse = aResponse;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void setRelatedFiles(JDF_TRFil aFiles[])
		{
		iRelatedFiles = aFiles;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	void setContextObj(Hashtable aCtx)
		{
		iCtxObjs = aCtx;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	Hashtable getContextObj()
		{
		return iCtxObjs;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void setRecipient(JDF_TDevice aRecip)
		{
		iRecipient = aRecip;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected JDF_TDevice getRecipient()
		{
		return iRecipient;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public JDFPMessage getMessage()
		{
		return this.iMessage;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public JDFPResponse getResponse()
		{
		return this.iResponse;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public JDF_TRFil[] getRelatedFiles()
		{
		return iRelatedFiles;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Object GetContextObj(String aName)
		{
		// Returns null both when no context table was set and when the name is absent.
		return (iCtxObjs != null) ? iCtxObjs.get(aName) : null;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	void SetTempDir(File aTempDir)
		{
		iTempDir = aTempDir;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler aOutgoingSignalHandler)
		{
		iOutgoingSignalHandler = aOutgoingSignalHandler;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public File GetTempDir()
		{
		return iTempDir;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public JMF_TOutgoingSignalHandler GetOutgoingSignalHandler()
		{
		return iOutgoingSignalHandler;
		}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	abstract public JDFPResponse handle() throws JDF_ENotSupportedException;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void AddKnownMessages(String aCom[], String aQu[])
		{
		int i;
		JDFMessageService sp;
		// This needs setMessage and setResponse to have been called first, because both the
		// request and the response are dereferenced.
		JDFMessage m = getMessage().getMessage();
		
		// True when the request's maximum version is 1.4 or higher. For a maximum version of 1.3,
		// the 1.4 version is greater, so no FireAndForget channel mode is set.
		boolean bFireAndForget = !JDFElement.EnumVersion.Version_1_4.isGreater(m.getMaxVersion(true));
		
		boolean bListCom = true, bListQu = true;
		// Without KnownMsgQuParams, both commands and queries are listed. When present, its
		// ListCommands and ListQueries flags decide each list separately.
		JDFKnownMsgQuParams qp = m.getKnownMsgQuParams(0);
		if (qp != null)
			{
			bListCom = qp.getListCommands();
			bListQu = qp.getListQueries();
			}
		// A null array skips its list, so a handler may advertise only commands or only queries.
		if (bListCom && aCom != null)
			{
			for (i = 0; i < aCom.length; i++)
				{
				sp = getResponse().getResponse().appendMessageService();
				sp.setType(aCom[i]);
				sp.setQuery(false);
				sp.setAcknowledge(false);
				if(bFireAndForget)
				   sp.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
				sp.setCommand(true);
				// "ReturnQueueEntry" is the only command advertised with the Sender role. Every
				// other command is advertised as Receiver.
				sp
						.setJMFRole("ReturnQueueEntry".equals(aCom[i]) ? JDFAutoMessageService.EnumJMFRole.Sender
								: JDFAutoMessageService.EnumJMFRole.Receiver);
				sp.setPersistent(false);
				sp.setQuery(false);
				sp.setSignal(false);
				sp.setURLSchemes(sDefaultURLSchemes);
				}
			}
		if (bListQu && aQu != null)
			{
			for (i = 0; i < aQu.length; i++)
				{
				// Each query type gets its own MessageService entry flagged as a non-persistent
				// query with the Receiver role.
				sp = getResponse().getResponse().appendMessageService();
				sp.setType(aQu[i]);
				sp.setAcknowledge(false);
				if (bFireAndForget)
					sp.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
				sp.setCommand(false);
				sp.setJMFRole(JDFAutoMessageService.EnumJMFRole.Receiver);
				sp.setPersistent(false);
				sp.setQuery(true);
				sp.setSignal(false);
				sp.setURLSchemes(sDefaultURLSchemes);
				}
			}
		}
	}
