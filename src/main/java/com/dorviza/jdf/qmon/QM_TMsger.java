package com.dorviza.jdf.qmon;

import com.dorviza.jdf.clt.JDF_TMimePacker;
import com.dorviza.jdf.clt.JMF_TJMFGenerator;
import com.dorviza.jdf.clt.JMF_TMimePoster;
import com.dorviza.jdf.jmf.sender.JMFSender;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.resource.JDFDeviceList;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFMessageService;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.resource.JDFDevice;

/**
 * Message sending abs. 
 * 
 */
class QM_TMsger extends PropertyChangeSupport {
	private static Logger sLogger = Logger.getLogger(QM_TMsger.class);
	private static String sLineSep = System.getProperty("line.separator");

	/** fired when the connection is established */
	static final String sJMFConnected = "Conn";
	/** show errors here, instead of FW */
	static final String sHTTPError = "HE";

	/** parser response objects */
	TRespParser iRespParser;
	private JMF_TJMFGenerator iJMFCmdGen;
	private boolean iConnected = false;
	private String iJMFCtrl;

	/** Poster to JMFControl at URL */
	JMFSender iPoster;

	// ======= C o n s t r u c t o r =========================
	QM_TMsger(String contr) {
		super(new Object());
		iJMFCmdGen = new JMF_TJMFGenerator(contr);
		iRespParser = new TRespParser();
	}

	boolean IsConnected() {
		return iConnected;
	}

	/**
	 * send the known messages query and react to results<br>
	 * if succeeds return the known messages as text
	 */
	String TryKnownMsgsAtAddr(String ctrl) {
		sLogger.info("Connecting to " + ctrl);
		boolean dos = false;
		JMFSender poster = null;
		String km = null;

		try {
			poster = new JMFSender(new URL(ctrl));
			String[] cmd = new String[] { "lm" };
			// The "lm" command builds the known-messages query used to probe the controller.
			JDFDoc jmfDoc = iJMFCmdGen.CreateDoc(cmd, null);
			{
				StringBuffer sb = new StringBuffer(800);
				sb.append("Sending ....").append(sLineSep);
				sb.append(jmfDoc.write2String(3)).append(sLineSep);
				sLogger.info(sb.toString());
				sb.setLength(0);
			}
			Object[] res = poster.PostRequest(jmfDoc, true);
			{
				StringBuffer sb = new StringBuffer(800);
				sb.append("Received ....").append(sLineSep);
				sb.append(res[0]).append(sLineSep);
				sb.append(res[1]).append(sLineSep);
				if (res.length >= 3)
					PrHdrs((Map) res[2], sb);
				sLogger.info(sb.toString());
				sb.setLength(0);
			}
			// Connection state and controller address change only on an HTTP success; failures are
			// reported through sHTTPError instead of thrown.
			dos = poster.IsOK(res);
			if (!dos)
				firePropertyChange(sHTTPError, Boolean.FALSE, "Post failed:" + poster.GetReturnCode(res));
			else {
				iJMFCtrl = ctrl;
				iConnected = true;
				JDFResponse r = iRespParser.Parse2Response((String) res[1]);
				km = iRespParser.ParseKnownMessages(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			firePropertyChange(sHTTPError, Boolean.FALSE, "Post failed:" + t);
		}
		// The poster is kept and the connected event fired only after success, so listeners can
		// post immediately through iPoster.
		if (dos) {
			iPoster = poster;
			firePropertyChange(sJMFConnected, Boolean.FALSE, Boolean.TRUE);
		}
		return km;
	}

	/** control guy, throw if something went wrong */
	void InstallPoster(String ctrl) throws Exception {
		// No probe is sent here; the controller is assumed reachable and no connected event is
		// fired.
		iJMFCtrl = ctrl;
		iConnected = true;
		iPoster = new JMFSender(new URL(iJMFCtrl));
	}

	/** if HTTP result : result[1] else null */
	String DoPost(String[] cmd, boolean doTrace) {
		// Returns null when posting failed or threw, since res[1] is then never set.
		return (String) DoPost2(cmd, doTrace, true)[1];
	}

	/**
	 * go thru the post cycle<br>
	 * @param cmd                : type
	 * @param doTrace            : passed on to the mime packer
	 * @param doPost             : false, only build the JDFDoc[0]
	 * @return                   : JDFDoc, HTTP result : result[] =  [0]JDFDoc, [1]HTTPBody
	 */
	Object[] DoPost2(String[] cmd, boolean doTrace, boolean doPost) {
		if (doPost) {
			sLogger.info("Connecting to " + iJMFCtrl);
			sLogger.info(cmd[0] + " ....");
		}
		// Result slots: [0] the built JDFDoc, [1] the HTTP body on success; either may stay null
		// if an exception occurs.
		Object[] res = new Object[2];
		try {
			ArrayList dragged = new ArrayList(10);
			JDFDoc dmsg = iJMFCmdGen.CreateDoc(cmd, dragged);
			res[0] = dmsg;
			if (doPost) {
				File file2Post = null;
				if (dragged.size() > 0) {
					File[] toPost = new File[dragged.size()];
					dragged.toArray(toPost);
					// With files collected by the generator, only the first one is sent as a MIME
					// package; the rest are ignored.
					file2Post = toPost[0]; // <- !!! just the guy at index 0 gets sent !!
				}
				Object[] bres = null;
				StringBuffer sb = new StringBuffer(800);

				if (file2Post != null) {
					JDF_TMimePacker cmp = new JDF_TMimePacker(dmsg, file2Post, doTrace);
					JMF_TMimePoster cmh = new JMF_TMimePoster(iPoster.GetURL());
					sb.append("Sending (mime) ....").append(sLineSep);
					sb.append(dmsg.write2String(3)).append(sLineSep);
					sLogger.info(sb.toString());
					sb.setLength(0);
					bres = cmh.PostRequest(cmp, true);
				} else {
					sb.append("Sending ....").append(sLineSep);
					sb.append(dmsg.write2String(3)).append(sLineSep);
					sLogger.info(sb.toString());
					sb.setLength(0);
					bres = iPoster.PostRequest(dmsg, true);
				}//else
				{
					sb.append("Received ....").append(sLineSep);
					sb.append(bres[0]).append(sLineSep);
					sb.append(bres[1]).append(sLineSep);
					if (bres.length >= 3)
						PrHdrs((Map) bres[2], sb);
					sLogger.info(sb.toString());
					sb.setLength(0);
				}
				// The body is kept only on an OK result; otherwise the error goes out as a
				// sHTTPError event.
				if (iPoster.IsOK(bres))
					res[1] = bres[1];
				else
					firePropertyChange(sHTTPError, Boolean.FALSE, "Post failed:" + iPoster.GetReturnCode(bres));
			}//if(doPost)
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return res;
	}

	private static void PrHdrs(Map hm, StringBuffer sb) {
		if (hm == null)
			return;
		// Header map values are expected to be lists; each key prints as "key : v1 v2".
		for (Iterator it = hm.keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			List al = (List) hm.get(k);
			sb.append(k).append(" : ");
			for (Iterator it2 = al.listIterator(); it2.hasNext();) {
				sb.append(it2.next().toString()).append(" ");
			}
			sb.append(sLineSep);
		}
	}

	// ======= T R e s p P a r s e r ===========================
	/**
	 * Parser for JDF messages received, or better for the response objects
	 */
	static class TRespParser {
		private SimpleDateFormat iDateFormatter = new SimpleDateFormat("HH:mm (MMM d)");

		/**  message type -> PopUp Label */
		String ParseKnownMessages(JDFResponse r) {
			StringBuffer sb = new StringBuffer(400);
			// Services are read by index until the first missing one; the result is one
			// "Command/Query - type" line per service.
			for (int i = 0;;) {
				JDFMessageService ms = r.getMessageService(i++);
				if (ms == null)
					break;
				if (ms.getCommand())
					sb.append("Command - ");
				else if (ms.getQuery())
					sb.append("Query   - ");
				else
					sb.append("CQRS?   - ");
				sb.append(ms.getType()).append("\n");
			}
			return sb.toString();
		}

		/**
		 * the SubscriptionInfo elements of the response
		 */
		VElement ParseKnownSubscription(String s) {
			JDFResponse r = Parse2Response(s);
			VElement v = r.getChildElementVector("SubscriptionInfo", null);
			return v;
		}

		/**
		 * fill in the vector with the devices as in JDFDeviceList
		 * @param s some response message that might hold some Devices
		 * @return Vector add JDFDevice elements to that
		 */
		Vector<JDFDevice> ParseKnownDevices(String s) {
			Vector<JDFDevice> devicevector = new Vector<JDFDevice>();
			try {
				JDFResponse r = Parse2Response(s);
				JDFDeviceList dl = r.getDeviceList(0);
				VElement v = dl.getChildElementVector("DeviceInfo", null, null, true, 0, true);
				for (int i = 0; i < v.size(); i++) {
					VElement v1 = ((JDFDeviceInfo) v.elementAt(i)).getChildElementVector("Device", null, null, true, 0, true);
					for (int j = 0; j < v1.size(); j++) {
						devicevector.add((JDFDevice) v1.elementAt(j));
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return devicevector;
		}

		/** parse jmf for status */
		JDFDeviceInfo parseDeviceStatus(JDFMessage msg) {
			JDFDeviceInfo di = null;
			di = msg.getDeviceInfo(0);
			return di;
		}

		/** parse jmf for queues */
		String ParseQueueStatus(JDFMessage msg) {
			String queueStatus = null;
			JDFQueue queue = msg.getQueue(0);
			if (queue != null) {
				JDFQueue.EnumQueueStatus qs = queue.getQueueStatus();
				queueStatus = qs.getName();
			}
			return queueStatus;
		}

		/** parse jmf for queueentries */
		Object[][] ParseQueueEntries(JDFMessage msg) {
			Object[][] oArray = null;
			JDFQueue queue = msg.getQueue(0);
			if (queue != null) {
				// One row per entry: ID, status name, submission time as "HH:mm (MMM d)", job ID
				// and job part ID; null when the message has no queue.
				oArray = new Object[queue.getEntryCount()][];
				{
					for (int i = 0; i < queue.getEntryCount(); i++) {
						JDFQueueEntry entry = queue.getQueueEntry(i);
						Object[] row = new Object[5];
						row[0] = entry.getQueueEntryID();
						row[1] = entry.getQueueEntryStatus() == null ? null : entry.getQueueEntryStatus().getName();
						row[2] = entry.getSubmissionTime() == null ? null : iDateFormatter.format(new Date(entry.getSubmissionTime().getTimeInMillis()));
						row[3] = entry.getJobID();
						row[4] = entry.getJobPartID();
						oArray[i] = row;
					}
				}
			}//if(queue!=null)
			return oArray;
		}

		/** QueueEntryID */
		String ParseForQE(JDFResponse r) {
			String ret = null;
			JDFQueueEntry qe = r.getQueueEntry(0);
			if (qe != null)
				ret = qe.getQueueEntryID();
			return ret;
		}

		/** local helper, parse String to response message */
		JDFResponse Parse2Response(String s) {
			JDFResponse r = null;
			try {
				JDFParser p = new JDFParser();
				JDFDoc jdd = p.parseString(s);
				// Parser errors are stored rather than thrown, so they are rethrown here to land
				// in the catch and yield null.
				if (p.m_lastExcept != null)
					throw p.m_lastExcept;
				// Only the first Response of the JMF is returned; a message with none gives null.
				JDFMessage rm = jdd.getJMFRoot().getMessageElement(JDFMessage.EnumFamily.Response, null, 0);
				r = (JDFResponse) rm;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return r;
		}
	}
}
