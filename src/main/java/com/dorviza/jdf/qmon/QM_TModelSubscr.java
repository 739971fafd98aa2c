/*
 * Keeps one JMF subscription object per mode string for a single model and wires each one to the
 * messenger's property-change events. GetSubModel creates these objects lazily and registers each
 * as a listener on both the messenger and the event source, so SetEventSource must be called
 * before it. Each TSubscr keeps its persistent query text in a Swing Document and builds that
 * query when the messenger reports a connection. Its two Actions post subscribe and unsubscribe
 * commands, and incoming "sr" results that match it go to its Observable. BGFree unregisters and
 * frees every subscription.
 */
package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.jdf.core.JMF_TWebInterface;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;

/**
 * Subscriptions and all resources relevant here 
 * 
 */
class QM_TModelSubscr extends PropertyChangeSupport implements BG_IFreeable {
	private static Logger sLogger = Logger.getLogger(QM_TModelSubscr.class);

	/** subscription to all */
	static final String sSubAll = "ae";
	/** Query X subscribe */
	static final String sSubQue = "qs";
	/** DeviceStatus subscribe */
	static final String sSubDS = "ds";
	/** MessageService subscribe */
	static final String sSubMS = "ms";
	static final String sSubPR = "pr";
	static final String sSubCDI = "cdi";
	static final String sSubProd = "prod";
	/** free-form query, edited by the user */
	static final String sSubFree = "any";
	/** real action */
	static final String sAcSubscr = "scr";
	/**
	 * Action command for unsubscribing; TAction.actionPerformed dispatches on this and on
	 * sAcSubscr.
	 */
	static final String sAcUnSubscr = "uscr";
	/** error action */
	static final String sError = "err";

	/**
	 * Prefix of every query ID, so each model gets its own channel IDs.
	 */
	private String iModelIdf;
	private JMF_TWebInterface iJMFWebInterface;
	private QM_TMsger iMsger;
	/**
	 * Maps a mode string to its TSubscr; filled only by GetSubModel.
	 */
	private Hashtable iSubModels;
	/**
	 * Must be set by SetEventSource before GetSubModel or BGFree run, because both call into it.
	 */
	private PropertyChangeSupport iEvSrc; // this guy is listener to the subscr

	QM_TModelSubscr(String modelIdf, QM_TMsger msger, JMF_TWebInterface jwi) {
		// The messenger is the source of events fired here, such as sError from TSubscr.
		super(msger);
		iModelIdf = modelIdf;
		iMsger = msger;
		iJMFWebInterface = jwi;
		iSubModels = new Hashtable(5);
	}

	void SetEventSource(PropertyChangeSupport img) {
		iEvSrc = img;
	}

	/**
	 * The lookup and insert are synchronized on the table, so concurrent callers asking for the
	 * same mode share one instance and its listeners are registered only once.
	 */
	TSubscr GetSubModel(String mode) {
		TSubscr sub = null;
		synchronized (iSubModels) {
			sub = (TSubscr) iSubModels.get(mode);
			if (sub == null) {
				sub = new TSubscr(mode, iModelIdf);
				iMsger.addPropertyChangeListener(sub);
				iEvSrc.addPropertyChangeListener(sub);
				iSubModels.put(mode, sub);
			}
		}
		return sub;
	}

	/** BG_IFreeable */
	public void BGFree() {
		sLogger.debug("BGFree");
		// After one call the table is null, so a second BGFree skips the loop.
		if ((iMsger != null) && (iSubModels != null)) {
			Enumeration en = iSubModels.elements();
			while (en.hasMoreElements()) {
				TSubscr m = (TSubscr) en.nextElement();
				iMsger.removePropertyChangeListener(m);
				iEvSrc.removePropertyChangeListener(m);
				// This may post an unsubscribe through iMsger, which is why iMsger is cleared only
				// after the loop.
				m.BGFree();
			}
		}
		iSubModels = null;
		iMsger = null;
	}

	// ======= T S u b s c r ===========================
	/**
	 * One subscription instance. 
	 * 
	 */
	class TSubscr implements PropertyChangeListener, DocumentListener, BG_IFreeable {
		private String iMode;
		private String iQueryID;
		private String iFilterString;
		/**
		 * iConnected becomes true when the messenger reports a connection; iSubscribed follows the
		 * subscribe and unsubscribe responses.
		 */
		private boolean iConnected = false, iSubscribed = false;
		private Hashtable iActions;
		private TSignalOutputProducer iProducerOfSignalOutput;

		/**
		 * Null until created; the same text is shown in iPQDoc.
		 */
		private String iPersistentQuery;
		private Document iPQDoc;

		/** caution: we'll receive all messages for mode; the queryID is made unique per model */
		private TSubscr(String mode, String modelIdf) {
			iMode = mode;
			// With model "m1" and mode "ds", the query ID is "m1_ds" and the filter is
			// "subscr=ds"; both are used to match incoming results.
			iQueryID = modelIdf + "_" + iMode;
			iFilterString = "subscr=" + iMode;
			iActions = new Hashtable(10);
			iProducerOfSignalOutput = new TSignalOutputProducer();
			iPQDoc = new PlainDocument();
			// Only the free-form mode copies the user's edits back into iPersistentQuery.
			if (sSubFree.equals(mode))
				iPQDoc.addDocumentListener(this);
			CreateActions();
		}

		/** BG_IFreeable */
		public void BGFree() {
			// Errors while unsubscribing are swallowed, so the fields below are still cleared.
			try {
				if (iSubscribed)
					DosAcUnSubscr();
			} catch (Throwable t) {
			}
			iSubscribed = false;
			iActions = null;
			iProducerOfSignalOutput = null;
		}

		Observable GetProducerOfSignalOutput() {
			return iProducerOfSignalOutput;
		}

		Document GetDocument() {
			return iPQDoc;
		}

		void AcceptFileForDoc(File f) {
			try {
				// i just want to read and display, any check ruins
				BufferedReader r = new BufferedReader(new FileReader(f));
				StringBuffer sb = new StringBuffer(2048);
				while (true) {
					String s = r.readLine();
					if (s == null)
						break;
					sb.append(s).append("\n");
				}
				r.close();
				String s = sb.toString();
				UpdateDocument(s);
				// In free mode the document listener has already set this from the text; this
				// assignment sets it for the other modes as well.
				iPersistentQuery = s;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		private String GetReturnJMF() {
			URL url = iJMFWebInterface.GetWebAddress("JDFP", "JMF");
			// The filter is appended as the URL's query string, so results posted back carry
			// "subscr=<mode>", which propertyChange compares. Returns null when there is no web
			// address.
			return url != null ? url.toString() + '?' + iFilterString : null;
		}

		private void SetPersistentQueryFromString(String s) {
			iPersistentQuery = s;
		}

		private void SetPersistentQueryFromDoc(JDFDoc jd) {
			// The document is cleaned with the first character kept in place and a line break put
			// before every other '<'.
			iPersistentQuery = iProducerOfSignalOutput.ClStr(jd.write2String(2), true, false);
		}

		private void UpdateDocument(String pqi) {
			try {
				// replace the whole text: remove, then insert
				iPQDoc.remove(0, iPQDoc.getLength());
				iPQDoc.insertString(0, pqi, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		private void CreatePersistentQuery() {
			// The query is built only once per subscription and kept after that.
			if (iPersistentQuery != null)
				return;
			if (sSubFree.equals(iMode)) {
				SetPersistentQueryFromString("");
			} else {
				String[] cmd = new String[] { "subscr", iMode, GetReturnJMF(), iQueryID };
				// With doPost false, DoPost2 only builds the subscription message for the mode,
				// return URL and query ID; the result is taken from res[0].
				Object[] res = iMsger.DoPost2(cmd, true, false);
				SetPersistentQueryFromDoc((JDFDoc) res[0]);
			}
			UpdateDocument(iPersistentQuery);
		}

		// if does not succeed, throw
		private boolean PreparePersistentQuery() throws Exception {
			// Throws if the free text does not parse or holds no Query, because qj is then null.
			// The Query gets our ID and a single Subscription pointing at our return URL, so
			// results route back here.
			if (sSubFree.equals(iMode)) {
				JDFParser p = new JDFParser();
				JDFDoc jd = p.parseString(iPersistentQuery);
				JDFQuery qj = FindJDFQuery(jd);
				qj.setID(iQueryID);
				qj.removeChildren("Subscription", null, null);
				qj.appendSubscription().setURL(GetReturnJMF());
				// replace any Subscription by our own
				SetPersistentQueryFromDoc(jd);
				UpdateDocument(iPersistentQuery);
			}
			// nothing to prepare otherwise
			return true;
		}

		private JDFQuery FindJDFQuery(JDFDoc jd) {
			JDFQuery qj = null;
			VElement vj = jd.getJMFRoot().getMessageVector(JDFMessage.EnumFamily.Query, null);
			if (vj != null) {
				// Stops at the first Query found, so any later Query messages are ignored.
				for (int i = 0; (qj == null) && (i < vj.size()); i++)
					qj = (JDFQuery) vj.elementAt(i);
			}
			return qj;
		}

		/** incoming events from bean */
		public void propertyChange(PropertyChangeEvent e) {
			String pn = e.getPropertyName();
			if ("sr".equals(pn)) {
				// Expected value layout: [subscription filter, channel ID, payload]. For example,
				// {"subscr=ds", "m1_ds", doc} is produced only by the "ds" subscription of model
				// "m1".
				Object[] o = (Object[]) e.getNewValue();
				Object subscrArg = o[0];
				boolean dosProduce = iFilterString.equals(subscrArg);
				Object channelID = o[1];
				if (channelID != null) // allow also null Channel ID for spontan results like StatusQuerys
					dosProduce &= channelID.equals(iQueryID);
				if (dosProduce)
					iProducerOfSignalOutput.Produced(o[2]);
			} else if (QM_TMsger.sJMFConnected.equals(pn)) {
				// On connection the query is built first, then the actions are enabled.
				iConnected = true;
				CreatePersistentQuery();
				RecallActions();
			}
		}

		private void DosAcSubscr() {
			boolean dos = false;
			try {
				dos = PreparePersistentQuery();
			} catch (Throwable t) {
				t.printStackTrace();
				// dos stays false, so nothing is posted after a preparation error.
				firePropertyChange(sError, Boolean.FALSE, t.getMessage());
			}
			if (dos) {
				// produce input
				String[] cmd = new String[] { "subscrpq", iPersistentQuery };
				// DoPost returns null on an HTTP failure or an exception; a placeholder is shown
				// then and iSubscribed keeps its value.
				String s = iMsger.DoPost(cmd, true);
				if (s == null)
					s = "?? response on subscription ??\n";
				else
					iSubscribed = true;
				iProducerOfSignalOutput.Produced(s);
				RecallActions();
			}
		}

		private void DosAcUnSubscr() {
			// Unsubscribes by channel ID, which is the same query ID used when subscribing.
			String[] cmd = new String[] { "unsubscr", "ChannelID=" + iQueryID };
			String s = iMsger.DoPost(cmd, true);
			if (s == null)
				s = "?? response on subscription ??\n";
			else
				iSubscribed = false;
			iProducerOfSignalOutput.Produced(s);
			RecallActions();
		}

		private void CreateActions() {
			TAction a = new TAction(this, Loc.translate("qm.ac.scr"), sAcSubscr, null, null);
			RegAction(a);
			// Both actions stay disabled until the connection event arrives.
			a.setEnabled(false);
			a = new TAction(this, Loc.translate("qm.ac.uscr"), sAcUnSubscr, null, null);
			RegAction(a);
			a.setEnabled(false);
		}

		private void RegAction(Action a) {
			// Keyed by action command, which GetAction looks up later.
			iActions.put(a.getValue(Action.ACTION_COMMAND_KEY), a);
		}

		Action GetAction(String command) {
			return (Action) iActions.get(command);
		}

		/** by connection / subscription */
		private void RecallActions() {
			// When not connected, both actions are off. When connected, Subscribe needs a
			// non-empty query and no active subscription, and Unsubscribe is enabled exactly while
			// subscribed.
			if (!iConnected) {
				GetAction(sAcSubscr).setEnabled(false);
				GetAction(sAcUnSubscr).setEnabled(false);
			} else {
				boolean b = false;
				// allow only if everything is set
				if ((iPersistentQuery != null) && (iPersistentQuery.length() > 0))
					b = !iSubscribed;
				GetAction(sAcSubscr).setEnabled(b);
				b = iSubscribed;
				GetAction(sAcUnSubscr).setEnabled(b);
			}
		}

		public void insertUpdate(DocumentEvent e) {
			TextChanged(e);
		}

		public void removeUpdate(DocumentEvent e) {
			TextChanged(e);
		}

		public void changedUpdate(DocumentEvent e) {
			TextChanged(e);
		}

		private void TextChanged(DocumentEvent e) {
			try {
				Document d = e.getDocument();
				// Because the whole text is copied, clearing it disables Subscribe.
				SetPersistentQueryFromString(d.getText(0, d.getLength()));
				RecallActions();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	// ======= T A c t i o n ===========================
	/** my own Action class, to get an enabling option */
	private class TAction extends AbstractAction {
		/**
		 * Owning subscription that receives the dispatched command.
		 */
		private TSubscr iSub;

		TAction(TSubscr s, String name, String command, Icon smallIcon, String shortDesc) {
			super(name);
			iSub = s;
			putValue(Action.ACTION_COMMAND_KEY, command);
			if (shortDesc != null)
				putValue(Action.SHORT_DESCRIPTION, shortDesc);
			if (smallIcon != null)
				putValue(Action.SMALL_ICON, smallIcon);
		}

		public void actionPerformed(ActionEvent ae) {
			// execute the action
			String cmd = ae.getActionCommand();
			if (sAcSubscr.equals(cmd))
				iSub.DosAcSubscr();
			else if (sAcUnSubscr.equals(cmd))
				iSub.DosAcUnSubscr();
		}
	}

	// ======= T S i g n a l O u t p u t P r o d u c e r ===========================
	/**
	 * An additional Observable: though usually there is only one Observer, this guy makes producing/consuming easier: if a spec
	 * Observer is requested then it can be created here.
	 */
	private static class TSignalOutputProducer extends Observable {
		/**
		 * Strings and JDFDocs are cleaned with a line break before every '<'; other objects pass
		 * through unchanged.
		 */
		void Produced(Object o) {
			if (o instanceof String)
				o = ClStr((String) o, true, true);
			else if (o instanceof JDFDoc)
				o = ClStr(((JDFDoc) o).write2String(3), true, true);
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers(o);
		}

		private String ClStr(String s, boolean fetter, boolean crlf) {
			String ret = s;
			if (s != null) {
				if (fetter) {
					// URLDecoder turns '+' into a space, so literal plus signs are escaped first:
					// "a+b" becomes "a%2bb" and decodes back to "a+b".
					ret = ret.replaceAll("\\+", "%2b");
					try {
						ret = URLDecoder.decode(ret, "utf-8");
					} catch (UnsupportedEncodingException e) {
						sLogger.error(e);
					}
				}
				// Collapses every run of whitespace, including existing line breaks, into a single
				// space before the breaks are re-inserted.
				ret = ret.replaceAll("\\s+", " ");
				if (crlf)
					ret = ret.replaceAll("<", "\r\n<");
				else
					ret = ret.substring(0, 1) + ret.substring(1).replaceAll("<", "\r\n<");
			}
			return ret;
		}
	}

	/**
	 * Delegates to the QM_TFW singleton, as SaveUsrProperty does.
	 */
	String GetUsrProperty(String key) {
		QM_TFW f = QM_TFW.GetInstance();
		return f.GetUsrProperty(key);
	}

	void SaveUsrProperty(String key, String val) {
		QM_TFW f = QM_TFW.GetInstance();
		f.SaveUsrProperty(key, val);
	}
}
