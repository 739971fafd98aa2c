/*
 * Builds JMF signals (Status, Resource, Notification, or an already prepared signal) and delivers
 * one copy to each subscription whose persistent query matches the event. Each public send method
 * first describes the event as an attribute map (JobID, JobPartID, resource class and so on). It
 * then wraps the per-event data in an Observer and passes both to
 * IterateMatchingQuerySubscriptions, which hands the subscription handler a TComplianceVerifier
 * for that map. Each observer's update receives a matching subscription, builds that subscriber's
 * signal, and routes it through SendSignal and DoSendDoc. DoSendDoc stamps the header, lets the
 * subscription prepare the document, lowers the JMF version to the query's MaxVersion when needed,
 * and forwards it. The sender ID and the two providers are shared state, read when each signal is
 * created and again when it is sent.
 */
package com.dorviza.jdf.core;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.auto.JDFAutoDeviceInfo;
import org.cip4.jdflib.auto.JDFAutoStatusQuParams;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.VJDFAttributeMap;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFJobPhase;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFResourceInfo;
import org.cip4.jdflib.jmf.JDFResourceQuParams;
import org.cip4.jdflib.jmf.JDFSignal;
import org.cip4.jdflib.jmf.JDFStatusQuParams;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.pool.JDFResourcePool;
import org.cip4.jdflib.resource.JDFNotification;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFNotificationFilter;
import org.cip4.jdflib.util.JDFSpawn;

public class JMF_TOutgoingSignalHandler {
    protected static Logger sLogger = Logger.getLogger(JMF_TOutgoingSignalHandler.class);
    /**
     * Query types compared in compliesWith; an Events query is the only type that may match a
     * signal of a different type.
     */
    private static final String sResource = "Resource";
    private static final String sStatus = "Status";
    private static final String sQueueStatus = "QueueStatus";
    private static final String sEvents = "Events";

    /**
     * May be null: matching then passes nothing to any observer, so every count stays 0, and
     * DoSendDoc forwards nothing.
     */
    private final JMF_TSubscrHandler iSubscrHandler;
    /**
     * Written to the JMF root both in CreateSignal and again in DoSendDoc, so a setSenderID call
     * between creation and sending decides the value that goes out.
     */
    private String iSenderID;
    /**
     * Optional; while null, neither AgentName nor AgentVersion is set on outgoing JMF.
     */
    private JDF_IMiscInfoProvider iMiscInfoProvider = null;
    /**
     * Optional; while null, status signals report a Running device instead of provider-filled
     * DeviceInfo.
     */
    private JDF_IDeviceInfoProvider iDeviceInfoProvider = null;


    public JMF_TOutgoingSignalHandler(final JMF_TSubscrHandler vsh, final String senderID) {
        iSubscrHandler = vsh;
        iSenderID = senderID;
    }

    JDF_IDeviceInfoProvider getDeviceInfoProvider() {
        return iDeviceInfoProvider;
    }

    void setDeviceInfoProvider(final JDF_IDeviceInfoProvider deviceInfoProvider) {
        iDeviceInfoProvider = deviceInfoProvider;
    }

    public JMF_TSubscrHandler GetSubscrHandler() {
        return iSubscrHandler;
    }

    String getSenderID() {
        return iSenderID;
    }

    void setSenderID(final String senderID) {
        iSenderID = senderID;
    }

    JDF_IMiscInfoProvider getMiscInfoProvider() {
        return iMiscInfoProvider;
    }

    void setMiscInfoProvider(final JDF_IMiscInfoProvider miscInfoProvider) {
        iMiscInfoProvider = miscInfoProvider;
    }

    /**
     * The signal type and event map are captured in a fresh verifier for this one event; the
     * observer is not called at all when there is no subscription handler.
     */
    public void IterateMatchingQuerySubscriptions(final Observer o, final String signalType, final JDFAttributeMap queryobjattrmap) {
        final JDF_ISubscriptionComplianceVerifier iscv = new TComplianceVerifier(signalType, queryobjattrmap);
        if (iSubscrHandler != null) {
            iSubscrHandler.IterateSubscriptions(o, null, iscv);
        }
    }

    /**
     * Decides for one subscription whether its persistent query asks for the current event, using
     * the signal type and event attribute map given at construction.
     */
    private static class TComplianceVerifier implements JDF_ISubscriptionComplianceVerifier {
        private String iSignalType;
        private JDFAttributeMap iQueryobjattrmap;

        TComplianceVerifier(final String signalType, final JDFAttributeMap queryobjattrmap) {
            iSignalType = signalType;
            iQueryobjattrmap = queryobjattrmap;
        }

        @Override
        public boolean compliesWith(final JDF_TSubscription sub) {
            final JDFQuery query = sub.getPersistentQuery();
            final String st = query.getType();

            // A query of another type is rejected at once unless it is an Events query, which can
            // match any signal type subject to its NotificationFilter below.
            if (!st.equals(sEvents) && !st.equals(iSignalType)) {
                return false;
            }

            if (st.equals(sResource)) {
                // Reached only when the event itself is a Resource signal, since a non-Events
                // query must equal the signal type here.
                return checkComplianceResource(query, iQueryobjattrmap);
            }
            if (st.equals(sStatus)) {
                // Without StatusQuParams the subscriber wants every status event; otherwise the
                // query attributes are compared with the event map, e.g. a query with JobID J1
                // does not match an event with JobID J2.
                final JDFStatusQuParams sqp = query.getStatusQuParams();
                if (sqp == null) {
                    return true;
                }
                return sqp.getAttributeMap().overlapMap(iQueryobjattrmap);
            }
            if (st.equals(sQueueStatus)) {
                // QueueStatus subscriptions receive every QueueStatus signal with no attribute
                // filtering.
                return true;
            }

            if (st.equals(sEvents)) {
                return checkComplianceNotificationFilter(query, iSignalType, iQueryobjattrmap);
            }

            // Reached when the query type equals the signal type but is not one of the handled
            // kinds, e.g. a Notification query or a prepared signal of another type, so such
            // subscriptions never receive it.
            sLogger.warn("Unsupported subscription query:" + st);
            return false;
        }
    }

    /**
     * A Resource query with no ResourceQuParams accepts every resource event; otherwise its
     * Classes list and its other attributes must fit the event map built by sendResourceSignal.
     */
    private static boolean checkComplianceResource(final JDFQuery query, final JDFAttributeMap queryobjattrmap) {
        final JDFResourceQuParams rqp = query.getResourceQuParams();
        if (rqp == null) {
            return true;
        }

        final String strClasses = rqp.getAttribute("Classes");
        // The Classes check runs only when the query lists classes and an event map exists; e.g.
        // Classes "Parameter Consumable" accepts an event with Class Parameter and rejects one
        // with Class Quantity.
        if (strClasses != null && (strClasses.length() > 0)) {
            final VString vstr = new VString(strClasses, null);
            final String rclass = queryobjattrmap == null ? null : queryobjattrmap.get("Class");
            if (queryobjattrmap != null) {
                if (!vstr.contains(rclass)) {
                    return false;
                }
            }
        }

        // All ResourceQuParams attributes are then compared with the event map, e.g. a query
        // naming ResourceID R1 rejects an event for resource R2.
        if (!rqp.getAttributeMap().overlapMap(queryobjattrmap)) {
            return false;
        }

        return true;
    }

    /**
     * Filter for Events subscriptions; only the query's first NotificationFilter is consulted, and
     * a query without one accepts every event of every signal type.
     */
    private static boolean checkComplianceNotificationFilter(final JDFQuery query, final String signalType, final JDFAttributeMap queryobjattrmap) {
        final JDFNotificationFilter nf = query.getNotificationFilter(0);
        if (nf == null) {
            return true;
        }
        final VString vSignalTypes = nf.getSignalTypes();
        // An absent or empty SignalTypes list, or one containing "all", admits every signal type.
        final boolean typesMatch = (vSignalTypes == null) || vSignalTypes.isEmpty() || vSignalTypes.contains("all") || vSignalTypes.contains(signalType);
        if (!typesMatch) {
            return false;
        }

        final VString vs = nf.getTypes();
        final String notType = queryobjattrmap == null ? null : queryobjattrmap.get("Type");
        // A non-empty Types list must contain the event map's Type value, which
        // sendNotificationSignal takes from the notification's own attributes.
        if (vs != null && !vs.isEmpty() && !vs.contains(notType)) {
            return false;
        }

        final String strClasses = nf.getAttribute("Classes");
        final VString vstr = (strClasses != null && (strClasses.length() > 0)) ? new VString(strClasses, null) : null;
        final String rclass = queryobjattrmap == null ? null : queryobjattrmap.get("Class");
        // Unlike Types, the Classes test is skipped when the filter lists no classes or the event
        // map has no Class.
        if (!((vstr == null) || vstr.isEmpty() || (rclass == null)) && !vstr.contains(rclass)) {
            return false;
        }

        // Finally every filter attribute is compared with the event map, as in the Status and
        // Resource checks.
        final JDFAttributeMap am = nf.getAttributeMap();
        if (!am.overlapMap(queryobjattrmap)) {
            return false;
        }

        return true;
    }

    /**
     * Copies the whole JDF tree of the node into a new document, finds the node there by its ID
     * and spawns it, so the caller gets a standalone JDF for that node and the source tree stays
     * untouched.
     */
    private static JDFNode createSnapshot(final JDFNode node) {
        final JDFDoc dd = new JDFDoc("JDF");
        JDFNode nn = (JDFNode) dd.getRoot();
        final JDFNode jdfRoot = node.getJDFRoot();

        nn.mergeNode(jdfRoot, false);
        nn = nn.getChildJDFNode(node.getID(), false);
        nn = new JDFSpawn(nn).spawn(null, null, null, null, false, false, false, false);
        nn.getRoot();
        return nn;
    }

    /**
     * Builds one Status signal for one subscriber; the subscription's query decides how much
     * device and job detail goes in.
     */
    private JDFSignal createStatusSignal(final JDF_TSubscription sub, final JDFNode node, final double amount, final String deviceID) {
        final JDFSignal s = CreateSignal(JDFMessage.EnumType.Status);
        s.setSenderID(deviceID);
        final JDFQuery query = sub.getPersistentQuery();
        // Both default to None, so Events subscriptions, which also reach this method, get basic
        // device info and never an embedded JDF.
        JDFAutoDeviceFilter.EnumDeviceDetails details = JDFAutoDeviceFilter.EnumDeviceDetails.None;
        JDFAutoStatusQuParams.EnumJobDetails jtypePred = JDFAutoStatusQuParams.EnumJobDetails.None;

        final String mType = query.getType();
        if (mType.equals(JDFMessage.EnumType.Status.getName())) {
            final JDFStatusQuParams sqp = query.getStatusQuParams();
            // A Status query without StatusQuParams is treated as asking for no device or job
            // details.
            details = JDF_TUtl.convert(sqp == null ? JDFAutoStatusQuParams.EnumDeviceDetails.None : sqp.getDeviceDetails());
            jtypePred = sqp == null ? JDFAutoStatusQuParams.EnumJobDetails.None : sqp.getJobDetails();
        }

        final JDFDeviceInfo di = s.appendDeviceInfo();
        // Provider-filled info needs both a device ID and a provider; sendStatusSignal without a
        // device ID always ends up on the Running branch.
        if (deviceID != null && iDeviceInfoProvider != null) {
            iDeviceInfoProvider.fillDeviceInfo(di, deviceID, details);
        } else {
            di.setDeviceStatus(JDFAutoDeviceInfo.EnumDeviceStatus.Running);
        }
        // ModuleStatus children are removed whether the provider added them or not.
        di.removeChildren("ModuleStatus", null, null);
        final JDFJobPhase jp = di.appendJobPhase();
        jp.setStatus(node.getStatus());
        final String statDets = node.getStatusDetails();
        if ((statDets != null) && (statDets.length() > 0)) {
            jp.setStatusDetails(statDets);
        }
        final String jobID = node.getJobID(true);
        if ((jobID != null) && (jobID.length() > 0)) {
            jp.setJobID(jobID);
        }
        final String jobPartID = node.getJobPartID(true);
        if ((jobPartID != null) && (jobPartID.length() > 0)) {
            jp.setJobPartID(jobPartID);
        }
        // A negative amount means unknown; the one-argument sendStatusSignal passes -1, so no
        // PercentCompleted is written.
        if (amount >= 0) {
            jp.setPercentCompleted(amount);
        }
        final VElement v = node.getResourceLinks("Component", new JDFAttributeMap("Usage", JDFResourceLink.EnumUsage.Output), null);
        if ((v != null) && (v.size() > 0)) // only the first output component is reported
        {
            final JDFResourceLink rlComp = (JDFResourceLink) v.elementAt(0);
            // Good and waste counts are the actual amounts of the Condition=Good and
            // Condition=Waste parts of that first output Component link.
            jp.setAmount(rlComp.getActualAmount(new JDFAttributeMap(JDFResource.EnumPartIDKey.Condition, "Good")));
            jp.setWaste(rlComp.getActualAmount(new JDFAttributeMap(JDFResource.EnumPartIDKey.Condition, "Waste")));
        }
        // With JobDetails Full a copy of the node is embedded in the JobPhase; a nested node is
        // first spawned into a standalone snapshot so the copy is self-contained, while a root
        // node is copied as is.
        if (JDFAutoStatusQuParams.EnumJobDetails.Full.equals(jtypePred)) {
            JDFNode nodeSnap = node;
            if (node.getParentJDF() != null) {
                nodeSnap = createSnapshot(node);
            }
            final JDFNode job = (JDFNode) jp.copyElement(nodeSnap, null);
            // Only the embedded copy gets Informative activation; the source node is not changed.
            job.setActivation(JDFNode.EnumActivation.Informative);
        }
        return s;
    }

    /**
     * Only a Resource-type query supplies ResourceQuParams; for an Events query or a null
     * subscription the signal is built with Exact false.
     */
    public JDFSignal createResourceSignal(final JDF_TSubscription sub, final JDFResource resource, final String jobID, final String jobPartID, final VJDFAttributeMap vPartAtMa, final JDFNode.EnumProcessUsage processUsage, final JDFResourceLink.EnumUsage usage, final JDFNotification notif) {
        JDFResourceQuParams rqp = null;
        if (sub != null) {
            final JDFQuery query = sub.getPersistentQuery();
            if (query.getType().equals("Resource")) {
                rqp = query.getResourceQuParams();
            }
        }
        return createResourceSignal(rqp, resource, jobID, jobPartID, vPartAtMa, processUsage, usage, notif);
    }

    /**
     * Reduces the query parameters to the single Exact flag; missing parameters mean false.
     */
    private JDFSignal createResourceSignal(final JDFResourceQuParams rqp, final JDFResource resource, final String jobID, final String jobPartID, final VJDFAttributeMap vPartAtMa, final JDFNode.EnumProcessUsage processUsage, final JDFResourceLink.EnumUsage usage, final JDFNotification notif) {

        boolean exact = false;
        if (rqp != null) {
            exact = rqp.getExact();
        }

        return createResourceSignal(exact, resource, jobID, jobPartID, vPartAtMa, processUsage, usage, notif);
    }

    /**
     * Builds a Resource signal whose ResourceQuParams echo the job IDs, class, usage and part
     * maps, and whose ResourceInfo carries the status and either the whole resource or just its
     * name.
     */
    public JDFSignal createResourceSignal(final boolean exact, final JDFResource resource, final String jobID, final String jobPartID, VJDFAttributeMap vPartAtMa,
        final JDFNode.EnumProcessUsage processUsage, final JDFResourceLink.EnumUsage usage, final JDFNotification notif) {
        // A null list is treated like an empty one, meaning the whole resource rather than
        // selected partitions.
        if (vPartAtMa == null) {
            vPartAtMa = new VJDFAttributeMap();
        }
        final JDFSignal s = CreateSignal(JDFMessage.EnumType.Resource);
        final JDFResourceQuParams rqp = s.appendResourceQuParams();
        if (jobID != null && jobID.length() > 0) {
            rqp.setJobID(jobID);
        }
        if (jobPartID != null && jobPartID.length() > 0) {
            rqp.setJobPartID(jobPartID);
        }

        // The Classes list holds exactly one entry, the class of this resource.
        final Vector<JDFResource.EnumResourceClass> cl = new Vector<JDFResource.EnumResourceClass>(1);
        cl.addElement(resource.getResourceClass());
        rqp.setClasses(cl);
        if (usage != null) {
            rqp.setUsage(usage);
        }
        rqp.setPartMapVector(vPartAtMa);

        final JDFResourceInfo ri = s.appendResourceInfo();
        if (processUsage != null) {
            ri.setProcessUsage(processUsage.getName());
        }

        JDFResource.EnumResStatus status = null;
        boolean bOk = true;

        // the status is only reported if all requested partitions share it
        for (int i = 0; i < vPartAtMa.size() && bOk; i++) {
            // Each part map is resolved against the resource's PartUsage; the first partition sets
            // the status and the first different one ends the loop, e.g. parts Available and InUse
            // give no Status attribute.
            final JDFAttributeMap map = vPartAtMa.elementAt(i);
            final JDFResource surfaceLeaf = resource.getPartition(map, resource.getPartUsage());
            if (status == null) {
                status = surfaceLeaf.getResStatus(false);
            } else if (!status.equals(surfaceLeaf.getResStatus(false))) {
                bOk = false;
            }
        }
        // With no part maps the resource's own status is used.
        if (vPartAtMa.isEmpty()) {
            status = resource.getResStatus(false);
        }
        if (bOk) {
            ri.setAttribute("Status", status.getName());
        }

        // For Exact a copy is made inside the resource pool, trimmed to the requested partitions,
        // has its references inlined and is then moved into ResourceInfo, so the source resource
        // keeps all its partitions.
        if (exact) {
            final JDFResourcePool resPool = (JDFResourcePool) resource.getResourcePool();
            JDFResource newResource = (JDFResource) resPool.copyElement(resource, null);
            newResource.reducePartitions(vPartAtMa);
            newResource.inlineRefElements(null, null, false);
            ri.moveElement(newResource, null);
            rqp.setExact(true);
        } else {
            // Without Exact only the resource's element name is reported, not its content.
            ri.setResourceName(resource.getLocalName());
            rqp.setExact(false);
        }

        if (notif != null) {
            // The notification is copied inside its audit pool and its references inlined before
            // the move, so the source notification stays in the JDF audit pool.
            final JDFAuditPool resPool = (JDFAuditPool) notif.getAuditPool();
            JDFNotification notifClone = (JDFNotification) resPool.copyElement(notif, null);
            notifClone.inlineRefElements(null, null, false);

            notifClone = (JDFNotification) s.moveElement(notifClone, null);
            s.moveElement(notifClone, null);
        }

        return s;
    }

    /**
     * Matches with signal type Notification, which compliesWith accepts only for Events
     * subscriptions, so a Notification-type query never receives these.
     */
    public void sendNotificationSignal(final JDFNotification notif) {
        // The event map is the notification's own attributes, such as Type and Class, plus JobID
        // and JobPartID from its parent JDF node when those are non-empty.
        final JDFAttributeMap amap = notif.getAttributeMap();
        final JDFNode jobNode = notif.getParentJDF();
        // construct a message attributes map
        final String jobID = jobNode.getJobID(true);
        if (jobID != null && (jobID.length() > 0)) {
            amap.put("JobID", jobID);
        }
        final String jobPartID = jobNode.getJobPartID(true);
        if (jobPartID != null && (jobPartID.length() > 0)) {
            amap.put("JobPartID", jobPartID);
        }

        final TNotificationSignalObserver nso = new TNotificationSignalObserver(notif);
        IterateMatchingQuerySubscriptions(nso, "Notification", amap);

        // An unmatched notification is not an error; it is only logged at debug level.
        if (nso.getCount() <= 0) {
            if (sLogger.isDebugEnabled()) {
                if (sLogger.isDebugEnabled()) {
                    sLogger.debug("No Notification subscriptions for notification" + notif);
                }
            }
        }
    }

    /**
     * Creates and sends a separate Notification signal for each matching subscription and counts
     * them for the caller's debug log.
     */
    private class TNotificationSignalObserver implements Observer {
        private JDFNotification iNotif;
        private int iCount;

        TNotificationSignalObserver(final JDFNotification notif) {
            iNotif = notif;
            iCount = 0;
        }

        int getCount() {
            return iCount;
        }


        @Override
        public void update(final Observable o, final Object sub) {
            final JDF_TSubscription jsub = (JDF_TSubscription) sub;

            iCount++;
            final JDFSignal signal = createNotificationSignal(jsub, iNotif);
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("sending signal to " + jsub.GetDescr());
            }
            SendSignal(jsub, signal);
        }

        private JDFSignal createNotificationSignal(final JDF_TSubscription sub, final JDFNotification notif) {
            final JDFSignal s = CreateSignal(JDFMessage.EnumType.Notification);

            final JDFAuditPool resPool = (JDFAuditPool) notif.getAuditPool();
            // The copy is made inside the audit pool, references inlined, then moved into the
            // signal, leaving the original notification in place.
            JDFNotification newNotif = (JDFNotification) resPool.copyElement(notif, null);
            newNotif.inlineRefElements(null, null, false);

            newNotif = (JDFNotification) s.moveElement(newNotif, null);
            final JDFNode jobNode = notif.getParentJDF();
            // JobID and JobPartID from the parent node are written onto the copy only.
            newNotif.setAttribute("JobID", jobNode.getJobID(true));
            newNotif.setAttribute("JobPartID", jobNode.getJobPartID(true));
            return s;
        }
    }

    public void sendResourceSignal(final JDFResource resource, final String jobID, final String jobPartID) {
        sendResourceSignal(resource, jobID, jobPartID, null);
    }

    /**
     * An empty part map list means the signal describes the whole resource.
     */
    public void sendResourceSignal(final JDFResource resource, final String jobID, final String jobPartID, final JDFNotification notif) {
        sendResourceSignal(resource, jobID, jobPartID, new VJDFAttributeMap(), null, null, notif);
    }

    public void sendResourceSignal(final JDFResource resource, final String jobID, final String jobPartID, final VJDFAttributeMap partmaps, final JDFNode.EnumProcessUsage processUsage, final JDFResourceLink.EnumUsage usage) {
        sendResourceSignal(resource, jobID, jobPartID, partmaps, processUsage, usage, null);
    }

    public void sendResourceSignal(final JDFResource resource, final String jobID, final String jobPartID, final VJDFAttributeMap partmaps, final JDFNode.EnumProcessUsage processUsage, final JDFResourceLink.EnumUsage usage,
        final JDFNotification notification) {
        // The event map supplies the keys that Resource and Events filters compare, e.g. a
        // Parameter resource gives Class Parameter, checked against a query's Classes list.
        final JDFAttributeMap amap = new JDFAttributeMap();
        if (jobID != null && (jobID.length() > 0)) {
            amap.put("JobID", jobID);
        }
        if (jobPartID != null && (jobPartID.length() > 0)) {
            amap.put("JobPartID", jobPartID);
        }
        if (processUsage != null) {
            amap.put("ProcessUsage", processUsage.getName());
        }
        if (usage != null) {
            amap.put("Usage", usage.getName());
        }

        amap.put("ResourceID", resource.getID());
        amap.put("ResourceName", resource.getLocalName());
        amap.put("Class", resource.getResourceClass().getName());
        // The observer keeps all arguments because each subscriber gets its own signal, which can
        // differ by the Exact flag of its query.
        final TResourceSignalObserver rso = new TResourceSignalObserver(resource, jobID, jobPartID, partmaps, processUsage, usage, notification);
        IterateMatchingQuerySubscriptions(rso, "Resource", amap);

        if (rso.getCount() <= 0) {
            if (sLogger.isDebugEnabled()) {
                final String resName = resource.getNodeName();
                final String resID = resource.getID();
                sLogger.debug("No Resource subscriptions found for resource " + resName + " with ID " + resID + " for jobid " + jobID + " and JobPartID " + jobPartID);
            }
        }
    }

    public void sendResourceSignal(final JDFResourceLink rl) {
        // Uses the link's own part maps as the partitions to report.
        sendResourceSignal(rl, rl.getPartMapVector());
    }

    public void sendResourceSignal(final JDFResourceLink rl, final JDFAttributeMap partmap) {
        final VJDFAttributeMap vMap = new VJDFAttributeMap();
        // A single partition is wrapped in a one-entry list.
        vMap.add(partmap);
        sendResourceSignal(rl, vMap);
    }

    public void sendResourceSignal(final JDFResourceLink rl, final VJDFAttributeMap partMapVector) {
        // The resource is the link's root resource, the job IDs come from the link's parent node
        // and the usages from the link; no notification is attached.
        final JDFNode n = rl.getParentJDF();
        final JDFResource r = rl.getLinkRoot();
        sendResourceSignal(r, n.getJobID(true), n.getJobPartID(true), partMapVector, rl.getEnumProcessUsage(), rl.getUsage());
    }

    /**
     * Holds one resource event and creates a signal per matching subscription, since the Exact
     * flag, and so the signal content, can differ between subscribers.
     */
    private class TResourceSignalObserver implements Observer {
        private String iJobID;
        private String iJobPartID;
        private JDFResource iResource;
        private JDFNode.EnumProcessUsage iProcessUsage;
        private JDFResourceLink.EnumUsage iUsage;
        private VJDFAttributeMap iPartmaps;
        private JDFNotification iNotification;
        private int iCount;

        TResourceSignalObserver(final JDFResource resource, final String jobID, final String jobPartID, final VJDFAttributeMap partmaps, final JDFNode.EnumProcessUsage processUsage, final JDFResourceLink.EnumUsage usage,
            final JDFNotification notification) {
            iJobID = jobID;
            iJobPartID = jobPartID;
            iResource = resource;
            iPartmaps = partmaps;
            iProcessUsage = processUsage;
            iUsage = usage;
            iNotification = notification;
            iCount = 0;
        }

        int getCount() {
            return iCount;
        }

        @Override
        public void update(final Observable o, final Object sub) {
            final JDF_TSubscription jsub = (JDF_TSubscription) sub;

            iCount++;
            final JDFSignal signal = createResourceSignal(jsub, iResource, iJobID, iJobPartID, iPartmaps, iProcessUsage, iUsage, iNotification);
            SendSignal(jsub, signal);
        }
    }



    public void sendStatusSignal(final JDFNode jdfNode) {
        // -1 marks the completion percentage as unknown and a null device ID selects default
        // device info.
        sendStatusSignal(jdfNode, -1, null);
    }

    public void sendStatusSignal(final JDFNode jdfNode, final double amount) {
        sendStatusSignal(jdfNode, amount, null);
    }

    /**
     * The event map holds only JobID and JobPartID, so a Status query's parameters can exclude an
     * event only through those two keys.
     */
    public void sendStatusSignal(final JDFNode jdfNode, final double amount, final String deviceID) {
        // construct a message attributes map
        final JDFAttributeMap amap = new JDFAttributeMap();
        final String jobID = jdfNode.getJobID(true);
        if (jobID != null && (jobID.length() > 0)) {
            amap.put("JobID", jobID);
        }
        final String jobPartID = jdfNode.getJobPartID(true);
        if (jobPartID != null && (jobPartID.length() > 0)) {
            amap.put("JobPartID", jobPartID);
        }
        final TStatusSignalObserver oso = new TStatusSignalObserver(jdfNode, amount, deviceID);
        IterateMatchingQuerySubscriptions(oso, "Status", amap);

        if (oso.getCount() <= 0) {
            if (sLogger.isDebugEnabled()) {
                final String jdfNodeName = jdfNode.getLocalName();
                final String jdfNodeID = jdfNode.getID();
                final String joId = jdfNode.getJobID(true);
                final String jobPartId = jdfNode.getJobPartID(true);
                sLogger.debug("No Status subscriptions found for node " + jdfNodeName + " with ID " + jdfNodeID + " for jobid " + joId + " and JobPartID " + jobPartId);
            }
        }
    }

    /**
     * With no event map, compliance checks have no attribute values from the event to compare
     * against.
     */
    public void sendSignal(final JDFSignal signal) {
        sendSignal(signal, null);
    }

    public void sendSignal(final JDFSignal signal, final JDFAttributeMap amap) {
        final SignalObserver obs = new SignalObserver(signal);
        // The prepared signal is matched by its own type, so a type compliesWith does not handle
        // reaches only Events subscriptions.
        IterateMatchingQuerySubscriptions(obs, signal.getType(), amap);
        if (obs.getCount() <= 0) {
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("No subscriptions found for signal " + signal);
            }
        }
    }


    /**
     * Sends a separate copy of the prepared signal to every matching subscriber; the count serves
     * only the debug log.
     */
    private class SignalObserver implements Observer {
        private final JDFSignal iSignal;
        private int iCount;

        private SignalObserver(JDFSignal signal) {
            iSignal = signal;
            iCount = 0;
        }

		private int getCount() {
            return iCount;
        }

        public void update(final Observable o, final Object sub) {
            iCount++;
            final JDF_TSubscription jsub = (JDF_TSubscription) sub;
            // Each subscriber gets a clone because DoSendDoc changes the document it is given
            // (header, PrepareForward, version fix), and such changes must not reach later
            // subscribers or the caller's signal.
            DoSendDoc(jsub, (JDFDoc) new JDFDoc(iSignal.getOwnerDocument()).clone());
        }
    }

    /**
     * Builds a new Status signal per subscription, because the device and job detail level comes
     * from each subscriber's query.
     */
    private class TStatusSignalObserver implements Observer {
        private JDFNode iNode;
        private double iPctCompleted;
        private int iCount;
        private final String iDeviceID;

        TStatusSignalObserver(final JDFNode node, final double pctCompleted, final String deviceID) {
            iNode = node;
            iPctCompleted = pctCompleted;
            iCount = 0;
            iDeviceID = deviceID;
        }

        int getCount() {
            return iCount;
        }

        public void update(final Observable o, final Object sub) {
            final JDF_TSubscription jsub = (JDF_TSubscription) sub;

            iCount++;
            final JDFSignal signal = createStatusSignal(jsub, iNode,
                iPctCompleted, iDeviceID);
            SendSignal(jsub, signal);
        }
    }

    /**
     * Every signal gets its own new JMF document; the caller fills in the returned, still empty
     * Signal element.
     */
    public JDFSignal CreateSignal(final JDFMessage.EnumType type) {
        final JDFDoc doc = new JDFDoc("JMF");
        final JDFJMF jmf = doc.getJMFRoot();
        jmf.setSenderID(iSenderID);
        if (iMiscInfoProvider != null) {
            jmf.setAgentName(iMiscInfoProvider.GetAgentName());
        }
        if (iMiscInfoProvider != null) {
            jmf.setAgentVersion(iMiscInfoProvider.GetAgentVersion());
        }
        return (JDFSignal) jmf.appendMessageElement(JDFMessage.EnumFamily.Signal, type);
    }

    /**
     * Sends the signal's whole owner JMF document, not a copy, so DoSendDoc changes the caller's
     * document in place.
     */
    public void SendSignal(final JDF_TSubscription sub, final JDFSignal sig) {
        final JDFDoc doc = new JDFDoc(sig.getOwnerDocument());
        DoSendDoc(sub, doc);
    }

    /**
     * Stamps the header again because a prepared signal passed to sendSignal may not have come
     * from CreateSignal; PrepareForward runs before the version check, so its changes are covered
     * by the fix.
     */
    private void DoSendDoc(final JDF_TSubscription sub, final JDFDoc doc) {
        final JDFJMF jmf = doc.getJMFRoot();
        jmf.setSenderID(iSenderID);
        if (iMiscInfoProvider != null) {
            jmf.setAgentName(iMiscInfoProvider.GetAgentName());
        }
        if (iMiscInfoProvider != null) {
            jmf.setAgentVersion(iMiscInfoProvider.GetAgentVersion());
        }
        sub.PrepareForward(doc);

        final JDFQuery q = sub.getPersistentQuery();
        if (q != null) {
            // MaxVersion is read from the subscription query's JMF root; the document is changed
            // only when its own version is higher, and a failed fix is logged but the document is
            // still forwarded.
            final String maxVersion = q.getJMFRoot().getAttribute("MaxVersion", null, null);
            if (maxVersion != null) {
                // JDFLibJ 2.1.5's fixVersion scans its whole jar on each call (seconds): only when needed
                final JDFElement.EnumVersion max = JDFElement.EnumVersion.getEnum(maxVersion);
                if (jmf.getVersion(true).isGreater(max) && !jmf.fixVersion(max)) {
                    sLogger.warn("Fixing JMF Signal to version " + maxVersion + " failed");
                }
            }
        }
        // Without a subscription handler the prepared document is dropped.
        if (iSubscrHandler != null) {
            iSubscrHandler.Forward(sub, doc);
        }
    }
}
