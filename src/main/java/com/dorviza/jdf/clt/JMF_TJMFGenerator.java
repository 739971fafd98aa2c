/*
 * Turns tokenised console commands into JMF messages built with the CIP4 JDFLib classes. A caller
 * first checks the token count with IsValidCmd and then passes the same tokens to CreateDoc.
 * CreateDoc starts a new JMF document carrying the sender ID given to the constructor, then
 * dispatches on the first token to helpers that usually append one Query, Command or Acknowledge.
 * Submission helpers build input and return URLs, with CalcFileRetUrl handling file-style return
 * locations, and sqe1 also adds the local file to a list owned by the caller. The only instance
 * state is the sender ID, which is set once in the constructor, so one generator can build any
 * number of documents.
 */
package com.dorviza.jdf.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.jdf.core.JDF_TUtl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.auto.JDFAutoQueueFilter;
import org.cip4.jdflib.auto.JDFAutoStatusQuParams;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.jmf.JDFAcknowledge;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFQueueEntryPriParams;
import org.cip4.jdflib.jmf.JDFQueueFilter;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;
import org.cip4.jdflib.jmf.JDFResourceQuParams;
import org.cip4.jdflib.jmf.JDFReturnQueueEntryParams;
import org.cip4.jdflib.jmf.JDFStatusQuParams;
import org.cip4.jdflib.jmf.JDFStopPersChParams;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFNotificationFilter;
import org.cip4.jdflib.util.JDFDate;
import org.xml.sax.SAXException;

public class JMF_TJMFGenerator
{
	/**
	 * Written as SenderID on every JMF root by CreateJMFDoc; when null, the attribute is left off.
	 */
	private String iSenderID;
	/**
	 * Found anywhere among an sqe1 command's tokens, this adds a Disposition that expires one day
	 * after the message is built.
	 */
	private static final String sDispoOption = "-wd";
	/**
	 * Found anywhere among the tokens, this stops sqe1 and sqe2 from RFC 2396 encoding URLs and
	 * stops return paths from being turned into file URIs.
	 */
	private static final String sNoEncodingOption = "-raw";

	public JMF_TJMFGenerator(String a_SenderID)
	{
		iSenderID = a_SenderID;
	}
	
	/**
	 * Only prints and never flushes, so a caller using a buffered writer must flush it afterwards.
	 */
	public void PrintHelp(PrintWriter writer)
	{
		writer.println("lm                    : list messages");
		writer.println("sm                    : SubmissionMethods");
		writer.println("-------------");
		writer.println("subscr ae  url id: subscription to all events");
		writer.println("subscr qs  url id: subscription to queuestatus");
		writer.println("subscr ms  url id: subscription to milestones");
		writer.println("subscr pr  url id: subscription to plate-ready");
		writer.println("subscr cdi url id: subscription to grapholas progress");
		writer.println("subscrpq doc: subscription using the persistent query");
		writer.println("unsubscr ChannelID=|URL=url : stoppersistentchannel");
		writer.println("-------------");
		writer.println("lq                  : list queues");
		writer.println("lqe que             : list entries of a queue");
		writer.println("hq  que             : hold queue");
		writer.println("rq  que             : resume queue");
		writer.println("oq  que             : open queue");
		writer.println("cq  que             : close queue");
		writer.println("fq  que             : flush queue");
		writer.println("-------------");
		writer.println("Submitting options: [rm=jmf|file|ftp ru=<returnURL>] [-raw]");
		writer.println("sqe1 que localfileSpec          options : submit (jmf+jdf as mime)");
		writer.println("sqe2 que fileRef|httpRef|ftpRef options : submit (jdf xyz-referred)");
		writer.println("sqe_q que file://localfileSpec returnUrl : resubmit into another queue");
		writer.println("-------------");
		writer.println("aqe que qeid        : abort queue entry ");
		writer.println("hqe que qeid        : hold queue entry ");
		writer.println("rqe que qeid        : resume queue entry ");
		writer.println("dqe que qeid        : remove queue entry ");
		writer.println("pqe que qeid prio   : set priority for a queue entry ");
		writer.println("-------------");
		writer.println("ack sqe             : acknowledge SubmitQueueEntry ");

	}
	
	
	/**
	 * Checks only the number of tokens for each known command, matching the command word
	 * case-insensitively. The count includes the command word, so "aqe q1 42" has three fields.
	 * Unknown commands return false, and an empty array throws because field 0 is read
	 * unconditionally. Commands that accept trailing options are checked against a minimum count
	 * rather than an exact one.
	 */
	public boolean  IsValidCmd(String[] a_szFields)
	{
		boolean isValidCmd=false;
		
		if (a_szFields[0].equalsIgnoreCase("lq"))
		{
			isValidCmd = a_szFields.length == 1;
		}
		else if (a_szFields[0].equalsIgnoreCase("lm"))
		{
			isValidCmd = a_szFields.length == 1;
		}
		else if (a_szFields[0].equalsIgnoreCase("sm"))
		{
			isValidCmd = a_szFields.length == 1;
		}
		else if (a_szFields[0].equalsIgnoreCase("hq"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("rq"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("oq"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("cq"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("fq"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("lqe"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("aqe"))
		{
			isValidCmd = a_szFields.length == 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("hqe"))
		{
			isValidCmd = a_szFields.length == 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("rqe"))
		{
			isValidCmd = a_szFields.length == 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("dqe"))
		{
			isValidCmd = a_szFields.length == 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("pqe"))
		{
			// pqe needs a queue, an entry ID and a priority; extra tokens are accepted.
			isValidCmd = a_szFields.length >= 4;
		}
		else if (a_szFields[0].equalsIgnoreCase("sqe1"))
		{
			// sqe1 needs a queue and a file; rm=, ru=, -raw and -wd may follow.
			isValidCmd = a_szFields.length >= 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("sqe2"))
		{
			isValidCmd = a_szFields.length >= 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("sqe_q"))
		{
			isValidCmd = a_szFields.length >= 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("sqe_hf"))
		{
			isValidCmd = a_szFields.length == 4;
		}
		else if (a_szFields[0].equalsIgnoreCase("sqe_wd"))
		{
			isValidCmd = a_szFields.length >= 3;
		}
		else if (a_szFields[0].equalsIgnoreCase("retqe"))
		{
			isValidCmd = a_szFields.length == 4;
		}
		else if (a_szFields[0].equalsIgnoreCase("subscr"))
		{
			isValidCmd = a_szFields.length == 4;
		}
		else if (a_szFields[0].equalsIgnoreCase("subscrpq"))
		{
			isValidCmd = a_szFields.length >= 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("unsubscr"))
		{
			isValidCmd = a_szFields.length == 2;
		}
		else if (a_szFields[0].equalsIgnoreCase("ack"))
		{
			isValidCmd = a_szFields.length >= 2;
		}
		return isValidCmd;

	}

	/**
	 * The helpers index into a_szFields on the assumption that IsValidCmd has already passed.
	 * a_InputFileList is only added to, and only by sqe1.
	 */
	public JDFDoc CreateDoc(String[] a_szFields, ArrayList a_InputFileList) throws SAXException, IOException
	{
		JDFDoc  jmfDoc = null;

		// Every command starts from this new root. subscrpq below replaces the whole document with
		// the one it parses.
		jmfDoc = CreateJMFDoc();
		JDFJMF jmf = jmfDoc.getJMFRoot();
		// Commands are matched here case-sensitively against the exact token. A token with no
		// branch still returns the document, but its JMF has no message in it.
		if (a_szFields[0].equals("lq"))
		{
			JDFQuery query = AppendQuery (jmf,JDFMessage.EnumType.KnownDevices);
			// Full device details ask for a complete description of each known device in the
			// reply.
			query.appendDeviceFilter().setDeviceDetails(JDFAutoDeviceFilter.EnumDeviceDetails.Full);
		}
		else if (a_szFields[0].equals("lm"))
		{
			AppendQuery (jmf,JDFMessage.EnumType.KnownMessages);
		}
		else if (a_szFields[0].equals("lsubscr"))
		{
			AppendQuery (jmf,JDFMessage.EnumType.KnownSubscriptions);
		}
		else if (a_szFields[0].equals("sm"))
		{
			AppendQuery (jmf,JDFMessage.EnumType.SubmissionMethods);
		}
		else if (a_szFields[0].equals("st"))
		{
			DoStatus (jmf,a_szFields);
		}
		else if (a_szFields[0].equals("lqe"))
		{
			AddQFilter2 (jmf,JDFMessage.EnumType.QueueStatus,a_szFields[1]);
		}
		else if (a_szFields[0].equals("hq"))
		{
			AddQFilter1 (jmf,JDFMessage.EnumType.HoldQueue,a_szFields[1]);
		}
		else if (a_szFields[0].equals("rq"))
		{
			AddQFilter1 (jmf,JDFMessage.EnumType.ResumeQueue,a_szFields[1]);
		}
		else if (a_szFields[0].equals("oq"))
		{
			AddQFilter1 (jmf,JDFMessage.EnumType.OpenQueue,a_szFields[1]);
		}
		else if (a_szFields[0].equals("cq"))
		{
			AddQFilter1 (jmf,JDFMessage.EnumType.CloseQueue,a_szFields[1]);
		}
		else if (a_szFields[0].equals("fq"))
		{
			AddQFilter1 (jmf,JDFMessage.EnumType.FlushQueue,a_szFields[1]);
		}
		else if (a_szFields[0].equals("aqe"))
		{
			AddQEFilter (jmf,JDFMessage.EnumType.AbortQueueEntry,a_szFields[1], a_szFields[2]);
		}
		else if (a_szFields[0].equals("hqe"))
		{
			AddQEFilter (jmf,JDFMessage.EnumType.HoldQueueEntry,a_szFields[1], a_szFields[2]);
		}
		else if (a_szFields[0].equals("rqe"))
		{
			AddQEFilter (jmf,JDFMessage.EnumType.ResumeQueueEntry,a_szFields[1], a_szFields[2]);
		}
		else if (a_szFields[0].equals("dqe"))
		{
			AddQEFilter (jmf,JDFMessage.EnumType.RemoveQueueEntry,a_szFields[1], a_szFields[2]);
		}
		else if (a_szFields[0].equals("retqe"))
		{
			Doretqe (jmf,a_szFields);
		}
		else if (a_szFields[0].equals("sqe1"))
		{
			Dosqe1 (jmf,a_szFields, a_InputFileList);
		}
		else if (a_szFields[0].equals("sqe2"))
		{
			Dosqe2 (jmf,a_szFields);
		}
		else if (a_szFields[0].equals("sqe_q"))
		{
			Dosqe_q (jmf,a_szFields);
		}
		else if (a_szFields[0].equals("sqe_hf"))
		{
			Dosqe_hf (jmf,a_szFields);
		}
		else if (a_szFields[0].equals("pqe"))
		{
			JDFCommand command = AppendCommand (jmf,JDFMessage.EnumType.SetQueueEntryPriority);
			// Field 1 becomes the JMF DeviceID, field 2 names the queue entry and field 3 gives
			// the new priority.
			jmf.setDeviceID(a_szFields[1]);
			JDFQueueEntryPriParams queueEntryPriParams = command.appendQueueEntryPriParams();
			queueEntryPriParams.setQueueEntryID(a_szFields[2]);
			// If the priority is not numeric, only a stack trace is printed, and the command is
			// returned without a Priority attribute.
			try
			{
				queueEntryPriParams.setPriority(Integer.parseInt(a_szFields[3]));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		else if (a_szFields[0].equals("subscr"))
		{
			JDFQuery query=null;
			// The second token picks the kind of subscription. An unrecognised kind leaves query
			// null, so the document is returned with no message.
			if (a_szFields[1].equals("ae"))
			{
				query = AppendQuery (jmf,JDFMessage.EnumType.Events);
			}
			else if (a_szFields[1].equals("qs"))
			{
				query = AppendQuery (jmf,JDFMessage.EnumType.QueueStatus);
			}
			else if (a_szFields[1].equals("ds"))
			{
				query = AppendQuery (jmf,JDFMessage.EnumType.Status);
			}
			else if (a_szFields[1].equals("ms"))
			{
				// Milestone subscriptions use the Events query but narrow it to Notification
				// signals of type Milestone.
				query = AppendQuery (jmf,JDFMessage.EnumType.Events);
				JDFNotificationFilter nf=query.appendNotificationFilter();
				nf.setSignalTypes(new VString("Notification",null));
				nf.setTypes(new VString("Milestone",null));
			}
			else if (a_szFields[1].equals("pr"))
			{
				// Plate-ready is expressed as an exact Resource query for output resources of the
				// Consumable and Handling classes.
				query = AppendQuery (jmf,JDFMessage.EnumType.Resource);
				Vector v=new Vector(3);
				v.addElement(JDFResource.EnumResourceClass.Consumable);
				v.addElement(JDFResource.EnumResourceClass.Handling);
				JDFResourceQuParams rqp=query.appendResourceQuParams();
				rqp.setExact(true);
				rqp.setUsage(JDFResourceLink.EnumUsage.Output);
				rqp.setClasses(v);
			}
			else if (a_szFields[1].equals("prod"))
			{
				// Same query shape as pr, but limited to output resources of the Parameter class.
				query = AppendQuery (jmf,JDFMessage.EnumType.Resource);
				JDFResourceQuParams rqp=query.appendResourceQuParams();
				rqp.setExact(true);
				rqp.setUsage(JDFResourceLink.EnumUsage.Output);
				Vector v=new Vector(1);
				v.add(JDFResource.EnumResourceClass.Parameter);
				rqp.setClasses(v);
			}
			else if (a_szFields[1].equals("cdi"))
			{
				query = AppendQuery (jmf,JDFMessage.EnumType.Events);
				JDFNotificationFilter nf=query.appendNotificationFilter();
				nf.setSignalTypes(new VString("Notification",null));
				nf.setTypes(new VString("eg:CDI",null));
			}
			// Field 3 becomes the query ID and field 2 the URL the subscription sends signals to.
			if(query!=null)
			{
				query.setID(a_szFields[3]);
				query.appendSubscription().setURL(a_szFields[2]);
			}
		}
		else if (a_szFields[0].equals("subscrpq"))
		{
			// Field 1 holds complete JMF text. The parsed document replaces the generated one, so
			// the constructor's sender ID is not applied to it.
			JDFParser parser = new JDFParser();
			jmfDoc = parser.parseString(a_szFields[1]);
			// The parser records its failure in m_lastExcept instead of throwing. It is rethrown
			// here as its own type when the method declares that type, and wrapped in a
			// RuntimeException otherwise.
			if (parser.m_lastExcept != null)
			{
				if (parser.m_lastExcept instanceof SAXException)
					throw (SAXException) parser.m_lastExcept;
                else if (parser.m_lastExcept instanceof IOException)
                    throw (IOException) parser.m_lastExcept;
                else
                    throw new RuntimeException(parser.m_lastExcept);
			}
			// An optional third token adds a subscription URL to the first Query found. A parsed
			// document without a query is returned unchanged.
			if (a_szFields.length>2)
			{

				JDFQuery query = FindJDFQuery(jmfDoc);
				if(query!=null)
				{
					query.appendSubscription().setURL(a_szFields[2]);
				}
			}
		}
		else if (a_szFields[0].equals("unsubscr"))
		{
			JDFCommand command= AppendCommand (jmf,JDFMessage.EnumType.StopPersistentChannel);
			JDFStopPersChParams sp=command.appendStopPersChParams();
			String idLabel="ChannelID=";
			String urlLabel="URL=";
			// The value after the prefix is kept; for example, "ChannelID=c7" sets channel ID c7.
			// A token with neither prefix leaves the params with neither attribute set.
			if(a_szFields[1].startsWith(idLabel))
			{
				sp.setChannelID(a_szFields[1].substring(idLabel.length()));
			}
			else if (a_szFields[1].startsWith(urlLabel))
			{
				sp.setURL(a_szFields[1].substring(urlLabel.length()));
			}
		}
		else if (a_szFields[0].equals("ack"))
		{
			// Only "ack sqe" appends an Acknowledge of type SubmitQueueEntry. Any other second
			// token leaves the JMF without a message.
			if (a_szFields[1].equals("sqe"))
				AppendAcknowledge (jmf,JDFMessage.EnumType.SubmitQueueEntry);
		}
		return jmfDoc;
	}


	private void DoStatus(JDFJMF jmf, String[] a_szFields)
	{
		jmf.setDeviceID(a_szFields[1]);
		JDFQuery query = jmf.appendQuery(JDFMessage.EnumType.Status);
		JDFStatusQuParams statusQuParams = query.appendStatusQuParams();
		// Asks for module-level device details and no job details, so the reply describes the
		// device itself rather than its jobs.
		statusQuParams.setDeviceDetails(JDFAutoStatusQuParams.EnumDeviceDetails.Modules);
		statusQuParams.setJobDetails(JDFAutoStatusQuParams.EnumJobDetails.None);
	}

	private void Dosqe1(JDFJMF jmf, String[] a_szFields, ArrayList a_InputFileList) throws FileNotFoundException
	{
		JDFCommand command;
		JDFQueueSubmissionParams queueSubmissionParams;
		JDFQueueFilter queueFilter;


		boolean wd=false;
		String type="file";
		String location=null;
		boolean bRawRequested=false;
		// All tokens are scanned, including the positional ones, so -wd and -raw work in any
		// position.
		for(int i=0;i<a_szFields.length; i++)
		{
			if(JMF_TJMFGenerator.sDispoOption.equals(a_szFields[i]))
				wd=true;
			if(JMF_TJMFGenerator.sNoEncodingOption.equals(a_szFields[i]))
				bRawRequested=true;

		}
		// With fewer than three fields, nothing is appended to the JMF or to the file list.
		if(a_szFields.length>=3)
		{
			File fileToSubmit=null;
			String szFileName=a_szFields[2];
			// file: URLs go through JDF_TUtl.FileURL2File. If that yields null, or the token has
			// no file: prefix, the token is used as a plain path.
			if (szFileName.startsWith ("file:"))
			{
				fileToSubmit = JDF_TUtl.FileURL2File (szFileName);
			}
			if (fileToSubmit == null)
			{
				fileToSubmit = new File (szFileName);
			}


			// The check comes before anything is appended, so a missing file leaves both the JMF
			// and the list untouched.
			if(!fileToSubmit.exists())
				throw new FileNotFoundException(a_szFields[2]);
			// The JMF refers to this file only by a cid: URL built from its name, so the listed
			// file must travel with the message. The help text describes this as JMF plus JDF sent
			// as MIME.
			a_InputFileList.add (fileToSubmit);

			jmf.setDeviceID(a_szFields[1]);
			command = AppendCommand (jmf,JDFMessage.EnumType.SubmitQueueEntry);
			queueSubmissionParams = command.appendQueueSubmissionParams();

			// Entries are submitted unheld at priority 50.
			queueSubmissionParams.setHold(false);
			queueSubmissionParams.setPriority(50);// default
			queueSubmissionParams.setURL("cid:"+fileToSubmit.getName());
			// When field 3 starts with rm=, its remainder sets the return method, and the first
			// three characters of field 4 (the ru= prefix) are dropped. For example, "rm=jmf ru=X"
			// gives type jmf and location X. Without both fields, type stays file and location
			// stays null.
			if(a_szFields.length>=5)
			{
				if(a_szFields[3].startsWith("rm="))
				{
					type=a_szFields[3].substring(3);
					location=a_szFields[4].substring(3);
				}
			}
			// Any type starting with jmf sets ReturnJMF. Every other type goes through
			// CalcFileRetUrl, which, when no location was given, derives an out directory beside
			// the input file.
			if(type.startsWith("jmf"))
			{
				queueSubmissionParams.setReturnJMF(location);
			}
			else
			{
				queueSubmissionParams.setReturnURL(CalcFileRetUrl(location,fileToSubmit,!bRawRequested));
			}

			if (wd)
			{
				// 86400 seconds × 1000 is 86,400,000 ms, so Until falls 24 hours after the message
				// is generated.
				queueSubmissionParams.appendDisposition().setUntil(new JDFDate(System.currentTimeMillis() + 86400L * 1000L));
			}
			// MaxEntries 0 with no entry details asks for no queue entry listing in the reply.
			queueFilter = command.appendQueueFilter();
			queueFilter.setMaxEntries(0);
			queueFilter.setQueueEntryDetails(JDFAutoQueueFilter.EnumQueueEntryDetails.None);

		}
	}

	/**
	 * Submits a JDF by reference. Nothing is checked on disk and nothing is added to a file list.
	 */
	private void Dosqe2(JDFJMF jmf, String[] a_szFields) 
	{
		String type="file";
		String location=null;
		boolean bRawRequested=false;
		for(int i=0;i<a_szFields.length; i++)
		{
			if(JMF_TJMFGenerator.sNoEncodingOption.equals(a_szFields[i]))
				bRawRequested=true;
		}
		if(a_szFields.length>=3)
		{
			JDFCommand command;
			JDFQueueSubmissionParams queueSubmissionParams;
			jmf.setDeviceID(a_szFields[1]);
			command = AppendCommand (jmf,JDFMessage.EnumType.SubmitQueueEntry);
			queueSubmissionParams = command.appendQueueSubmissionParams();

			queueSubmissionParams.setHold(false);
			queueSubmissionParams.setPriority(50);// default
			String inURL = a_szFields[2];
			// The reference is sent exactly as typed only when -raw is present.
			if (!bRawRequested)
			{
				inURL = BG_TUtils.EncodeRFC2396(inURL);
			}
			queueSubmissionParams.setURL(inURL);
			if(a_szFields.length>=5)
			{
				if(a_szFields[3].startsWith("rm="))
				{
					type=a_szFields[3].substring(3);
					location=a_szFields[4].substring(3);
				}
			}
			if(type.startsWith("jmf"))
			{
				queueSubmissionParams.setReturnJMF(location);
			}
			else
			{
				// Every non-jmf method needs an ru= location. Without one, a NullPointerException
				// ends the build.
				if(location==null)
					throw new NullPointerException("sqeh_f:Specify a returnURL");
				// For file, CalcFileRetUrl receives no input file, so it either encodes a scheme
				// URL or turns a local path into a file URI. Other types are only encoded.
				if(type.equals("file"))
				{
					location = CalcFileRetUrl(location,null,!bRawRequested);
				}
				else if (!bRawRequested)
				{
					location = BG_TUtils.EncodeRFC2396(location);
				}

				queueSubmissionParams.setReturnURL(location);
			}
		}
	}

//	sqe_q que file://localfileSpec returnUrl : resubmit into another queue
	
	private void Dosqe_q(JDFJMF jmf, String[] a_szFields) 
	{
		// Reads four fields (queue, input URL and return URL) and uses them verbatim, with no
		// encoding or path conversion.
		String input = a_szFields[1];
		String inputUrl = a_szFields[2];
		String returnUrl = a_szFields[3];

		JDFCommand command;
		JDFQueueSubmissionParams queueSubmissionParams;
		JDFQueueFilter queueFilter;

		jmf.setDeviceID(input);
		command = AppendCommand (jmf,JDFMessage.EnumType.SubmitQueueEntry);
		queueSubmissionParams = command.appendQueueSubmissionParams();

		// Unlike the other submissions, this entry is created on hold.
		queueSubmissionParams.setHold(true);
		queueSubmissionParams.setPriority(50);// default
		queueSubmissionParams.setURL(inputUrl);
		queueSubmissionParams.setReturnURL(returnUrl);
		queueFilter = command.appendQueueFilter();
		queueFilter.setMaxEntries(0);
		queueFilter.setQueueEntryDetails(JDFAutoQueueFilter.EnumQueueEntryDetails.None);
	}

	private void Dosqe_hf(JDFJMF jmf, String[] a_szFields) 	
	{
		jmf.setDeviceID(a_szFields[1]);
		JDFCommand command = AppendCommand (jmf,JDFMessage.EnumType.SubmitQueueEntry);
		JDFQueueSubmissionParams queueSubmissionParams = command.appendQueueSubmissionParams();

		queueSubmissionParams.setHold(false);
		queueSubmissionParams.setPriority(50);// default
		// A cid: reference, which names a MIME part, is kept as given. Anything else is treated as
		// a local path and becomes an absolute file URI resolved against the working directory;
		// for example, a.jdf in /w becomes file:/w/a.jdf.
		if(a_szFields[2].startsWith("cid:"))
			queueSubmissionParams.setURL(a_szFields[2]);
		else
		{
			queueSubmissionParams.setURL(new File(a_szFields[2]).toURI().toASCIIString());
		}
		// The return location is always treated as a local path, never as a URL.
		queueSubmissionParams.setReturnURL(new File(a_szFields[3]).toURI().toASCIIString());
		JDFQueueFilter queueFilter = command.appendQueueFilter();
		queueFilter.setMaxEntries(0);
		queueFilter.setQueueEntryDetails(JDFAutoQueueFilter.EnumQueueEntryDetails.None);
	}
	


	/**
	 * Returns the location unchanged when encodeURL is false and a location is given. Returns null
	 * when the location is null or empty and inputFile is also null.
	 */
	private static String CalcFileRetUrl(String location, File inputFile, boolean encodeURL)
	{
		if(location==null||location.length()==0)
		{
			if (inputFile != null)
			{
				File outputDir;
				// With no location, /jobs/a.jdf gives the return URL file:/jobs/out/a.jdf.
				outputDir = new File (inputFile.getParentFile (), "out");
				if (!outputDir.exists ())
				{
					// The directory is created on disk while the message is being built, and
					// whether mkdirs succeeded is not checked.
					outputDir.mkdirs ();
				}
				location= new File (outputDir, inputFile.getName ()).toURI().toASCIIString();
			}
		}
		else if(encodeURL)
		{
			// ftp:, http: and file: locations are passed to BG_TUtils.EncodeRFC2396. Anything else
			// is taken as a local path and turned into a file URI.
			if(location.startsWith("ftp:")||location.startsWith("http:")||location.startsWith("file:"))
			{
				location=BG_TUtils.EncodeRFC2396(location);// RFC 2396 escape only returnURLs
			}
			else
			{
				location = new File(location).toURI().toASCIIString();
			}
		}
		return location;
	}

	private JDFDoc CreateJMFDoc()
	{
		JDFJMF jmf;
		JDFDoc  jmfDoc = null;
		jmfDoc = new JDFDoc("JMF");
		jmf = jmfDoc.getJMFRoot();
		// A null sender ID leaves the SenderID attribute off rather than writing an empty value.
		if(iSenderID!=null)
			jmf.setSenderID(iSenderID);
		return jmfDoc;
	}

	private JDFQuery AppendQuery(JDFJMF jmf, JDFMessage.EnumType t) 
	{
		// The cast relies on JDFLib returning a Query element when the family is Query.
		JDFQuery query = (JDFQuery) jmf.appendMessageElement(JDFMessage.EnumFamily.Query, t);
		return query;
	}

	private JDFAcknowledge AppendAcknowledge(JDFJMF jmf, JDFMessage.EnumType t) 
	{
		JDFAcknowledge a = (JDFAcknowledge) (Object) jmf.appendMessageElement(JDFMessage.EnumFamily.Acknowledge, t);
		return a;
	}


	/**
	 * Returns the first non-null Query among the document's messages, or null when the document
	 * has none.
	 */
	private static JDFQuery FindJDFQuery(JDFDoc jmfDoc)
	{
		JDFJMF jmf =jmfDoc.getJMFRoot();
		JDFQuery ret=null;
		VElement qList=jmf.getMessageVector(JDFMessage.EnumFamily.Query, null);
		if(qList!=null)
		{
			for(int i=0;ret==null&&i<qList.size();i++)
			{
				JDFQuery q=(JDFQuery) qList.elementAt(i);
				if(q!=null)
				{
					ret=q;
				}
			}
		}
		return ret;
	}


	private JDFCommand AppendCommand(JDFJMF jmf, JDFMessage.EnumType t) 
	{
		JDFCommand command = (JDFCommand) (Object) jmf.appendMessageElement(JDFMessage.EnumFamily.Command, t);
		return command;
	}

	/**
	 * Builds a Query for queue-wide information. The queue ID is used both as the JMF DeviceID and
	 * as the Device inside the QueueFilter.
	 */
	private void AddQFilter2(JDFJMF jmf, JDFMessage.EnumType t, String a_qID)
	{
		jmf.setDeviceID(a_qID);
		JDFQuery query = AppendQuery (jmf,t);
		JDFQueueFilter queueFilter = query.appendQueueFilter();
		queueFilter.appendDevice().setDeviceID(a_qID);
	}

	/**
	 * Same addressing as AddQFilter2, but builds a Command, which is used for the hold, resume,
	 * open, close and flush actions.
	 */
	private void AddQFilter1(JDFJMF jmf, JDFMessage.EnumType t, String a_qID)
	{
		jmf.setDeviceID(a_qID);
		JDFCommand command = AppendCommand (jmf,t);
		JDFQueueFilter queueFilter = command.appendQueueFilter();
		queueFilter.appendDevice().setDeviceID(a_qID);
	}

	/**
	 * Addresses the queue through the JMF DeviceID and the single entry through QueueEntryDef. The
	 * returned command is not used by CreateDoc.
	 */
	private JDFCommand AddQEFilter(JDFJMF jmf, JDFMessage.EnumType t, String a_qID, String a_qeID)
	{
		jmf.setDeviceID(a_qID);
		JDFCommand command = AppendCommand (jmf,t);
		command.appendQueueEntryDef().setQueueEntryID(a_qeID);
		return command;
	}


	private void Doretqe(JDFJMF jmf, String[] a_szFields) throws SAXException, IOException
	{
		jmf.setDeviceID(a_szFields[1]);

		// Field 2 is named as a URL but is parsed below as JDF text.
		String szInputURL=a_szFields[2];
		String szReturnURL=a_szFields[3];
		// the queue entry ID is optional
		String szQEID=a_szFields.length>4 ? a_szFields[4] : null;


		JDFCommand command = AppendCommand (jmf,JDFMessage.EnumType.ReturnQueueEntry);
		JDFReturnQueueEntryParams returnQueueEntryParams = command.appendReturnQueueEntryParams();

		VString v1=new VString();
		VString v2=new VString();
		if(szInputURL!=null)
		{
			JDFParser jdfpar=new JDFParser();
			JDFDoc jdfDoc=jdfpar.parseString(szInputURL);
			// Parser failures are rethrown the same way as in the subscrpq branch of CreateDoc.
			if (jdfpar.m_lastExcept != null)
			{
				if (jdfpar.m_lastExcept instanceof SAXException)
					throw (SAXException) jdfpar.m_lastExcept;
                else if (jdfpar.m_lastExcept instanceof IOException)
                    throw (IOException) jdfpar.m_lastExcept;
                else
                    throw new RuntimeException(jdfpar.m_lastExcept);
			}
			JDFNode node=jdfDoc.getJDFRoot();
			// The root node's status sorts its ID into the Completed list or the Aborted list. Any
			// other status adds it to neither.
			if(JDFElement.EnumNodeStatus.Completed.equals(node.getStatus()))
			{
				v1.addElement(node.getID());

			}
			else  if(JDFElement.EnumNodeStatus.Aborted.equals(node.getStatus()))
			{
				v2.addElement(node.getID());
			}
		}
		if(szReturnURL!=null)
		{
			// The return URL is always RFC 2396 encoded here; -raw is not consulted.
			returnQueueEntryParams.setURL(BG_TUtils.EncodeRFC2396(szReturnURL));
		}
		// Empty lists are left off, so a node that is neither completed nor aborted produces no
		// Completed or Aborted attribute.
		if(v1.size()>0)
			returnQueueEntryParams.setCompleted(v1);

		if(v2.size()>0)
			returnQueueEntryParams.setAborted(v2);
		// QueueEntryID is written only when a fifth token was given.
		if(szQEID!=null)
			returnQueueEntryParams.setQueueEntryID(szQEID);
	
	}
}
