/*
 * Connects the queue-monitor Swing actions to a messenger that posts JMF commands. Each action
 * handler builds a string command array, passes it to the messenger's DoPost, parses the reply
 * with the messenger's response parser, and republishes the result as a property change keyed by
 * one of the static names below; the messenger is the event source. The model also listens to the
 * messenger, forwarding some events and filtering returned JMF and signals by its own prefix. The
 * current device and queue entry decide which actions are enabled and which IDs go into each
 * command. JMF-mode submissions record a prefixed private id so an asynchronous return can be
 * mapped to its queue entry.
 */
package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.jdf.core.JMF_TWebInterface;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFSignal;
import org.cip4.jdflib.jmf.JDFSubscriptionInfo;
import org.cip4.jdflib.resource.JDFDevice;

/**
 *
 * This class is the implementation for an MVC pattern
 *
 */

class QM_TModel extends PropertyChangeSupport implements PropertyChangeListener, BG_IFreeable
{
	private static Logger sLogger = Logger.getLogger(QM_TModel.class);

    /**
     * Read from the system property "jmfreturntosender" with a default of 0. Any positive value
     * makes JMF-mode submissions use the controller address as the return URL instead of a private
     * return address.
     */
    private static int sJMFReturnToSender = Integer.getInteger("jmfreturntosender", 0).intValue();
    
    /**
     * Action command keys: each becomes the ACTION_COMMAND_KEY of a TQMAction and is dispatched in
     * actionPerformed. The queue and queue entry keys, and sAcKnownDev, are also posted unchanged
     * as the first element of the messenger command.
     */
    static final String sAcNewWin = "N";

    // connection
    static final String sAcKnownMsg = "lm";
    // Devices/Queues
    static final String sAcKnownDev = "lq";
    static final String sAcQueueEntries = "lqe";
    static final String sAcHoldQ = "hq";
    static final String sAcReleaseQ = "rq";
    static final String sAcOpenQ = "oq";
    static final String sAcCloseQ = "cq";
    // QueuEntry actions
    static final String sAcAbortQE = "aqe";
    static final String sAcRemoveQE = "dqe";
    static final String sAcHoldQE = "hqe";
    static final String sAcReleaseQE = "rqe";

    /**
     * Property names fired to listeners. The old value is always Boolean.FALSE, so
     * PropertyChangeSupport fires them even for null or repeated new values, as long as the new
     * value is not itself FALSE.
     */
    static final String sJMFCtrlNoDevices = "NoDevs";
    static final String sSubscriptionsCalculated = "SC";
    static final String sMessagesCalculated = "MC";
    static final String sDevicesCalculated = "DC";
    static final String sQStatusCalculated = "QSC";
    static final String sDStatusCalculated = "DSC";
    static final String sQEntriesCalculated = "QEC";
    static final String sQStatusErr = "QECErr";
    static final String sDStatusErr = "DSCErr";
    static final String sQActionErr = "QAErr";
    static final String sQESubmitted = "QES";
    static final String sQESubmittedErr = "QESErr";

    /**
     * sRUAdapted carries the rewritten return URL, and sLinkForRUSet carries the link where the
     * returned JDF can be viewed.
     */
    static final String sRUAdapted = "RUA";
    static final String sLinkForRUSet = "BRU";

    /**
     * Both returned-JMF events carry a two-element array of the queue entry id and the returned
     * payload.
     */
    static final String sQEJMFReturned = "QEJMFR";
    static final String sQEJMFReturnedError = "QEJMFRERR";

    /**
     * Maps each command key to its Action. It is filled once by CreateActions and read by
     * GetAction.
     */
    private Hashtable iActions;
    private String iJMFCtrl;
    private QM_TMsger iMsger;
    /**
     * Marks this model's own requests: private ids start with it, and signal addresses must
     * contain it.
     */
    private String iMyPreFix;
    /**
     * Maps a private request id to the queue entry id returned on submission. It is only filled
     * for JMF-mode submissions that got an entry id back.
     */
    private Hashtable iMyRequests;
    private JDFDevice iCurrQ;   // current Queue
    private String iCurrQE;   // current QueueEntry ID
    /**
     * Counter used to make private ids. It is bumped on every JMF-mode submission, even when
     * return-to-sender means no id is built.
     */
    private int iMyNextId = 0;
    private JMF_TWebInterface iJMFWebInterface;
    /**
     * Raw supported-messages text from the controller, searched by substring.
     */
    private String iSuppJMFMsgs;


    /**
     * Actions must be created before the two setters run, because both look up actions by key.
     * SetCurrJMFDevice(null) also refreshes, firing an empty queue status, zero entries and a null
     * device status.
     */
    QM_TModel(QM_TMsger aMsger, JMF_TWebInterface aJMFWebInterface, String aMyPreFix)
    {
        super(aMsger);
        iMyPreFix = aMyPreFix;
        iMyRequests = new Hashtable(10);
        iActions = new Hashtable(10);
        iJMFWebInterface = aJMFWebInterface;
        iMsger = aMsger;
        iMsger.addPropertyChangeListener(this);
        CreateActions();
        SetCurrJMFDevice(null);
        SetCurrQueueEntry(null);
    }

    /**
     * Detaches from the messenger and clears the action map and the messenger reference, so the
     * model must not be used after this call.
     */
    public void BGFree(){
    	sLogger.debug("BGFree");
    	if(iMsger!=null)
    		iMsger.removePropertyChangeListener(this);
    	iActions=null;
    	iMsger = null;
    }

    
    JDFDevice getCurrentJMFDevice() {
        return iCurrQ;
    }

    private void CreateActions()
    {
        // Platform menu modifier, so the new-window accelerator follows the platform's usual
        // shortcut key.
        final int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        TQMAction act = new TQMAction(Loc.translate("qm.ac.neww"), sAcNewWin, null, null);
        RegAction(act);
        act.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutMask));
        act = new TQMAction(Loc.translate("qm.ac.conn"), sAcKnownMsg, null, null);
        RegAction(act);
        // Connect stays disabled until SetJMFCtrl gets a non-empty address while no poster is
        // installed.
        act.setEnabled(false);
        RegAction(new TQMAction(Loc.translate("qm.ac.dev"), sAcKnownDev, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.rfr"), sAcQueueEntries, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.hq"), sAcHoldQ, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.rq"), sAcReleaseQ, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.oq"), sAcOpenQ, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.cq"), sAcCloseQ, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.aqe"), sAcAbortQE, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.dqe"), sAcRemoveQE, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.hqe"), sAcHoldQE, null, null));
        RegAction(new TQMAction(Loc.translate("qm.ac.rqe"), sAcReleaseQE, null, null));
    }

    /**
     * Swing action whose command key routes the event back into this model. The description and
     * icon are set only when given.
     */
    private class TQMAction extends AbstractAction
    {
        TQMAction(String aName, String aCmdKey, Icon aIcon, String aDesc)
        {
            super(aName);
            putValue(ACTION_COMMAND_KEY, aCmdKey);
            if (aDesc != null)
                putValue(SHORT_DESCRIPTION, aDesc);
            if (aIcon != null)
                putValue(SMALL_ICON, aIcon);
        }

        /**
         * Dispatches on the command key stored in the action, not on its translated name.
         */
        public void actionPerformed(ActionEvent anEv)
        {
            String actionCmd = anEv.getActionCommand();
            if (sAcKnownMsg.equals(actionCmd)) {
                // After a successful connect the action disables itself. Known devices are fetched
                // only if the controller lists that message, and subscriptions only if both are
                // listed; otherwise listeners get sJMFCtrlNoDevices.
                if (DosAcKnownMsg()) {
                    setEnabled(false);
                    boolean knownDev = IsSupportedJMFMesg("KnownDevices");
                    boolean knownSub = IsSupportedJMFMesg("KnownSubscriptions");
                    if (knownDev) {
                        DosAcKnownDev();
                        if (knownSub)
                            DosAcKnownSubscriptions();
                    } else {
                        QM_TModel.this.firePropertyChange(sJMFCtrlNoDevices, Boolean.FALSE, Boolean.TRUE);
                    }
                }
            }
            else if (sAcKnownDev.equals(actionCmd)) {
                DosAcKnownDev();
            }
            else if (sAcQueueEntries.equals(actionCmd)) {
                DosAcQueueEntries();
            }
            else if (sAcHoldQ.equals(actionCmd) || sAcReleaseQ.equals(actionCmd)
                    || sAcOpenQ.equals(actionCmd) || sAcCloseQ.equals(actionCmd)) {
                DosAcQAction(actionCmd);
            }
            else if (sAcHoldQE.equals(actionCmd) || sAcReleaseQE.equals(actionCmd)
                    || sAcAbortQE.equals(actionCmd) || sAcRemoveQE.equals(actionCmd)) {
                DosAcQEAction(actionCmd);
            }
            else if (sAcNewWin.equals(actionCmd)) {
            	// The new window is opened through the framework singleton, not by this model.
            	QM_TFW.GetInstance().StartFr();
            }
        }
    }

    /**
     * Keyed by command key, so registering a second action with the same key replaces the first.
     */
    private void RegAction(Action anAction)
    {
        iActions.put(anAction.getValue(Action.ACTION_COMMAND_KEY), anAction);
    }

    Action GetAction(String aCmd)
    {
        return (Action)iActions.get(aCmd);
    }

    String GetJMFCtrl()
    {
        return iJMFCtrl;
    }

    /**
     * Validated means the messenger already has a poster installed.
     */
    boolean IsJMFCtrlValidated()
    {
        return iMsger.iPoster != null;
    }

    /**
     * The proposal is the address last saved under the user property "jmf.ctrl".
     */
    String GetJMFCtrlProposal()
    {
        return GetUsrProperty("jmf.ctrl");
    }

    private void SetJMFCtrlProposal(String aJMFCtrl)
    {
        SaveUsrProperty("jmf.ctrl", aJMFCtrl);
    }

    void SetJMFCtrl(String aJMFCtrl)
    {
        iJMFCtrl = aJMFCtrl;
        boolean enabled = (iMsger.iPoster == null && iJMFCtrl != null && iJMFCtrl.length() > 0);
        GetAction(sAcKnownMsg).setEnabled(enabled);
        if (enabled) SetJMFCtrlProposal(aJMFCtrl);
    }

    void InstallPoster(String postername) throws Exception
    {
        iMsger.InstallPoster(postername);
    }

    void SetCurrJMFDevice(JDFDevice aQ)
    {
        SetCurrJMFDevice(aQ, true);
    }

    /**
     * With refresh, two requests are posted at once (queue entries, then device status); pass
     * false to update action states only.
     */
    void SetCurrJMFDevice(JDFDevice aQ, boolean refresh)
    {
        iCurrQ = aQ;
        boolean enabled = (aQ != null);
        GetAction(sAcHoldQ).setEnabled(enabled);
        GetAction(sAcReleaseQ).setEnabled(enabled);
        GetAction(sAcOpenQ).setEnabled(enabled);
        GetAction(sAcCloseQ).setEnabled(enabled);
        GetAction(sAcQueueEntries).setEnabled(enabled);
        if (refresh) {
            DosAcQueueEntries();
            DosAcStatus();
        }
    }

    /**
     * A null id disables all four queue entry actions.
     */
    void SetCurrQueueEntry(String aQEId)
    {
        iCurrQE = aQEId;
        boolean enabled = (aQEId != null);
        GetAction(sAcHoldQE).setEnabled(enabled);
        GetAction(sAcReleaseQE).setEnabled(enabled);
        GetAction(sAcAbortQE).setEnabled(enabled);
        GetAction(sAcRemoveQE).setEnabled(enabled);
    }

    /**
     * Each address comes from the web interface, and each helper returns null when the interface
     * has none.
     */
    private String GetReturnJMF()
    {
        URL webAddress = iJMFWebInterface.GetWebAddress("JDFP", "JMF");
        return webAddress != null ? webAddress.toString() : null;
    }

    private String GetAddrForReturnURL()
    {
        URL webAddress = iJMFWebInterface.GetWebAddress("JDFP", "ReturnURL");
        return webAddress != null ? webAddress.toString() : null;
    }

    private String GetLinkReturnedJDF()
    {
        URL url = iJMFWebInterface.GetWebAddress("ReturnedJDF", null);
        return url != null ? url.toString() : null;
    }

    /**
     * Used for return-to-sender mode: the controller address itself becomes the return URL.
     */
    private String GetSenderAsReturnJMF()
    {
        return iJMFCtrl;
    }

    void SubmitReqMime(String aJdf, boolean aRaw, boolean aSynch, String aReturnMode, String aReturnURL)
    {
        SubmitReq("mime", aJdf, aRaw, aReturnMode, aReturnURL, aSynch);
    }

    void SubmitReqFile(String aFName, boolean aRaw, String aReturnMode, String aReturnURL)
    {
        if (!aFName.startsWith("file:")) {
            if (aFName.indexOf(':') > 0)
                aFName = "file:///" + aFName.replaceAll("\\\\", "/");
            else
                aFName = "file://" + aFName.replaceAll("\\\\", "/");
        }
        SubmitReq("file", aFName, aRaw, aReturnMode, aReturnURL, false);
    }

    void SubmitReqHttp(String aHttpReq, boolean aRaw, String aReturnMode, String aReturnURL)
    {
        if (!aHttpReq.startsWith("http://"))
            aHttpReq = "http://" + aHttpReq;
      sLogger.info("Submittttttting JMF with jdf referred by http..."+aHttpReq);
        SubmitReq("http", aHttpReq, aRaw, aReturnMode, aReturnURL, false);
    }

    void SubmitReqFtp(String aFtpReq, boolean aRaw, String aReturnMode, String aReturnURL)
    {
        if (!aFtpReq.startsWith("ftp://"))
            aFtpReq = "ftp://" + aFtpReq;
        sLogger.info("Submittttttting JMF with jdf referred by ftp..."+aFtpReq);
        SubmitReq("ftp", aFtpReq, aRaw, aReturnMode, aReturnURL, false);
    }

    /**
     * aReturnMode must be non-null, and in "http" mode so must aReturnURL, because equals and
     * startsWith are called on them. Modes other than "jmf" and "http" pass the return URL through
     * unchanged.
     */
    private void SubmitReq(String aContentType, String aJDFOrURL, boolean aRaw, String aReturnMode, String aReturnURL,
            boolean aSynch)
    {
        String myPrivId = null; // to keep track of this request

        // Example: with prefix "QM" and the counter at 2, the id becomes "QM3" and the return URL
        // becomes the local JMF address plus "?myId=QM3". The messenger later reports "QM3" back
        // in its JMFReturned event.
        if (aReturnMode.equals("jmf")) {
            iMyNextId++;
            if (sJMFReturnToSender > 0)
                aReturnURL = GetSenderAsReturnJMF();
            else {
                myPrivId = iMyPreFix + iMyNextId;
                aReturnURL = GetReturnJMF() + "?myId=" + myPrivId;
            }
        }
        else if (aReturnMode.equals("http")) {
            // A bare file name is redirected to the local ReturnURL endpoint under webroot.
            // Listeners get the new URL and the viewing link so the UI can show them.
            if (!aReturnURL.startsWith("http:")) {
                aReturnURL = GetAddrForReturnURL() + "?dir=webroot&fil=" + aReturnURL;
                firePropertyChange(sRUAdapted, Boolean.FALSE, aReturnURL);
                firePropertyChange(sLinkForRUSet, Boolean.FALSE, GetLinkReturnedJDF());
            }
        }
        DoSubmitQE(aContentType, aJDFOrURL, aRaw, aReturnMode, aReturnURL, aSynch, myPrivId);
    }

    private void SetJMFMessages(String aMsgs)
    {
        iSuppJMFMsgs = aMsgs;
        firePropertyChange(sMessagesCalculated, Boolean.FALSE, aMsgs);
    }

    /**
     * Substring test: a name that occurs inside any longer supported message name also counts as
     * supported. It is false before any messages are known.
     */
    private boolean IsSupportedJMFMesg(String aMsg)
    {
        boolean ret = false;
        if (iSuppJMFMsgs != null && iSuppJMFMsgs.indexOf(aMsg) >= 0) {
            ret = true;
        }
        return ret;
    }

    private void SetSubscriptions(VElement aSubscritions)
    {
        firePropertyChange(sSubscriptionsCalculated, Boolean.FALSE, aSubscritions);
    }

    private void SetJMFDevices(Vector aDevices)
    {
        firePropertyChange(sDevicesCalculated, Boolean.FALSE, aDevices);
    }

    private void SetQueueStatus(String aStatus)
    {
        firePropertyChange(sQStatusCalculated, Boolean.FALSE, aStatus);
    }

    private void setDeviceStatus(JDFDeviceInfo aStatus)
    {
        firePropertyChange(sDStatusCalculated, Boolean.FALSE, aStatus);
    }

    private void SetQueueEntries(Object[][] aQEntries)
    {
        firePropertyChange(sQEntriesCalculated, Boolean.FALSE, aQEntries);
    }

    /**
     * The messenger is shared, so its events are filtered here by this model's prefix before being
     * republished.
     */
    public void propertyChange(PropertyChangeEvent aEv)
    {
        String propname = aEv.getPropertyName();
        sLogger.debug("received propertychange:" + propname);

        if ("JMFReturned".equals(propname) || "JMFReturnedError".equals(propname)) {
            // Message from a JMF post (Return JMF), filter on own info
            String[] retJMF = (String[])aEv.getNewValue();
            String myId = retJMF[0];
            if (myId.startsWith(iMyPreFix)) {
                // The entry id is null for a prefixed id that was never recorded, for example when
                // the submission reply carried no entry id.
                String qeId = (String)iMyRequests.get(myId);
                String name = "JMFReturned".equals(propname) ? sQEJMFReturned : sQEJMFReturnedError;
                firePropertyChange(name, Boolean.FALSE,
                        new String[] { qeId, retJMF[1] });
                // Refreshes the list so the entry's new state shows after the return.
                DosAcQueueEntries();
            }
        }
        else if ("HE".equals(propname) || "Conn".equals(propname)) {
            // Forwarded as is, so listeners see the messenger's own event object.
            firePropertyChange(aEv);
        }
        else if ("sr".equals(propname)) {
            // Signal events carry the address in element 1 and a JDFDoc in element 2; only the
            // first signal in the JMF is inspected.
            Object[] newval = (Object[])aEv.getNewValue();
            String addr = (String)newval[1];
            if (addr.contains(iMyPreFix)) {
                JDFDoc doc = (JDFDoc)newval[2];
                JDFJMF jmf = doc.getJMFRoot();
                JDFSignal sig = jmf.getSignal(0);
                JDFMessage.EnumType jmftype = sig.getEnumType();
                if(JDFMessage.EnumType.Status.equals(jmftype)){
                	setDeviceStatus(iMsger.iRespParser.parseDeviceStatus(sig));
                }
                else if (JDFMessage.EnumType.QueueStatus.equals(jmftype)) {
                    SetQueueStatus(iMsger.iRespParser.ParseQueueStatus(sig));
                    // A queue status signal updates both the status text and the entry table from
                    // the same signal.
                    SetQueueEntries(iMsger.iRespParser.ParseQueueEntries(sig));
                }
            }
        }
    }

    private boolean DosAcKnownMsg()
    {
        // Stores the supported messages only when the probe returns text, but still reports the
        // connection state either way.
        String ret = iMsger.TryKnownMsgsAtAddr(iJMFCtrl);
        if (ret != null) SetJMFMessages(ret);
        return iMsger.IsConnected();
    }

    private void DosAcKnownDev()
    {
        String ret = null;
        Vector vector = null;
        String[] cmds = { sAcKnownDev };
        // Posted synchronously. A missing reply gives an empty vector, so listeners still get an
        // event and can clear their device list.
        ret = (String) iMsger.DoPost(cmds, true);
        if (ret != null) {
            vector = iMsger.iRespParser.ParseKnownDevices(ret);
        } else {
            vector = new Vector(0);
        }
        SetJMFDevices(vector);
    }

    /**
     * Same pattern as known devices, but with the "lsubscr" command; a missing reply gives an
     * empty VElement.
     */
    void DosAcKnownSubscriptions()
    {
        String ret = null;
        VElement vector = null;
        String[] cmds = { "lsubscr" };
        ret = (String) iMsger.DoPost(cmds, true);
        if (ret != null) {
            vector = iMsger.iRespParser.ParseKnownSubscription(ret);
        } else {
            vector = new VElement();
        }
        SetSubscriptions(vector);
    }
    
    void Unsubscribe(Vector<JDFSubscriptionInfo> v){
    	// One array is reused: element 1 is rewritten to "ChannelID=<id>" for each subscription
    	// before its post.
    	String[] cmds = { "unsubscr" ,null};
    	for(JDFSubscriptionInfo info:v){
            cmds[1]="ChannelID="+info.getChannelID();
            iMsger.DoPost(cmds, true);
        }
    	// Refreshes the subscription list once at the end, and only if at least one unsubscribe
    	// was sent.
    	if(!v.isEmpty())
    		DosAcKnownSubscriptions();
    }
    
    /**
     * A null status is published when there is no device, no reply or a non-zero return code; only
     * a non-zero code also fires sDStatusErr.
     */
    private void DosAcStatus()
    {
        JDFDeviceInfo status = null;
        if (iCurrQ != null) {       // apply action to Device
            String[] cmds = { "st", iCurrQ.getDeviceID() };
            String ret = (String) iMsger.DoPost(cmds, true);
            if (ret != null) {
                JDFResponse resp = iMsger.iRespParser.Parse2Response(ret);
                int ret2 = resp.getReturnCode();
                if (ret2 == 0) {
                    status = iMsger.iRespParser.parseDeviceStatus(resp);
                } else {
                    String errStr = ReturnCode2String(ret2);
                    sLogger.error("ReturnCode for Status:" + ret2 + "(" + errStr + ")");
                    firePropertyChange(sDStatusErr, Boolean.FALSE, errStr);
                }
            } else {
                sLogger.error("No answer on post for Status.");
            }
        }
        setDeviceStatus(status);
    }

    private void DosAcQueueEntries()
    {
        String status = null;
        Object[][] qeData = null;
        // With a device, a missing reply or an error code publishes null for both status and
        // entries. Without a device, an empty status and a zero-row table are published instead.
        if (iCurrQ != null) { // apply action to Device
            String[] cmds = { "lqe", iCurrQ.getDeviceID() };
            String ret = (String) iMsger.DoPost(cmds, true);
            if (ret != null) {
                JDFResponse resp = iMsger.iRespParser.Parse2Response(ret);
                int ret2 = resp.getReturnCode();
                if (ret2 == 0) {
                    status = iMsger.iRespParser.ParseQueueStatus(resp);
                    qeData = iMsger.iRespParser.ParseQueueEntries(resp);
                } else {
                    String errStr = ReturnCode2String(ret2);
                    sLogger.error("ReturnCode for QueueStatus:" + ret2 + "(" + errStr + ")");
                    firePropertyChange(sQStatusErr, Boolean.FALSE, errStr);
                }
            } else {
                sLogger.error("No answer on post for QueueStatus.");
            }
        } else {
            status = "";
            qeData = new Object[0][];
        }
        SetQueueStatus(status);
        SetQueueEntries(qeData);
    }

    /**
     * The status stays "?" when there is no reply or an error code is returned. Only the error
     * code case fires sQActionErr.
     */
    private void DosAcQAction(String aAction)
    {
        String status = "?";
        String[] cmds = { aAction, iCurrQ == null ? null : iCurrQ.getDeviceID() };
        String ret = (String) iMsger.DoPost(cmds, true);
        if (ret != null) {
            JDFResponse resp = iMsger.iRespParser.Parse2Response(ret);
            int ret2 = resp.getReturnCode();
            if (ret2 == 0) {
                status = iMsger.iRespParser.ParseQueueStatus(resp);
            } else {
                String errStr = ReturnCode2String(ret2);
                sLogger.error("ReturnCode for " + aAction + " : " + ret2 + "(" + errStr + ")");
                firePropertyChange(sQActionErr, Boolean.FALSE, errStr);
            }
        } else {
            sLogger.error("No answer on post for " + aAction);
        }
        SetQueueStatus(status);
    }

    /**
     * Sends the action with the current device and queue entry ids, ignores the reply, and then
     * always refreshes the entry list.
     */
    private void DosAcQEAction(String aAction)
    {
        String[] cmds = { aAction, iCurrQ == null ? null : iCurrQ.getDeviceID(), iCurrQE };
        iMsger.DoPost(cmds, true);
        DosAcQueueEntries();
    }

    private void DoSubmitQE(String aContentType, String aJDFOrURL, boolean aRaw, String aReturnMode,
            String aReturnURL, boolean aSynch, String aId)
    {
        // Command layout: element 0 is chosen below by content type, followed by the device id,
        // the JDF text or URL, "rm=" mode, "ru=" URL, and "-raw" or an empty flag.
        String[] cmds = { null, iCurrQ == null ? null : iCurrQ.getDeviceID(), aJDFOrURL, "rm=" + aReturnMode,
                "ru=" + aReturnURL, aRaw ? "-raw" : "" };

        // "mime" sends the JDF inline as "sqe1"; http, ftp and file send a reference as "sqe2".
        if (aContentType.equals("mime"))
            cmds[0] = "sqe1";
        else if (aContentType.equals("http"))
            cmds[0] = "sqe2";
        else if (aContentType.equals("ftp"))
            cmds[0] = "sqe2";
        else if (aContentType.equals("file"))
            cmds[0] = "sqe2";

        // Only submissions let the caller choose synchronous posting; every other command here is
        // posted with true.
        String ret = (String) iMsger.DoPost(cmds, aSynch);
        if (ret != null) {
            JDFResponse resp = iMsger.iRespParser.Parse2Response(ret);
            int ret2 = resp.getReturnCode();
            if (ret2 == 0) {
                String qeId = iMsger.iRespParser.ParseForQE(resp);
                if (qeId != null) {
                    // The id pair is kept only for JMF-mode submissions, which are the only ones
                    // that produce a private id.
                    if (aId != null) {
                        // remember the request for the asynch ret via JMF
                        iMyRequests.put(aId, qeId);
                    }
                } else {
                    sLogger.error("No QueueEntry Id found in answer on post for SubmitQueueEntry.");
                }
                // Fired even when no entry id was found, with a null new value in that case.
                firePropertyChange(sQESubmitted, Boolean.FALSE, qeId);
            } else {
                String errStr = ReturnCode2String(ret2);
                sLogger.error("ReturnCode for SubmitQueueEntry:" + ret2 + "(" + errStr + ")");
                firePropertyChange(sQESubmittedErr, Boolean.FALSE, errStr);
            }
        } else {
            sLogger.error("No answer on post for SubmitQueueEntry.");
        }
    }

    private static String ReturnCode2String(int aReturnCode)
    {
        // falls back to the numeric code when no enum name is found
        String ret;
        // Catching Throwable means any error in the enum lookup or name access produces the
        // numeric text.
        try {
            ret = JDFJMF.EnumJMFReturnCode.getEnum(aReturnCode).getName();
        } catch (Throwable t) {
            ret = "ReturnCode=" + aReturnCode;
        }
        return ret;
    }

    /**
     * User properties are read from and saved to the framework singleton, shared by all windows.
     */
    String GetUsrProperty(String aName)
    {
        return QM_TFW.GetInstance().GetUsrProperty(aName);
    }

    void SaveUsrProperty(String aName, String aValue)
    {
    	QM_TFW.GetInstance().SaveUsrProperty(aName, aValue);
    }
}
