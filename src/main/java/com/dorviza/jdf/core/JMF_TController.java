/*
 * Receives JMF request documents, hands each message to a handler picked by the message's family
 * and type, and collects the answers in one response JMF document that also carries the
 * controller's SenderID and agent data. The constructor wires a private dispatcher to the
 * subscription handler, the incoming and outgoing signal handlers and the return-queue-entry
 * handler; ParseInfo then fills the dispatcher tables and the device list from configuration
 * elements. Start links the database, starts the subscription handler and a queue controller
 * loaded by class name, gives each device a persistent ID, and picks the controller ID. It then
 * adds one device per unclaimed queue and sends a Booted Status signal to subscribers, while
 * WaitUntilStopped sends the matching shutdown signal and stops everything. The device list is
 * shared with the inner handler, observer and info-provider classes, so ParseInfo has to run
 * before Start for configured devices to get IDs and be announced.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.auto.JDFAutoDeviceInfo;
import org.cip4.jdflib.auto.JDFAutoMessageService;
import org.cip4.jdflib.auto.JDFAutoStatusQuParams;
import org.cip4.jdflib.auto.JDFAutoSubmissionMethods;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.jmf.JDFDeviceFilter;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFKnownMsgQuParams;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFMessageService;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFSignal;
import org.cip4.jdflib.jmf.JDFStatusQuParams;
import org.cip4.jdflib.jmf.JDFSubmissionMethods;
import org.cip4.jdflib.resource.JDFDevice;
import org.cip4.jdflib.resource.JDFDeviceList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JMF_TController implements JMF_IController
{
	private static Logger sLogger = Logger.getLogger(JMF_TController.class);

	/**
	 * Message types that THandler answers itself; SubmissionMethods is advertised twice in the
	 * KnownMessages reply, once as Sender and once as Receiver.
	 */
	private static final String sQKnownMessages = "KnownMessages";
	private static final String sQKnownDevices = "KnownDevices";
	private static final String sQSubmissionMethods = "SubmissionMethods";
	private static final String sQStatus = "Status";

	/**
	 * URL schemes put on every MessageService entry that THandler appends for KnownMessages; they
	 * are filled once in the static block below.
	 */
	private static VString sDefaultURLSchemes = new VString();
	static {
		sDefaultURLSchemes.add("http");
		sDefaultURLSchemes.add("https");
	}

	/**
	 * Codes handed to TStatusObserver to choose DeviceCondition and DeviceStatus; any other value
	 * leaves both unset in the signal.
	 */
	private static final byte sStatusShutDown = 1;
	private static final byte sStatusBooted = 2;

	/**
	 * Stays null until addControllerID runs in Start, and stays null if no device exists by then;
	 * used as SenderID of every response doc and of device descriptions.
	 */
	private String iControllerID = null;
	private boolean iParseValidating = false;

	private final TMessageDispatcher iMessageDispatcher;
	/**
	 * Class name of the queue controller to load; when null, GetQueueController always returns
	 * null and all queue steps are skipped.
	 */
	private final String iClsForQC;
	private JDF_TMiscFactory iMiscFactory;
	/**
	 * Created lazily by GetQueueController, so code reading the field directly sees null until the
	 * first call.
	 */
	private JMF_IQueueController iQueueController;
	private final JMF_TSubscrHandler iSubscrHandler;
	private final JMF_TOutgoingSignalHandler iOutgoingSignalHandler;
	private final JMF_TReturnQueueEntryHandler iReturnQueueEntryHandler;
	private final JMF_TIncomingSignalHandler iIncomingSignalHandler;
	private JDF_IDBProvider iDBProvider;
	private JDF_TFolderWatcher iFolderWatcher;
	private JMF_IReturnJDFHandler iReturnJDFHandler;

	private ClassLoader iClassLoader;

	private File iTempDir, iCentralDir;
	private final DeviceManagerFactory iDeviceManagerFactory;
	private JDF_TProxyProvider iProxyProvider = null;

	/**
	 * Configured devices in document order, followed by devices added per queue; the first entry
	 * supplies the controller ID and is the default recipient for messages without a DeviceID.
	 */
	private final List<JDF_TDevice> iDevices;

	/**
	 * Registers THandlerFac under a fixed key and the other three factories under their class
	 * names, then shares one outgoing signal handler among them; the two signal-side handlers are
	 * started here and stopped only by WaitUntilStopped.
	 */
	public JMF_TController(T_TName theTName, String clsForQC)
	{
		super();
		iMessageDispatcher = new TMessageDispatcher();
		iClsForQC = clsForQC;
		iReturnQueueEntryHandler = new JMF_TReturnQueueEntryHandler("RetQueEntHandler");
		iIncomingSignalHandler = new JMF_TIncomingSignalHandler("IncomingSignalHandler");
		iSubscrHandler = new JMF_TSubscrHandler(theTName);
		// The outgoing handler is built over the subscription handler, which is where the Booted
		// and shutdown signals look for Status subscriptions.
		iOutgoingSignalHandler = new JMF_TOutgoingSignalHandler(iSubscrHandler, null);
		iOutgoingSignalHandler.setDeviceInfoProvider(new DeviceInfoProvider());
		iDevices = new ArrayList<JDF_TDevice>(1);

		iMessageDispatcher.RegisterMHFactory(getClass().getName() + ".THandlerFac", new THandlerFac());
		iMessageDispatcher.RegisterMHFactory(null, iSubscrHandler);
		iMessageDispatcher.RegisterMHFactory(null, iReturnQueueEntryHandler);
		iMessageDispatcher.RegisterMHFactory(null, iIncomingSignalHandler);

		iDeviceManagerFactory = new DeviceManagerFactory();
		iDeviceManagerFactory.setOutgoingSignalHandler(iOutgoingSignalHandler);
		iReturnQueueEntryHandler.SetOutgoingSignalHandler(iOutgoingSignalHandler);
		iIncomingSignalHandler.SetOutgoingSignalHandler(iOutgoingSignalHandler);
		iReturnQueueEntryHandler.Start();
		iIncomingSignalHandler.Start();
	}

	/**
	 * Every later load by name (queue controller, handler factories, listeners) goes through
	 * loadClass, so this must be set before ParseInfo or Start to take effect for them.
	 */
	public void SetClassLoader(ClassLoader cl)
	{
		iClassLoader = cl;
		iDeviceManagerFactory.setClassLoader(iClassLoader);
	}

	public void registerMessageHandlerFactory(String name, JMF_IMessageHandlerFactory mhf)
	{
		iMessageDispatcher.RegisterMHFactory(name, mhf);
	}

	void SetMiscFactory(JDF_TMiscFactory miscFactory)
	{
		iMiscFactory = miscFactory;

		// A null factory clears the misc info provider as well, instead of leaving the previous
		// one in place.
		iOutgoingSignalHandler.setMiscInfoProvider(iMiscFactory == null ? null : iMiscFactory.GetMiscInfoProvider());
	}

	void SetFolderWatcher(JDF_TFolderWatcher theFolderWatcher)
	{
		iFolderWatcher = theFolderWatcher;
	}

	void SetReturnJDFHandler(JMF_IReturnJDFHandler theHandler)
	{
		iReturnJDFHandler = theHandler;
	}

	private JDF_IMiscSettingsHandler iMiscSettingsHandler = null;

	void setMiscSettingsHandler(JDF_IMiscSettingsHandler msh)
	{
		iMiscSettingsHandler = msh;
	}

	JDF_TProxyProvider getProxyProvider()
	{
		return iProxyProvider;
	}

	void setProxyProvider(JDF_TProxyProvider proxyProvider)
	{
		iProxyProvider = proxyProvider;
		iDeviceManagerFactory.setProxyProvider(iProxyProvider);
		iMessageDispatcher.setProxyProvider(iProxyProvider);
	}

	private JDF_TBSEventProvider iBSEventProvider;

	JDF_TBSEventProvider getBSEventProvider()
	{
		return iBSEventProvider;
	}

	void setBSEventProvider(JDF_TBSEventProvider bseProvider)
	{
		iBSEventProvider = bseProvider;
		iDeviceManagerFactory.setBSEventProvider(iBSEventProvider);
	}

	DeviceManagerFactory getDeviceManagerFactory()
	{
		return iDeviceManagerFactory;
	}

	public void SetDBProvider(JDF_IDBProvider theDBProvider)
	{
		iDBProvider = theDBProvider;
	}

	public File GetTempDir()
	{
		return iTempDir;
	}

	/**
	 * A null directory is ignored; otherwise the parent becomes the central directory and
	 * subscription backups go into its subscr subfolder. A queue controller that does not exist
	 * yet gets the same queues folder and central dir later, in CreateQueueController.
	 */
	public void SetTempDir(File theDir)
	{
		if (theDir == null)
			return;
		iTempDir = theDir;
		if (!iTempDir.exists())
			iTempDir.mkdirs();
		// If the directory has no parent, iCentralDir is null and new File(null, "subscr")
		// resolves to a plain relative subscr path.
		iCentralDir = iTempDir.getParentFile(); // a bit dirty? we need the
		// central dir
		File backUpDir = new File(iCentralDir, "subscr");
		iSubscrHandler.SetTempDir(JDF_TUtl.CreaTempDir(iTempDir, "jmf_out", false));
		iSubscrHandler.SetBackUpDir(backUpDir);
		if (iQueueController != null)
		{
			iQueueController.SetTempDir(JDF_TUtl.CreaTempDir(iTempDir, "queues", false));
			iQueueController.SetCentralDir(iCentralDir);
		}
	}

	/**
	 * Class.forName with initialization; the configured class loader is used when set, otherwise
	 * the loader of this class.
	 */
	private Class loadClass(String className) throws ClassNotFoundException
	{
		Class cls = null;

		if (iClassLoader == null)
			cls = Class.forName(className);
		else
			cls = Class.forName(className, true, iClassLoader);

		return cls;
	}

	/**
	 * Outer null check avoids locking once the controller exists; if creation fails, null is
	 * returned and the next call tries again.
	 */
	public JMF_IQueueController GetQueueController()
	{
		if (iQueueController == null && iClsForQC != null)
			synchronized (this)
			{
				if (iQueueController == null)
					iQueueController = CreateQueueController();
			}
		return iQueueController;
	}

	JMF_TSubscrHandler GetSubscrHandler()
	{
		return iSubscrHandler;
	}

	JMF_TOutgoingSignalHandler GetOutgoingSignalHandler()
	{
		return iOutgoingSignalHandler;
	}

	/**
	 * Failures in loading, casting or configuring are logged and not thrown. A queue controller
	 * that is also a message handler factory is registered under its class name, so
	 * GetMessageHandlerFactory reuses this instance for its configured messages instead of
	 * creating a second one.
	 */
	private JMF_IQueueController CreateQueueController()
	{
		JMF_IQueueController ret = null;
		try
		{
			Class cls = loadClass(iClsForQC);
			ret = (JMF_IQueueController) cls.newInstance();
			if (ret instanceof JMF_IMessageHandlerFactory)
				iMessageDispatcher.RegisterMHFactory(null, (JMF_IMessageHandlerFactory) ret);

			ret.SetMiscFactory(iMiscFactory);
			ret.SetOutgoingSignalHandler(iOutgoingSignalHandler);
			ret.SetFolderWatcher(iFolderWatcher);
			if (iTempDir != null)
				ret.SetTempDir(JDF_TUtl.CreaTempDir(iTempDir, "queues", false));
			if (iCentralDir != null)
				ret.SetCentralDir(iCentralDir);
			ret.SetReturnJDFHandler(iReturnJDFHandler);
			ret.SetJMFController(this);
		}
		catch (Throwable t)
		{
			sLogger.error(this, t);
		}
		return ret;
	}

	void SetParseValidating(boolean theVal)
	{
		iParseValidating = theVal;
	}

	public String getControllerID()
	{
		return iControllerID;
	}

	public boolean IsParseValidating()
	{
		return iParseValidating;
	}

	/**
	 * Resets subscriptions and, if a queue controller was already created, its database; it does
	 * not create one.
	 */
	void ClearPersistentData()
	{
		iSubscrHandler.Reset();
		if (iQueueController != null)
			iQueueController.ClearDB();
	}

	/**
	 * Order matters: the queue controller starts before addDevicesFromQueues reads its queue
	 * names, and device IDs are assigned before the first one becomes the controller ID. The
	 * dispatcher factories get the device manager factory before it starts, and the Booted signal
	 * goes out last so it lists every device; any throwable skips the remaining steps.
	 */
	void Start()
	{
		try
		{
			DB_TDB db = null;
			try
			{
				if (iDBProvider != null)
					db = iDBProvider.Link2DB();
			}
			catch (Throwable t)
			{
				// A database failure is only logged; the subscription handler and queue controller
				// then start without a DB.
				sLogger.error("DataBase setup problem.", t);
			}
			if (db != null)
				iSubscrHandler.SetDB(db);
			iSubscrHandler.Start();

			JMF_IQueueController qc = GetQueueController();
			if (qc != null)
			{
				qc.setDeviceManagerFactory(iDeviceManagerFactory);
				if (db != null)
					qc.SetDB(db);
				qc.Start();
			}

			AddDeviceIDs();
			addControllerID();
			addDevicesFromQueues();
			iMessageDispatcher.setDeviceManagerFactory(iDeviceManagerFactory);
			iDeviceManagerFactory.start();
			sendBootedSignal();
		}
		catch (Throwable t)
		{
			sLogger.error("PrepareStart problem.", t);
		}
	}

	/**
	 * Sends the shutdown signal first, while the device list and outgoing handler are still
	 * intact; timeOut applies only to the queue controller, and each signal-side handler is given
	 * 3000 ms to finish.
	 */
	void WaitUntilStopped(long timeOut)
	{
		sendShutdownedSignal();
		iDeviceManagerFactory.stop();
		iReturnQueueEntryHandler.Stop();
		iIncomingSignalHandler.Stop();
		try
		{
			JMF_IQueueController qc = GetQueueController();
			if (qc != null)
				qc.WaitUntilStopped(timeOut);
		}
		catch (Throwable t)
		{
			sLogger.error(this, t);
		}
		iReturnQueueEntryHandler.WaitUntilDone(3000L);
		iIncomingSignalHandler.WaitUntilDone(3000L);
	}

	/**
	 * The observer is called for each matching Status subscription and builds one signal per call.
	 */
	private void sendBootedSignal()
	{
		TStatusObserver olp = new TStatusObserver(iOutgoingSignalHandler, iDevices);
		olp.SetStatus(sStatusBooted);
		sendStatusSignal(olp);
	}

	private void sendShutdownedSignal()
	{
		TStatusObserver olp = new TStatusObserver(iOutgoingSignalHandler, iDevices);
		olp.SetStatus(sStatusShutDown);
		sendStatusSignal(olp);
	}

	private void sendStatusSignal(Observer o)
	{
		try
		{
			// The empty attribute map adds no filter beyond the Status type;
			// TStatusObserver.update casts its argument to JDF_TSubscription.
			iOutgoingSignalHandler.IterateMatchingQuerySubscriptions(o, JDFMessage.EnumType.Status.getName(), new JDFAttributeMap());
		}
		catch (Throwable t)
		{
			sLogger.error("", t);
		}
	}

	/**
	 * Only four element names are handled and others are ignored. SupportedJMFMessages looks at
	 * direct child elements only, each child's tag being a message family, while the other three
	 * use getElementsByTagName and so also find nested matches.
	 */
	void ParseInfo(Element el)
	{
		String name = el.getNodeName();

		if (name.equals("SupportedJMFMessages"))
			for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				AddSupportedJMFMessage((Element) child);
			}
		else if (name.equals("ReturnQueueEntryListeners"))
		{
			NodeList nl = el.getElementsByTagName("ReturnQueueEntryListener");
			for (int i = 0; i < nl.getLength(); i++)
			{
				AddReturnQueueEntryListener((Element) nl.item(i));
			}
		}
		else if (name.equals("SignalListeners"))
		{
			NodeList nl = el.getElementsByTagName("SignalListener");
			for (int i = 0; i < nl.getLength(); i++)
			{
				AddSignalListenerFactory((Element) nl.item(i));
			}
		}
		else if (name.equals("Devices"))
		{
			NodeList nl = el.getElementsByTagName("Device");
			for (int i = 0; i < nl.getLength(); i++)
			{
				AddDevice((Element) nl.item(i));
			}
		}
	}

	/**
	 * Reads the descriptive child texts; the device ID is not read here but assigned later by
	 * AddDeviceIDs, keyed by the Name text.
	 */
	private void AddDevice(Element el)
	{
		String name = JDF_TUtl.GetTextOfChild(el, "Name");
		String dn = JDF_TUtl.GetTextOfChild(el, "DescriptiveName");
		String dt = JDF_TUtl.GetTextOfChild(el, "DeviceType");
		String ma = JDF_TUtl.GetTextOfChild(el, "Manufacturer");
		String mu = JDF_TUtl.GetTextOfChild(el, "ManufacturerURL");
		String md = JDF_TUtl.GetTextOfChild(el, "ModelDescription");
		String queue = JDF_TUtl.GetTextOfChild(el, "Queue");

		JDF_TDevice device = new JDF_TDevice(name);
		device.setDescriptiveName(dn);
		device.setDeviceType(dt);
		device.setManufacturer(ma);
		device.setManufacturerURL(mu);
		device.setModelDescription(md);
		device.setQueue(queue);

		iDevices.add(device);
	}

	/**
	 * Each queue not named as the Queue of an existing device becomes a device whose name and ID
	 * are the queue name; for example, configured queue A and queues A and B add only device B.
	 * Adding to the set also stops a repeated queue name from producing two devices.
	 */
	private void addDevicesFromQueues()
	{
		if (iQueueController == null)
			return;
		Set<String> deviceQueues = new HashSet<String>(iDevices.size());
		for (JDF_TDevice device : iDevices)
		{
			deviceQueues.add(device.getQueue());
		}
		for (String queueName : iQueueController.ListQueueNames())
		{
			if (deviceQueues.contains(queueName))
				continue;
			JDF_TDevice device = new JDF_TDevice(queueName);
			device.setDeviceID(queueName);
			iDevices.add(device);
			deviceQueues.add(queueName);
		}
	}

	/**
	 * With an empty device list the previous value, normally null, is kept and still passed on as
	 * the outgoing SenderID.
	 */
	private void addControllerID()
	{
		if (!iDevices.isEmpty())
		{
			iControllerID = iDevices.iterator().next().getDeviceID();
		}
		iOutgoingSignalHandler.setSenderID(iControllerID);
		sLogger.info("ControllerID:" + iControllerID);
	}

	/**
	 * Each configured device keeps one ID across restarts, stored as UTF-8 under setting DeviceID
	 * and the device name. A failed or empty read yields a fresh random UUID; if storing it fails
	 * the UUID is still used for this run and a new one is made next time. A null settings handler
	 * raises NullPointerException inside both try blocks, so IDs are then random on every start.
	 */
	private void AddDeviceIDs()
	{
		for (JDF_TDevice device : iDevices)
		{
			String name = device.getName();
			String deviceId = null;
			try
			{
				byte[] data = iMiscSettingsHandler.RetrieveMiscSetting("DeviceID", name);
				if (data != null)
					deviceId = new String(data, "UTF-8");
			}
			catch (Exception e)
			{
				sLogger.error("Failed to retrieve DeviceID of device " + name, e);
			}
			if (deviceId == null)
			{
				deviceId = UUID.randomUUID().toString();
				try
				{
					if (!iMiscSettingsHandler.StoreMiscSetting("DeviceID", name, deviceId.getBytes("UTF-8")))
						throw new Exception("Not saved");
				}
				catch (Exception e)
				{
					sLogger.error("Failed to store DeviceID of device " + name, e);
				}
			}
			device.setDeviceID(deviceId);
		}
	}

	/**
	 * The element's tag is the family; each Name child adds an exact type and each Pattern child a
	 * regular expression, all served by the factory class in the Class child.
	 */
	private void AddSupportedJMFMessage(Element el)
	{
		String family = el.getTagName();
		String fc = JDF_TUtl.GetTextOfChild(el, "Class");
		String[] msgTypes = JDF_TUtl.GetAllTextOfChildren(el, "Name");
		String[] pattern = JDF_TUtl.GetAllTextOfChildren(el, "Pattern");
		AddSupportedMessage(family, msgTypes, pattern, fc);
	}

	private void AddSupportedMessage(String family, String[] name, String[] pattern, String factoryClass)
	{
		iMessageDispatcher.AddSupportedMessage(family, name, pattern, factoryClass);
	}

	/**
	 * Returns the dispatcher's own table, family to (name or pattern to TMessage), not a copy.
	 */
	private Hashtable GetSupportedMessages()
	{
		return iMessageDispatcher.GetSupportedMessages();
	}

	/**
	 * Loading, cast or instantiation failures are logged and only this listener is skipped.
	 */
	private void AddReturnQueueEntryListener(Element el)
	{
		String name = JDF_TUtl.GetTextOfChild(el, "Name");
		String className = JDF_TUtl.GetTextOfChild(el, "Class");
		try
		{
			Class cls = loadClass(className);
			JMF_IMessageHandlerFactory mhf = (JMF_IMessageHandlerFactory) cls.newInstance();
			sLogger.info("Adding MessageHandlerFactory for ReturnQueueListeners:" + cls.getName());
			iReturnQueueEntryHandler.AddListener(name, mhf);
		}
		catch (Throwable t)
		{
			sLogger.error(this, t);
		}
	}

	/**
	 * adds a new signalListener from an mhf
	 *
	 * @param sigName
	 * @param mhf
	 * @return true if the listener was added
	 */
	public boolean AddSignalListenerFactory(String sigName, JMF_IMessageHandlerFactory mhf)
	{
		boolean ret = false;
		// False only when the signal name or factory is null, since the incoming handler is always
		// set by the constructor.
		if (iIncomingSignalHandler != null && sigName != null && mhf != null)
		{
			iIncomingSignalHandler.AddListener(sigName, mhf);
			ret = true;
		}
		return ret;
	}

	/**
	 * Same as the public overload but builds the factory from its configured class name; any
	 * failure is logged and the listener is skipped.
	 */
	private void AddSignalListenerFactory(Element el)
	{
		String name = JDF_TUtl.GetTextOfChild(el, "Name");
		String className = JDF_TUtl.GetTextOfChild(el, "Class");
		try
		{
			Class cls = loadClass(className);
			JMF_IMessageHandlerFactory mhf = (JMF_IMessageHandlerFactory) cls.newInstance();
			sLogger.info("Adding MessageHandlerFactory for SignalListeners:" + cls.getName());
			AddSignalListenerFactory(name, mhf);
		}
		catch (Throwable t)
		{
			sLogger.error(this, t);
		}
	}

	/**
	 * JMFProcessing
	 */
	public JDFDoc ProcessJMF(JMF_TReq req) throws JDF_ENotSupportedException
	{
		JDFDoc ret = null;
		try
		{
			JDFDoc resp = HandleMessages(req);
			if (resp.getJMFRoot().getMessageVector(null, null).size() > 0)
				ret = resp;
		}
		catch (JDF_ENotSupportedException ee)
		{
			throw ee;
		}
		catch (Throwable t)
		{
			sLogger.error(this, t);
			throw new JDF_ENotSupportedException("JMFProcessing:Internal exception.");
		}
		return ret;
	}

	/**
	 * determine the device that the message is addressed to.
	 *
	 * @param senderID
	 *            DeviceID of the incoming JMF, or null if not specified.
	 * @return the addressed device, or null if none was found
	 */
	private JDF_TDevice determineRecipient(String senderID)
	{
		if (senderID == null || senderID.isEmpty())
		{
			if (iDevices.isEmpty())
				return null;
			return iDevices.iterator().next();
		}
		for (JDF_TDevice device : iDevices)
			if (senderID.equals(device.getDeviceID()))
				return device;

		JDF_TDevice device = iDeviceManagerFactory.getDevice(senderID);
		if (device == null)
		{
			for (JDF_TDevice d : iDevices)
				if (senderID.equals(d.getName()))
					return d;
		}
		return device;
	}

	/**
	 * Iterates the messages and returns a response doc.
	 *
	 * @throws JDF_ENotSupportedException
	 * @throws Exception
	 */
	private JDFDoc HandleMessages(JMF_TReq req) throws JDF_ENotSupportedException, Exception
	{
		JDFJMF jmf = req.getDoc().getJMFRoot();
		if (jmf == null)
			throw new JDF_ENotSupportedException("No jmf node Found.");

		sLogger.info("JMFProcessing:msg from " + jmf.getSenderID());
		JDFDoc ret = CreateJMFDoc();
		JDFJMF retJMF = ret.getJMFRoot();

		String senderId = jmf.getDeviceID();
		JDF_TDevice device = determineRecipient(senderId);
		if (device == null && senderId != null && !senderId.isEmpty())
			sLogger.error("Handling incoming message: no JDF_TDevice found for " + senderId);

		VElement msgVec = jmf.getMessageVector(null, null);
		for (int i = 0; i < msgVec.size(); i++)
			HandleMessage((JDFMessage) msgVec.elementAt(i), ret, req, device);

		// fix version
		String maxVersionS = jmf.getAttribute("MaxVersion", null, null);
		// Without a MaxVersion attribute the response keeps the library's default version and
		// agent attributes.
		if (maxVersionS != null)
		{
			JDFElement.EnumVersion maxVersion = JDFElement.EnumVersion.getEnum(maxVersionS);
			// JDFLibJ 2.1.5's fixVersion scans its whole jar on each call (seconds): only when needed
			if (retJMF.getVersion(true).isGreater(maxVersion) && !retJMF.fixVersion(maxVersion))
				sLogger.warn("Fixing JMF message to version " + maxVersionS + " failed");
			// Agent name and version are removed when the requester's MaxVersion is below 1.4.
			if (JDFElement.EnumVersion.Version_1_4.isGreater(maxVersion))
			{
				retJMF.setAgentName(null);
				retJMF.setAgentVersion(null);
			}
		}
		return ret;
	}

	/**
	 * Handles a single message and fills in its response in the response doc
	 *
	 * @param msg
	 * @param ret
	 * @param req
	 * @param device
	 * @throws Exception
	 */
	private JDFResponse HandleMessage(JDFMessage msg, JDFDoc ret, JMF_TReq req, JDF_TDevice device) throws JDF_ENotSupportedException, Exception
	{
		JDFPMessage pMsg = WrapMessage(msg);
		JDFPResponse jdfpRetMsg = JDFPResponse.createAndWrapResponse(ret, msg);
		// a controller without devices (the queue monitor's) answers for itself
		if (jdfpRetMsg != null && device == null && !iDevices.isEmpty())
		{
			// Return code 121 is set and the handler is skipped entirely, so an unresolved
			// recipient never reaches handler code while own devices exist.
			jdfpRetMsg.getResponse().setReturnCode(121);
			return jdfpRetMsg.getResponse();
		}

		// Throws JDF_ENotSupportedException for an unknown family or type, which aborts the
		// remaining messages of the request.
		JMF_IMessageHandler mhd = iMessageDispatcher.GetMessageHandler(pMsg);
		mhd.setMessage(pMsg);
		mhd.setRecipient(device);
		mhd.setRelatedFiles(req.getRFiles());
		mhd.setContextObj(req.GetContextObj());
		if (jdfpRetMsg != null)
		{
			// The response is signed with the resolved device's ID, or with the controller ID when
			// no device was found.
			jdfpRetMsg.getResponse().setSenderID(device == null ? iControllerID : device.getDeviceID());
			mhd.setResponse(jdfpRetMsg);
		}

		jdfpRetMsg = mhd.handle();
		JDFResponse resp = jdfpRetMsg != null ? (JDFResponse) jdfpRetMsg.getMessage() : null;

		// A result of 0 leaves Subscribed unset; a positive value sets it true and a negative one
		// false.
		int sub = iSubscrHandler.ExtractSubscriptionInfo(msg);
		if (sub != 0 && resp != null)
			resp.setSubscribed(sub > 0);

		return resp;
	}

	/**
	 * creates a complete valid output JMF doc including the jmf element
	 *
	 * @return
	 */
	private JDFDoc CreateJMFDoc()
	{
		JDFDoc ret = new JDFDoc("JMF");
		JDFJMF theJMF = ret.getJMFRoot();
		theJMF.setSenderID(iControllerID);
		if (iMiscFactory != null)
		{
			theJMF.setAgentName(iMiscFactory.GetMiscInfoProvider().GetAgentName());
			theJMF.setAgentVersion(iMiscFactory.GetMiscInfoProvider().GetAgentVersion());
		}
		return ret;
	}

	/**
	 * Falls back to a plain JDFPMessage when no specialised wrapper exists, so GetMessageHandler
	 * always gets a non-null wrapper.
	 */
	private static JDFPMessage WrapMessage(JDFMessage msg)
	{
		JDFPMessage pMsg = JDFPMessage.wrapMessage(msg);
		if (pMsg == null)
			pMsg = new JDFPMessage(msg);
		return pMsg;
	}

	/**
	 * Prints each family followed by its entries; names and patterns are separate entries, so a
	 * family with two names and one pattern prints three lines.
	 */
	void PrInfo(PrintWriter out)
	{
		Hashtable h = GetSupportedMessages();
		for (Iterator it = h.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry me = (Map.Entry) it.next();
			String family = (String) me.getKey();
			Hashtable famHash = (Hashtable) me.getValue();
			out.println(" Family:" + family);
			for (Iterator mit = famHash.entrySet().iterator(); mit.hasNext();)
			{
				Map.Entry mme = (Map.Entry) mit.next();
				TMessage msg = (TMessage) mme.getValue();
				out.println("    " + "TMessage:" + msg.toString());
			}
		}
	}

	/**
	 * Builds one Status signal per subscription, with a DeviceInfo for every device in the shared
	 * list, read when the signal is built. The level of detail follows each subscription's own
	 * persistent query, so two subscribers of one Booted event can get different signals.
	 */
	private static class TStatusObserver implements Observer
	{
		private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;
		private Collection<JDF_TDevice> iDevices;
		private byte iStatus;

		private TStatusObserver(JMF_TOutgoingSignalHandler osh, Collection<JDF_TDevice> devices)
		{
			iOutgoingSignalHandler = osh;
			iDevices = devices;
		}

		private void SetStatus(byte status)
		{
			iStatus = status;
		}

		@Override
		public void update(Observable o, Object arg)
		{
			JDF_TSubscription s = (JDF_TSubscription) arg;
			try
			{
				JDFSignal signal = iOutgoingSignalHandler.CreateSignal(JDFMessage.EnumType.Status);
				// The signal always carries Brief in its own StatusQuParams, whatever detail level
				// was requested.
				JDFStatusQuParams jsqp = signal.appendStatusQuParams();
				// fill in minimum info
				jsqp.setDeviceDetails(JDFAutoStatusQuParams.EnumDeviceDetails.Brief);
				for (JDF_TDevice device : iDevices)
				{
					JDFDeviceInfo jdi = signal.appendDeviceInfo();
					jdi.setDeviceID(device.getDeviceID());
					jdi.setDescriptiveName(device.getDescriptiveName());
					if (sStatusShutDown == iStatus)
					{
						jdi.setDeviceCondition(JDFAutoDeviceInfo.EnumDeviceCondition.OffLine);
						jdi.setDeviceStatus(JDFAutoDeviceInfo.EnumDeviceStatus.Down);
					}
					else if (sStatusBooted == iStatus)
					{
						jdi.setDeviceCondition(JDFAutoDeviceInfo.EnumDeviceCondition.OK);
						jdi.setDeviceStatus(JDFAutoDeviceInfo.EnumDeviceStatus.Running);
					}

					// Without StatusQuParams in the subscribed query the level is None, so only
					// subscribers asking for Details or a higher level get a full Device element.
					JDFAutoStatusQuParams.EnumDeviceDetails details = JDFAutoStatusQuParams.EnumDeviceDetails.None;
					JDFStatusQuParams statusQuParams = s.getPersistentQuery().getStatusQuParams();
					if (statusQuParams != null)
						details = statusQuParams.getDeviceDetails();
					if (details.getValue() >= JDFAutoStatusQuParams.EnumDeviceDetails.Details.getValue())
					{
						JDFDevice jdfDevice = jdi.appendDevice();
						device.fillJDFDevice(jdfDevice);
					}

				}
				iOutgoingSignalHandler.SendSignal(s, signal);
			}
			catch (Throwable t)
			{
				sLogger.error("", t);
			}
		}
	}

	/**
	 * Holds two tables: family mapped to (type name or pattern mapped to TMessage), and factory
	 * key mapped to factory. Loaded factories are keyed by class name, so they share keys with
	 * factories registered with a null key.
	 */
	private class TMessageDispatcher
	{
		private Hashtable<String, Hashtable> iSupportedMessages;
		private Hashtable<String, JMF_IMessageHandlerFactory> iMessageHandlerFactories;

		private TMessageDispatcher()
		{
			iSupportedMessages = new Hashtable<String, Hashtable>(5);
			iMessageHandlerFactories = new Hashtable<String, JMF_IMessageHandlerFactory>(5);
		}

		Hashtable GetSupportedMessages()
		{
			return iSupportedMessages;
		}

		/**
		 * Only factories already in the table receive the device manager factory; ones loaded
		 * later by GetMessageHandlerFactory do not.
		 */
		private void setDeviceManagerFactory(DeviceManagerFactory dmf)
		{
			for (Map.Entry<String, JMF_IMessageHandlerFactory> e : iMessageHandlerFactories.entrySet())
			{
				e.getValue().setDeviceManagerFactory(dmf);
			}
		}

		/**
		 * As with the device manager factory, only factories registered at call time get the proxy
		 * provider.
		 */
		private void setProxyProvider(JDF_TProxyProvider proxyProvider)
		{
			for (Map.Entry<String, JMF_IMessageHandlerFactory> e : iMessageHandlerFactories.entrySet())
			{
				e.getValue().setProxyProvider(proxyProvider);
			}
		}

		/**
		 * Entries for an existing family are merged, and a repeated name or pattern replaces the
		 * earlier entry. The factory is loaded now so configuration errors show up at parse time;
		 * failure is only logged, and loading is retried at the first dispatch. A null class name
		 * makes Hashtable.get throw, which is caught here.
		 */
		void AddSupportedMessage(String family, String[] name, String[] pattern, String factoryClass)
		{
			Hashtable famHash = (Hashtable) iSupportedMessages.get(family);
			if (famHash == null)
			{
				famHash = new Hashtable(5);
				iSupportedMessages.put(family, famHash);
			}
			if (name != null)
				for (int i = 0; i < name.length; i++)
				{
					TMessage t = new TMessage(name[i], null, factoryClass);
					famHash.put(name[i], t);
				}
			if (pattern != null)
				for (int i = 0; i < pattern.length; i++)
				{
					TMessage t = new TMessage(null, pattern[i], factoryClass);
					famHash.put(pattern[i], t);
				}
			try
			{
				GetMessageHandlerFactory(factoryClass);
			}
			catch (Throwable t)
			{
				sLogger.error(this, t);
			}
		}

		/**
		 * determines the appropriate message handler for each message
		 *
		 * @param jdfpMsg
		 *            the message to determine the handler for
		 * @return
		 * @throws JDF_ENotSupportedException
		 * @throws Exception
		 */
		private JMF_IMessageHandler GetMessageHandler(JDFPMessage jdfpMsg) throws JDF_ENotSupportedException, Exception
		{
			JDFMessage theMessage = jdfpMsg.getMessage();
			String family = theMessage.getFamily().getName();
			Hashtable famHash = (Hashtable) iSupportedMessages.get(family);
			if (famHash == null)
				throw new JDF_ENotSupportedException("JMFProcessing:No supported msgs of family " + family);
			String type = theMessage.getType();
			TMessage t = (TMessage) famHash.get(type);
			if (t == null)
				for (Iterator it = famHash.entrySet().iterator(); t == null && it.hasNext();)
				{
					Map.Entry me = (Map.Entry) it.next();
					TMessage tt = (TMessage) me.getValue();
					if (tt.Accepts(type))
						t = tt;
				}
			if (t == null)
				throw new JDF_ENotSupportedException("JMFProcessing:msg of type " + type + " and family " + family + " is not supported.");
			JMF_IMessageHandlerFactory mhFactory = GetMessageHandlerFactory(t.GetClass());
			JMF_IMessageHandler mh = mhFactory.GetHandler(jdfpMsg);
			mh.SetTempDir(iTempDir);
			mh.SetOutgoingSignalHandler(iOutgoingSignalHandler);
			return mh;
		}

		/**
		 * @param fclass
		 *            class name of the factory
		 * @return the factory to summon handlers for the given msg type
		 * @throws Exception
		 *             if the factory class cannot be loaded or instantiated
		 */
		synchronized JMF_IMessageHandlerFactory GetMessageHandlerFactory(String fclass) throws Exception
		{
			JMF_IMessageHandlerFactory ret = (JMF_IMessageHandlerFactory) iMessageHandlerFactories.get(fclass);
			if (ret == null)
			{
				Class cls = loadClass(fclass);
				ret = (JMF_IMessageHandlerFactory) cls.newInstance();
				iMessageHandlerFactories.put(fclass, ret);
			}
			return ret;
		}

		/**
		 * A null key means the factory's class name, so a later lookup by that class name returns
		 * this instance instead of creating a new one.
		 */
		void RegisterMHFactory(String keyName, JMF_IMessageHandlerFactory mhf)
		{
			if (keyName == null)
				keyName = mhf.getClass().getName();
			iMessageHandlerFactories.put(keyName, mhf);
		}

		/**
		 * Used by THandler to ask every registered factory for its KnownMessages contribution.
		 */
		Enumeration GetMessageHandlerFactories()
		{
			return iMessageHandlerFactories.elements();
		}
	}

	/**
	 * Either iName or iPattern is set, never both, as built by AddSupportedMessage; both name the
	 * same factory class.
	 */
	private static class TMessage
	{
		private String iName, iPattern, iFactoryClass;
		private Matcher iMatcher;

		private TMessage(String name, String pattern, String clzz)
		{
			super();
			iName = name;
			iPattern = pattern;
			iFactoryClass = clzz;
		}

		String GetClass()
		{
			return iFactoryClass;
		}

		public String toString()
		{
			return "name:" + iName + ":pattern:" + iPattern + ":class:" + iFactoryClass;
		}

		/**
		 * The pattern is compiled on first use and the matcher is built on placeholder input,
		 * because Accepts resets it to each type; an invalid pattern throws PatternSyntaxException
		 * at that first dispatch.
		 */
		private synchronized Matcher GetMatcher()
		{
			if (iMatcher == null)
			{
				Pattern p = Pattern.compile(iPattern);
				iMatcher = p.matcher("a");
			}
			return iMatcher;
		}

		/**
		 * A name entry needs exact equality. A pattern entry needs a full match, since matches()
		 * is used rather than find(), so Queue.* does not accept a type that only contains Queue
		 * in the middle.
		 */
		boolean Accepts(String type)
		{
			boolean ret = false;
			if (iName != null && iName.equals(type))
				ret = true;
			else if (iPattern != null)
			{
				// The shared matcher holds state between reset and matches, so both run under the
				// same lock that GetMatcher takes; the lock is reentrant.
				synchronized (this)
				{
					Matcher ma = GetMatcher();
					ma.reset(type);
					ret = ma.matches();
				}
			}
			return ret;
		}

	}

	/**
	 * Returns a new THandler for every message; device manager and proxy settings are ignored.
	 */
	private class THandlerFac implements JMF_IMessageHandlerFactory
	{

		@Override
		public void setDeviceManagerFactory(DeviceManagerFactory dmf)
		{
		}

		@Override
		public void setProxyProvider(JDF_TProxyProvider proxyProvider)
		{
		}

		public JMF_IMessageHandler GetHandler(JDFPMessage jdfpMsg)
		{
			return new THandler();
		}
	}

	/**
	 * Answers the four types named in the constants; any other type routed here returns the
	 * response with return code 0 and no content.
	 */
	private class THandler extends JMF_IMessageHandler
	{

		public JDFPResponse handle() throws JDF_ENotSupportedException
		{
			String msgTpe = getMessage().getType();
			JDFMessage msg = getMessage().getMessage();

			sLogger.info("JMF_TController.THandler:handle for " + msgTpe);
			JDFResponse resp = getResponse().getResponse();
			resp.setReturnCode(0);
			// First lets every other registered factory's handler write into this same response,
			// skipping handlers of THandler's own class so the call does not recurse into itself.
			if (sQKnownMessages.equals(msgTpe))
			{
				Enumeration hfs = iMessageDispatcher.GetMessageHandlerFactories();
				while (hfs.hasMoreElements())
				{
					JMF_IMessageHandlerFactory hf = (JMF_IMessageHandlerFactory) hfs.nextElement();
					JMF_IMessageHandler handler = hf.GetHandler(getMessage());
					if (handler.getClass().equals(getClass()))
						continue;
					handler.setMessage(getMessage());
					handler.setResponse(getResponse());
					handler.handle();
				}

				boolean addThisMessage = true;
				// When KnownMsgQuParams is absent the controller's own services are listed; when
				// present, only if ListQueries is true.
				JDFKnownMsgQuParams params = msg.getKnownMsgQuParams(0);
				if (params != null)
				{
					addThisMessage = params.getListQueries();
				}

				if (addThisMessage)
				{
					// True for a MaxVersion of 1.4 or higher, and only then is ChannelMode written
					// on each entry.
					JDFElement.EnumVersion version = msg.getMaxVersion(true);
					boolean isVersion14 = false;
					if (!JDFElement.EnumVersion.Version_1_4.isGreater(version))
						isVersion14 = true;

					JDFMessageService mS = resp.appendMessageService();
					mS.setType(sQKnownMessages);
					mS.setAcknowledge(false);
					if (isVersion14)
						mS.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
					mS.setCommand(false);
					mS.setJMFRole(JDFAutoMessageService.EnumJMFRole.Receiver);
					mS.setPersistent(false);
					mS.setQuery(true);
					mS.setSignal(false);
					mS.setURLSchemes(sDefaultURLSchemes);

					mS = resp.appendMessageService();
					mS.setType(sQKnownDevices);
					mS.setAcknowledge(false);
					if (isVersion14)
						mS.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
					mS.setCommand(false);
					mS.setJMFRole(JDFAutoMessageService.EnumJMFRole.Receiver);
					mS.setPersistent(false);
					mS.setQuery(true);
					mS.setSignal(false);
					mS.setURLSchemes(sDefaultURLSchemes);

					mS = resp.appendMessageService();
					mS.setType(sQSubmissionMethods);
					mS.setAcknowledge(false);
					if (isVersion14)
						mS.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
					mS.setCommand(false);
					mS.setJMFRole(JDFAutoMessageService.EnumJMFRole.Sender);
					mS.setPersistent(false);
					mS.setQuery(true);
					mS.setSignal(false);
					mS.setURLSchemes(sDefaultURLSchemes);

					mS = resp.appendMessageService();
					mS.setType(sQSubmissionMethods);
					mS.setAcknowledge(false);
					if (isVersion14)
						mS.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
					mS.setCommand(false);
					mS.setJMFRole(JDFAutoMessageService.EnumJMFRole.Receiver);
					mS.setPersistent(false);
					mS.setQuery(true);
					mS.setSignal(false);
					mS.setURLSchemes(sDefaultURLSchemes);

					// Status is the only entry marked persistent and signal-capable, matching the
					// Status subscriptions used by sendStatusSignal.
					mS = resp.appendMessageService();
					mS.setType(sQStatus);
					mS.setAcknowledge(false);
					if (isVersion14)
						mS.setChannelMode(JDFAutoMessageService.EnumChannelMode.FireAndForget);
					mS.setCommand(false);
					mS.setJMFRole(JDFAutoMessageService.EnumJMFRole.Receiver);
					mS.setPersistent(true);
					mS.setQuery(true);
					mS.setSignal(true);
					mS.setURLSchemes(sDefaultURLSchemes);
				}
			}
			else if (sQKnownDevices.equals(msgTpe))
			{
				// Every own device is listed as Running, with a full Device element only when the
				// first DeviceFilter asks for Details or more; devices of the device manager
				// factory are appended afterwards.
				JDFDeviceList jdfDL = resp.appendDeviceList();
				for (JDF_TDevice device : iDevices)
				{
					JDFDeviceInfo jdi = jdfDL.appendDeviceInfo();
					jdi.setDeviceStatus(JDFAutoDeviceInfo.EnumDeviceStatus.Running);

					JDFAutoDeviceFilter.EnumDeviceDetails details = JDFAutoDeviceFilter.EnumDeviceDetails.None;
					JDFDeviceFilter deviceFilter = msg.getDeviceFilter(0);
					if (deviceFilter != null)
						details = deviceFilter.getDeviceDetails();
					if (details.getValue() >= JDFAutoDeviceFilter.EnumDeviceDetails.Details.getValue())
					{
						JDFDevice jdfDevice = jdi.appendDevice();
						device.fillJDFDevice(jdfDevice);
						jdfDevice.setJMFSenderID(iControllerID);
						if (iMiscFactory != null)
						{
							URL jmfURL = iMiscFactory.GetMiscInfoProvider().GetJMFWebAddress();
							jdfDevice.setJMFURL(jmfURL == null ? null : jmfURL.toString());
						}
					}

					jdi.setDeviceID(device.getDeviceID());
					jdi.setDescriptiveName(device.getDescriptiveName());
				}
				iDeviceManagerFactory.addKnownDevices(msg, jdfDL);
			}
			else if (sQSubmissionMethods.equals(msgTpe))
			{
				// Advertises MIME packaging and the http, ftp and file schemes, which is a
				// different list from sDefaultURLSchemes.
				JDFSubmissionMethods jdfSM = resp.appendSubmissionMethods();
				Vector packagings = new Vector(2);
				packagings.addElement(JDFAutoSubmissionMethods.EnumPackaging.MIME);
				jdfSM.setPackaging(packagings);
				Vector schemes = new Vector(4);
				schemes.addElement("http");
				schemes.addElement("ftp");
				schemes.addElement("file");
				jdfSM.setURLSchemes(new VString(schemes));
			}
			else if (sQStatus.equals(msgTpe))
			{
				// The recipient was resolved in HandleMessage. Own devices are answered with
				// status Unknown and an optional Device element, while any other recipient, null
				// included, is passed to the device manager factory.
				JDF_TDevice recipient = getRecipient();
				if (iDevices.contains(recipient))
				{
					JDFDeviceInfo jdi = resp.appendDeviceInfo();
					jdi.setDeviceStatus(JDFAutoDeviceInfo.EnumDeviceStatus.Unknown);
					jdi.setDeviceID(recipient.getDeviceID());
					jdi.setDescriptiveName(recipient.getDescriptiveName());
					JDFStatusQuParams statusQuParams = msg.getStatusQuParams();
					JDFAutoStatusQuParams.EnumDeviceDetails details = JDFAutoStatusQuParams.EnumDeviceDetails.None;
					if (statusQuParams != null)
						details = statusQuParams.getDeviceDetails();
					if (details.getValue() >= JDFAutoStatusQuParams.EnumDeviceDetails.Details.getValue())
					{
						JDFDevice jdfDevice = jdi.appendDevice();
						recipient.fillJDFDevice(jdfDevice);
						jdfDevice.setJMFSenderID(iControllerID);
						if (iMiscFactory != null)
						{
							URL jmfURL = iMiscFactory.GetMiscInfoProvider().GetJMFWebAddress();
							jdfDevice.setJMFURL(jmfURL == null ? null : jmfURL.toString());
						}
					}
				}
				else if (iDeviceManagerFactory != null)
					iDeviceManagerFactory.handleMessage(msg, resp);
			}

			return getResponse();
		}
	}

	/**
	 * Given to the outgoing signal handler in the constructor; own devices are searched first by
	 * DeviceID, then the device manager factory.
	 */
	private class DeviceInfoProvider implements JDF_IDeviceInfoProvider
	{
		private void fillDeviceInfo(JDFDeviceInfo jdi, JDFAutoDeviceFilter.EnumDeviceDetails details, JDFAutoDeviceInfo.EnumDeviceStatus status, JDF_TDevice device)
		{
			jdi.setDeviceStatus(status);
			jdi.setDeviceID(device.getDeviceID());
			jdi.setDescriptiveName(device.getDescriptiveName());
			if (details.getValue() >= JDFAutoStatusQuParams.EnumDeviceDetails.Details.getValue())
			{
				JDFDevice jdfDevice = jdi.appendDevice();
				device.fillJDFDevice(jdfDevice);
				jdfDevice.setJMFSenderID(iControllerID);
				if (iMiscFactory != null)
				{
					URL jmfURL = iMiscFactory.GetMiscInfoProvider().GetJMFWebAddress();
					jdfDevice.setJMFURL(jmfURL == null ? null : jmfURL.toString());
				}
			}
		}

		@Override
		public boolean fillDeviceInfo(JDFDeviceInfo jdi, String senderID, JDFAutoDeviceFilter.EnumDeviceDetails details)
		{
			for (JDF_TDevice device : iDevices)
				if (senderID.equals(device.getDeviceID()))
				{
					fillDeviceInfo(jdi, details, JDFAutoDeviceInfo.EnumDeviceStatus.Unknown, device);
					return true;
				}
			return iDeviceManagerFactory.fillDeviceInfo(jdi, senderID, details);
		}

		@Override
		public JDF_TDevice getDevice(String senderID)
		{
			if (senderID == null)
				return null;
			for (JDF_TDevice device : iDevices)
			{
				if (senderID.equals(device.getDeviceID()))
					return device;
			}
			return iDeviceManagerFactory.getDevice(senderID);
		}
	}
}
