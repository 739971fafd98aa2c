/*
 * Acts as the process-wide hub: it builds and wires the hot-folder, JMF, trigger,
 * message-listener, persistency and misc-factory components, feeds them from XML configuration
 * files, and drives their start and stop. Initialize reads the command line, creates the single
 * instance, parses the config files and then calls PreStart, which sets temp dirs and starts the
 * telnet handler; Start must be called after that to bring the components up, and Stop tears them
 * down in a fixed order. Two monitor-guarded state holders let other threads wait for readiness
 * (WaitUntilReady) or for shutdown to finish (WaitUntilDone). File and path locations recorded
 * while parsing let SetJobCreationParams and the two Save methods write edited values back into
 * the same XML files.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;
import com.dorviza.utl.telnet.TN_ISessionFactory;
import com.dorviza.utl.telnet.TN_ISessionHandler;
import com.dorviza.utl.telnet.TN_TTelnetHandler;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.cip4.jdflib.core.JDFAudit;
import org.cip4.jdflib.node.JDFNode;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class JDF_TFW extends PropertyChangeSupport implements JDF_IFW, JDF_IMiscInfoProvider, TN_ISessionFactory
{
	private static final String sAgentName = "EskoArtwork JDFProcessor";
	private static final String sAgentVersion = "4.0";

	private static final String sVersion = "JDFProcessor 4.0";

	private static final String sAuditAuthor = "EskoArtwork JDFP";

	public static final String sDefaultMiscFac = "Default";

	/**
	 * Property name passed to firePropertyChange when SetJobCreationParams replaces the job
	 * creation parameters.
	 */
	static final String sJCPChanged = "JCPC";

	private static final String sHttpTempFolderPrefix = "httppost";

	/**
	 * Values held by iReadyToGo: booting until Start finishes, ready afterwards, and a negative
	 * shutting-down value set first thing in Stop, so WaitUntilReady stops waiting once shutdown
	 * begins.
	 */
	private static final int sReadyStateBooting = 0;
	private static final int sReadyStateReady = 1;
	private static final int sReadyStateShuttingDown = -5;


	/**
	 * Set by Initialize before any config file is parsed, so GetInstance returns null until
	 * Initialize has run.
	 */
	private static JDF_TFW sInstance;

	/**
	 * Goes from 0 to 1 only at the end of Stop; WaitUntilSelfFinished waits on this object's
	 * monitor until then.
	 */
	private BG_TUInt8 iReadyToStop = new BG_TUInt8(sReadyStateBooting);
	/**
	 * Holds one of the sReadyState values; every change goes through SetReadyToGo, which notifies
	 * the threads waiting in WaitUntilReady.
	 */
	private BG_TUInt8 iReadyToGo = new BG_TUInt8(sReadyStateBooting);

	/**
	 * Cleared only by the public SetBSServer; a server read from a config file through
	 * SetBSServer_ leaves it true.
	 */
	private boolean iStandAlone = true;

	private final TN_TTelnetHandler iTelnetHandler;
	private DocumentBuilder iDocBuilder;
	private JDF_TProxyProvider iProxyProvider;
	private final JDF_TBSEventProvider iBSEventProvider;
	private final JDF_TFolderWatcher iFolderWatcher;
	private final JDF_TDBProvider iPersistency;
	private final JMF_TReturnJDFHandler iReturnJDFHandler;
	private ClassLoader iClassLoader;
	private final JMF_TController iJMFController;
	private final JMF_TWebInterface iJMFWebInterface;
	private final JDF_THotFolderHandler iHotFolderHandler;
	private final JDF_TMiscEventBus iMiscEventBus;
	final JDF_TMessageListenerFactory iMessageListenerFactory;
	private final JDF_TAuditHandler iAuditHandler;
	private final JDF_TMiscFactory iDefaultMiscFactory;
	private final JDF_TTriggerHandler iTriggerHandler;
	private final JDF_TMiscSettingsHandler iMiscSettingsHandler;

	private final Hashtable iMiscFactories;
	private JDF_IAgentInfoProvider iAgentInfoProvider = null;
	private String iBSServer;
	private String iBSOperator;
	private TJobCreationParams iJobCreationParams;
	private TPagesParams iPagesParams;
	private TTasksParams iTasksParams;

	/**
	 * Name template shared with persistency, the JMF controller and the return handler; it always
	 * defines "dataroot", and each -fwsn pair adds one more name.
	 */
	final T_TName iIntTmpl;

	/**
	 * TempDir text from the Settings section, already resolved through iIntTmpl; GetTempDir
	 * returns null while it is unset.
	 */
	private String iTempSpec;
	private File iTempDir = null;
	private File iUsrConfigFile;
	/**
	 * Config file currently being read by ParseConfigFile, or null; used to record where sections
	 * live and to resolve relative file names.
	 */
	private File iCurrentlyParsing;
	/**
	 * Maps "JC", "HandlerSettings/" and "MessageListeners/" to a two-element array of the file and
	 * the slash-separated element path that held that section, for writing edits back.
	 */
	private Hashtable iConfigFiles = new Hashtable(4);
	/**
	 * Every file that ParseConfigFile read without an exception, in parse order.
	 */
	private ArrayList iConfigFiles2 = new ArrayList(4);
	private String iDBBSResource;

	private static Logger sLogger = Logger.getLogger(JDF_TFW.class);


	/**
	 * @param args the command line arguments
	 */
	public static JDF_TFW Initialize(String[] args)
	{
		// Walks the arguments once: "-help" prints usage and exits the process, "-d dir" adds a
		// directory to scan (the first one also becomes the data root), "-fwsn" adds template
		// names, any other dash option is skipped by itself, and every other argument is a config
		// path. A value after an unknown option is therefore taken as a config path. A "-d" or
		// "-fwsn" with nothing after it also prints usage and exits.
		int argCount = args.length;
		int i = 0;
		ArrayList dirs = new ArrayList(4);
		ArrayList configPaths = new ArrayList(5);
		String sdir = null;
		String arg;
		ArrayList fwSmartnamesSpecs = null;
		while (i < argCount)
		{
			arg = args[i++];
			if (arg.compareTo("-help") == 0)
			{
				PrintUsage();
			}
			else if (arg.compareTo("-d") == 0)
			{
				if (i >= argCount)
				{
					PrintUsage();
				}
				if (sdir == null)
				{
					sdir = args[i];
				}
				dirs.add(new File(args[i++]));
			}
			else if (arg.compareTo("-fwsn") == 0)
			{
				if (i >= argCount)
				{
					PrintUsage();
				}
				// "-fwsn a=b" adds "a" and "b" as one name/value pair; AddFWSmartnames later
				// consumes the list two items at a time.
				arg = args[i++];
				String[] s = arg.split("=");
				if (fwSmartnamesSpecs == null)
				{
					fwSmartnamesSpecs = new ArrayList(10);
				}
				for (int j = 0; j < s.length; j++)
				{
					fwSmartnamesSpecs.add(s[j]);
				}
			}
			else if (arg.startsWith("-"))
			{
				continue;
			}
			else
			{
				configPaths.add(arg);
			}
		}

		// The instance is published before parsing so that code reached during parsing can use
		// GetInstance.
		JDF_TFW fw = new JDF_TFW();
		sInstance = fw;
		fw.SetDataRoot(sdir);
		if (fwSmartnamesSpecs != null)
		{
			fw.AddFWSmartnames(fwSmartnamesSpecs);
		}

		// Explicit config paths are parsed before the scanned directories; a file that has a
		// BackStage or Settings section becomes the user config file, and the last such file wins.
		for (i = 0; i < configPaths.size(); i++)
		{
			File configPath = new File((String)configPaths.get(i));
			if(fw.ParseConfigFile(configPath))
			{
				fw.SetUsrConfigFile(configPath);
			}
		}

		File[] configPaths2 = null;
		for (i = 0; i < dirs.size(); i++)
		{
			// The pattern must match the whole file name, so "JDFPmain.xml" is taken but
			// "myJDFP.xml" is not; a path that is not a readable directory gives null, which the
			// inner loop condition skips.
			configPaths2 = ListFiles((File)dirs.get(i), "JDFP.*\\.xml");
			for (int j = 0; configPaths2 != null && j < configPaths2.length; j++)
			{
				if(fw.ParseConfigFile(configPaths2[j]))
				{
					fw.SetUsrConfigFile(configPaths2[j]);
				}
			}
		}

		// PreStart runs only after all parsing, because it needs the TempDir and Telnet settings
		// that come from the config files.
		fw.PreStart();
		return fw;
	}

	public static JDF_TFW GetInstance()
	{
		return sInstance;
	}


	/**
	 * Ends the JVM with status 0 after printing, so no caller code after it runs.
	 */
	private static void PrintUsage()
	{
		System.out.println("Usage: [options] [configfile]*");
		System.out.println("options:   ");
		System.out.println("     -d dir");
		System.out.println("     -help ");
		System.out.println("properties:   ");
		System.out.println("-Djdfp.hf.dbglevel=");
		System.out.println("-Djdfp.dbglevel=");
		System.exit(0);
	}


	private JDF_TFW()
	{
		// The value is boxed to a Byte and becomes the source bean of every property change event
		// fired here, not this instance.
		super((byte)5);

		iIntTmpl = new T_TName();
		{
			iIntTmpl.Define("dataroot", T_TName.sName, T_TName.sTable);
		}

		// Default data root; Initialize overrides it when at least one -d option is given.
		SetDataRoot("C:\\temp\\jdfp");

		// The telnet handler is built with port 4400 and this instance as its session factory; a
		// Telnet setting can change the port before PreStart starts it.
		iTelnetHandler = new TN_TTelnetHandler(4400, this);
		iTelnetHandler.SetVerbose(false);

		iMiscEventBus = new JDF_TMiscEventBus("MiscEventBus");
		iMiscFactories = new Hashtable(5);
		// Runs before iJMFController and iMessageListenerFactory are assigned, so the null check
		// in CreateMiscFactory skips the signal handler and the factory gets a null listener
		// factory; the calls at 249 and 285 fill both in afterwards.
		iDefaultMiscFactory = CreateMiscFactory(sDefaultMiscFac);
		
		iBSEventProvider = new JDF_TBSEventProvider();
		iPersistency = new JDF_TDBProvider(iIntTmpl);
		iMiscSettingsHandler = new JDF_TMiscSettingsHandler();
		iMiscSettingsHandler.SetDBProvider(iPersistency);

		iMessageListenerFactory = new JDF_TMessageListenerFactory();
		iMessageListenerFactory.SetMiscInfoProvider(this);
		// GetClassLoader builds the shared class loader lazily on first use, so the components
		// wired here share one loader.
		iMessageListenerFactory.SetClassLoader(GetClassLoader());
		iMessageListenerFactory.SetBSEventProvider(iBSEventProvider);
		iMessageListenerFactory.SetMiscEventBus(iMiscEventBus);
		iMessageListenerFactory.SetMiscSettingsHandler(iMiscSettingsHandler);
		iDefaultMiscFactory.SetMessageListenerFactory(iMessageListenerFactory);

		iFolderWatcher = new JDF_TFolderWatcher();

		iJobCreationParams = new TJobCreationParams();
		iPagesParams = new TPagesParams();
		iTasksParams = new TTasksParams();

		iJMFController = new JMF_TController(iIntTmpl, "com.dorviza.jdf.jmf.que.JMF_TQueueController");

		iJMFController.SetMiscFactory(iDefaultMiscFactory);
		iJMFController.SetDBProvider(iPersistency);
		iJMFController.SetFolderWatcher(iFolderWatcher);
		iJMFController.setMiscSettingsHandler(iMiscSettingsHandler);
		iJMFController.setBSEventProvider(iBSEventProvider);

		iJMFWebInterface = new JMF_TWebInterface(iJMFController);
		iJMFWebInterface.SetClassLoader(GetClassLoader());
		iJMFWebInterface.SetTemplate(iIntTmpl);

		iTriggerHandler = new JDF_TTriggerHandler();
		iTriggerHandler.SetDBProvider(iPersistency);
		iTriggerHandler.SetJMFController(iJMFController);
		iMessageListenerFactory.SetTriggerHandler(iTriggerHandler);

		iAuditHandler = new JDF_TAuditHandler();
		iAuditHandler.SetClassLoader(GetClassLoader());

		iHotFolderHandler = new JDF_THotFolderHandler(this);

		iReturnJDFHandler = new JMF_TReturnJDFHandler(iIntTmpl, iJMFWebInterface);
		iReturnJDFHandler.SetTriggerHandler(iTriggerHandler);

		iJMFController.SetReturnJDFHandler(iReturnJDFHandler);

		// Hot-folder handler receives the events matched by its own filters; the calls that follow
		// hand the controller's outgoing signal handler and the hot-folder handler to the
		// components built earlier.
		iBSEventProvider.AddListener(iHotFolderHandler.GetBSEventFilters(), iHotFolderHandler);
		iDefaultMiscFactory.SetOutgoingSignalHandler(iJMFController.GetOutgoingSignalHandler());
		iMessageListenerFactory.SetOutgoingSignalHandler(iJMFController.GetOutgoingSignalHandler());
		iMessageListenerFactory.SetHotFolderHandler(iHotFolderHandler);
		iTriggerHandler.SetHotFolderHandler(iHotFolderHandler);
	} // JDF_TFW


	/**
	 * Gives the web interface and the JMF controller their own fresh prefixed subfolders of the
	 * base temp dir, then re-sets every misc factory's temp dir, because factories made in the
	 * constructor or during parsing may have got null before TempDir was known.
	 */
	private void PreStart()
	{
		iJMFWebInterface.SetTempDir(GetTempDir(sHttpTempFolderPrefix));
		iJMFController.SetTempDir(GetTempDir("jmf_"));
		
		for (Enumeration e = iMiscFactories.elements(); e.hasMoreElements(); )
		{
			((JDF_TMiscFactory)e.nextElement()).SetTempDir(GetTempDir());
		}
		
		iTelnetHandler.Start();
	} // PreStart

	String GetVersion()
	{
		return sVersion;
	}

	boolean IsStandAlone() { return iStandAlone; }

	public TPagesParams GetPagesParams()
	{
		return iPagesParams;
	}

	/**
	 * Called for telnet sessions; each call returns a new session object bound to this instance.
	 */
	public TN_ISessionHandler GetSessionHandler()
	{
		JDF_TTelnetSession handler = new JDF_TTelnetSession();
		handler.InjectFW(this);
		return handler;
	}

	private void SetDBBSResource(String aDBBSResource)
	{
		this.iDBBSResource = aDBBSResource;
	}

	public String GetDBBSResource()
	{
		return iDBBSResource;
	}


	Object GetPersistency() { return iPersistency; }

	public void PersistenceSanityCheck() throws Exception { iPersistency.SanityCheck(); }

	JDF_TTriggerHandler GetTriggerHandler()
	{
		return iTriggerHandler;
	} // GetTriggerHandler

	/**
	 * Registers the new factory under its own name, replacing any factory already stored under
	 * that name.
	 */
	private JDF_TMiscFactory CreateMiscFactory(String aName)
	{
		JDF_TMiscFactory mf = new JDF_TMiscFactory(aName);
		mf.SetMiscInfoProvider(this);
		mf.SetClassLoader(GetClassLoader());
		mf.SetMiscEventBus(iMiscEventBus);
		mf.SetTempDir(GetTempDir());
		mf.SetMessageListenerFactory(iMessageListenerFactory);
		if (iJMFController != null)
		{
			mf.SetOutgoingSignalHandler(iJMFController.GetOutgoingSignalHandler());
		}
		iMiscFactories.put(mf.GetName(), mf);
		return mf;
	}


	Enumeration GetMiscFactoryNames()
	{
		return iMiscFactories.keys();
	}
	/**
	 * A null name selects the default factory; an unknown name gives null.
	 */
	JDF_TMiscFactory GetMiscFactory(String aName)
	{
		if(aName == null)
		{
			aName = sDefaultMiscFac;
		}
		return (JDF_TMiscFactory)iMiscFactories.get(aName);
	}


	JDF_TAuditHandler GetAuditHandler()
	{
		return iAuditHandler;
	} // GetAuditHandler


	/**
	 * Clears the controller, trigger and settings data and then deletes the whole base temp dir
	 * when one has been created.
	 */
	public void ClearPersistentData()
	{
		iJMFController.ClearPersistentData();
		iTriggerHandler.ClearPersistentData();
		iMiscSettingsHandler.ClearPersistentData();
		if(iTempDir != null)
		{
			JDF_TUtl.DeleteFile(iTempDir);
		}
	}


	private void SetDataRoot(String aFDataRoot)
	{
		try
		{
			// A null root leaves the current value, so without -d the constructor's default stays.
			if (aFDataRoot != null) iIntTmpl.SetValue("dataroot", aFDataRoot);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the list as name, value, name, value; each name is defined in the template and then
	 * given the following value. With an odd count the last next() throws, the catch prints it,
	 * and the last name stays defined without a value.
	 */
	private void AddFWSmartnames(ArrayList aList)
	{
		try
		{
			String name;
			for(Iterator i = aList.iterator(); i.hasNext();)
			{
				name = (String)i.next();
				iIntTmpl.Define(name, T_TName.sName, T_TName.sTable);
				iIntTmpl.SetValue(name, (String)i.next());

			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}


	private void SetTempDirSpec(String aTempDirSpec) {iTempSpec = aTempDirSpec;	}

	public TJobCreationParams GetJobCreationParams()
	{
		return iJobCreationParams;
	}

	/**
	 * Builds a new parameter object from the current one plus the dictionary, notifies property
	 * listeners, then writes the new values into the JobCreation element of the file recorded
	 * under "JC". When no file was recorded, only an error is logged and the in-memory change
	 * still stands.
	 */
	public void SetJobCreationParams(Hashtable aDict) throws Exception
	{
		
		TJobCreationParams prev = iJobCreationParams;
		iJobCreationParams = new TJobCreationParams(prev, aDict);
		firePropertyChange(sJCPChanged, prev, iJobCreationParams);
		Object fileDef[] = (Object[])iConfigFiles.get("JC");

		if (fileDef != null)
		{
			File fn = (File)fileDef[0];
			sLogger.info("Adapting configuration file:" + fn.toString());

			Document doc = File2XMLDocument(fn);
			// Resetting the builder makes the next parse obtain a fresh one from JDF_TUtl.
			iDocBuilder = null;

			Element root = Path2Elem(doc.getDocumentElement(),(String)fileDef[1]);
			if (root != null)
			{
				EnsureChildT(root, "JobName", iJobCreationParams.getName());
				EnsureChildT(root, "Dir", iJobCreationParams.getDir());
				EnsureChildT(root, "Cat2XP", iJobCreationParams.getCat2XP());
				EnsureChildT(root, "Cat3XP", iJobCreationParams.getCat3XP());
				EnsureChildT(root, "Cat4XP", iJobCreationParams.getCat4XP());
				EnsureChildT(root, "Cat5XP", iJobCreationParams.getCat5XP());
				EnsureChildT(root, "Cat6XP", iJobCreationParams.getCat6XP());
				EnsureChildT(root, "Cat7XP", iJobCreationParams.getCat7XP());
				Element tmpl = EnsureChild(root, "JobTemplate");
				EnsureChildT(tmpl, "Name", iJobCreationParams.getTempl());
				// Copy flags are stored by fixed index: 0 Folders, 1 Tickets, 3 Files, 4
				// HotFolders, 5 JobParameters, 6 MileStones, 7 Inks; the same mapping is used when
				// reading in SetBSJobCreationTemplate.
				boolean[] b = iJobCreationParams.getCopy();
				EnsureChildT(tmpl, "Folders",(b[0])? "1": "0");
				EnsureChildT(tmpl, "Files",(b[3])? "1": "0");
				EnsureChildT(tmpl, "Tickets",(b[1])? "1": "0");
				EnsureChildT(tmpl, "HotFolders",(b[4])? "1": "0");
				EnsureChildT(tmpl, "JobParameters",(b[5])? "1": "0");
				// the default copy flags are shorter than the template flags
				EnsureChildT(tmpl, "MileStones",(b.length > 6 && b[6])? "1": "0");
				EnsureChildT(tmpl, "Inks",(b.length > 7 && b[7])? "1": "0");

				// The whole document is rewritten in place, so other sections of that file are
				// serialized back as parsed.
				Doc2XMLFile(doc, fn);
			}
			else
			{
				sLogger.warn("Adapting configuration file:Element not found");
			}
		}
		else
		{
			sLogger.error("Unknown configuration file:");
		}
	} // SetJobCreationParams



	/**
	 * Passes the call on to the persistency provider and returns its result unchanged.
	 */
	public Object BackupDB(File aTarget)
	{
		return iPersistency.BackupDB(aTarget);
	}


	public Element FetchHandlerSetting(String aClassName)
	{
		return iDefaultMiscFactory.GetConfigData(aClassName);
	}

	public Element FetchMessageListenerSetting(String aName)
	{
		return iMessageListenerFactory.GetConfigData(aName);
	}

	/**
	 * Writes a listener's configuration into the file that held the MessageListeners section, or
	 * into the user config file when none was recorded. Missing MessageListeners, MessageListener
	 * and Config-inline elements are created, the listener edits its Config-inline element, the
	 * section is re-parsed, and the file is written only when something changed.
	 */
	public void SaveMessageListenerSetting(String id, String aName, Object aValue) throws Exception
	{
		Object fileDef[] = (Object[])iConfigFiles.get("MessageListeners/");
		boolean added = false;
		if (fileDef == null)
		{
			fileDef = new Object[2];
			fileDef[0] = iUsrConfigFile;
			fileDef[1] = "MessageListeners/";
			added = true;
		}
		File fn = (File)fileDef[0];
		sLogger.info("Adapting configuration file(2):" + fn.toString());
		Document doc = File2XMLDocument(fn);
		iDocBuilder = null;
		boolean hasChanged = false;
		Element mlf = null;
		// Recorded paths have no trailing slash, while the fallback "MessageListeners/" has one;
		// Path2Elem finds the same top-level child either way.
		Element mlfs = Path2Elem(doc.getDocumentElement(),(String)fileDef[1]);
		if (mlfs == null && added)
		{
			// The element name is the fallback path without its trailing slash; the location is
			// recorded so later calls find this file directly.
			mlfs = doc.createElement(((String)fileDef[1]).substring(0, ((String)fileDef[1]).length()-1));
			doc.getDocumentElement().appendChild(mlfs);
			hasChanged = true;
			iConfigFiles.put("MessageListeners/", fileDef);
		}
		if (mlfs != null)
		{
			// Entries are matched on their Class text against aName, while id is written only as
			// the Name of a new entry.
			mlf = FindMessageListener(mlfs, aName);
		}
		if (mlf == null)
		{
			added = true;
			mlf = doc.createElement("MessageListener");
			mlfs.appendChild(mlf);
			Element nmel = doc.createElement("Name");
			nmel.appendChild(doc.createTextNode(id));
			mlf.appendChild(nmel);
			nmel = doc.createElement("Class");
			nmel.appendChild(doc.createTextNode(aName));
			mlf.appendChild(nmel);
			hasChanged = true;
		}
		Element mlc = JDF_TUtl.GetChildEl(mlf, "Config-inline");
		if (mlc == null && added)
		{
			mlc = doc.createElement("Config-inline");
			mlf.appendChild(mlc);
			hasChanged = true;
		}
		if (mlc != null)
		{
			// When no listener is registered under id, the change is assumed and the whole section
			// is re-parsed so the factory can create it.
			JDF_IMessageListener ml = iMessageListenerFactory.GetMessageListener(id);
			if (ml != null)
			{
				if (ml.AdaptConfig(mlc, aValue))
				{
					hasChanged = true;
				}
			}
			else
			{
				hasChanged = true;
			}
			if(hasChanged)
			{
				iMessageListenerFactory.ParseInfo(mlfs);
			}
		}
		if (hasChanged)
		{
			Doc2XMLFile(doc, fn);
		}
	} // SaveMessageListenerSetting


	/**
	 * Same write-back flow as SaveMessageListenerSetting for the HandlerSettings section, keyed by
	 * class name. A handler instance made from aClassName edits Config-inline; only that one
	 * HandlerSetting element is re-parsed by the default misc factory, and nothing is re-parsed or
	 * written by this step when no handler can be made.
	 */
	public void SaveHandlerSetting(String aClassName, Object aValue) throws Exception
	{
		Object fileDef[] = (Object[])iConfigFiles.get("HandlerSettings/");
		boolean added = false;
		if (fileDef == null)
		{
			fileDef = new Object[2];
			fileDef[0] = iUsrConfigFile;
			fileDef[1] = "HandlerSettings/";
			added = true;
		}
		File fn = (File)fileDef[0];
		sLogger.info("Adapting configuration file(3):" + fn.toString());
		Document doc = File2XMLDocument(fn);
		iDocBuilder = null;
		boolean hasChanged = false;
		Element hs = null;
		Element hss = Path2Elem(doc.getDocumentElement(),(String)fileDef[1]);
		if (hss == null && added)
		{
			hss = doc.createElement(((String)fileDef[1]).substring(0, ((String)fileDef[1]).length()-1));
			doc.getDocumentElement().appendChild(hss);
			hasChanged = true;
			iConfigFiles.put("HandlerSettings/", fileDef);
		}
		if (hss != null)
		{
			hs = FindHandlerSetting(hss, aClassName);
		}
		if (hs == null)
		{
			added = true;
			hs = doc.createElement("HandlerSetting");
			hss.appendChild(hs);
			Element nmel = doc.createElement("Class");
			nmel.appendChild(doc.createTextNode(aClassName));
			hs.appendChild(nmel);
			hasChanged = true;
		}
		Element hsc = JDF_TUtl.GetChildEl(hs, "Config-inline");
		if (hsc == null && added)
		{
			hsc = doc.createElement("Config-inline");
			hs.appendChild(hsc);
			hasChanged = true;
		}
		if (hsc != null)
		{
			JDF_IHandler h = iDefaultMiscFactory.MakeIHandler(aClassName);
			if (h != null)
			{
				if (h.AdaptHandlerSetting(hsc,aValue))
				{
					hasChanged = true;
				}
				if(hasChanged)
				{
					iDefaultMiscFactory.ParseInfo(hs);
				}
			}
		}
		if (hasChanged)
		{
			Doc2XMLFile(doc, fn);
		}
	} // SaveHandlerSetting

	/**
	 * getElementsByTagName searches all descendants, so nested HandlerSetting elements also count;
	 * the first one in document order whose Class text equals aClassName is returned, or null.
	 */
	private static Element FindHandlerSetting(Element aElem, String aClassName)
	{
		NodeList l;
		Element hsc;
		String clns;
		Element hs = null;
		l = aElem.getElementsByTagName("HandlerSetting");
		for (int i = 0; hs == null && i < l.getLength(); ++i)
		{
			hsc = (Element)l.item(i);
			clns = JDF_TUtl.GetTextOfChild(hsc, "Class");
			if (aClassName.equals(clns))
			{
				hs = hsc;
			}
		}
		return hs;
	}

	// recopie de findhandlersetting sans commentaires
	private static Element FindMessageListener(Element aElem, String aClassName)
	{
		// Same search as FindHandlerSetting over MessageListener elements, matching their Class
		// text.
		NodeList l;
		Element hsc;
		String clns;
		Element hs = null;
		l = aElem.getElementsByTagName("MessageListener");
		for (int i = 0; hs == null && i < l.getLength(); ++i)
		{
			hsc = (Element)l.item(i);
			clns = JDF_TUtl.GetTextOfChild(hsc, "Class");
			if (aClassName.equals(clns))
			{
				hs = hsc;
			}
		}
		return hs;
	}

	public TTasksParams GetTasksParams()
	{
		return iTasksParams;
	}

	public JMF_TWebInterface GetJMFWebInterface()
	{
		return iJMFWebInterface;
	}

	public JDF_TProxyProvider GetProxyProvider()
	{
		return iProxyProvider;
	}

	public String GetBSServer()
	{
		return iBSServer;
	}


	/**
	 * Falls back to "JDFP@" plus the server, for example "JDFP@srv1" for server "srv1", or just
	 * "JDFP@" when no server is set.
	 */
	public String GetBSOperator()
	{
		String res = iBSOperator;
		if (res == null)
		{
			res = "JDFP@";
			if (iBSServer != null)
				res = res + iBSServer;
		}
		return res;
	}

	public JDF_TFolderWatcher GetFolderWatcher()
	{
		return iFolderWatcher;
	}

	public ArrayList GetHotFolders()
	{
		return iHotFolderHandler.GetHotFolders();
	}

	public String GetAuditAuthor() { return sAuditAuthor; }

	/**
	 * A configured AgentInfoProvider takes precedence over the built-in agent name;
	 * GetAgentVersion follows the same rule.
	 */
	public String GetAgentName()
	{
		String res;
		if (iAgentInfoProvider != null)
		{
			res = iAgentInfoProvider.getAgentName();
		}
		else
		{
			res = sAgentName;
		}
		return res;
	}

	public String GetAgentVersion()
	{
		String res;
		if (iAgentInfoProvider != null)
		{
			res = iAgentInfoProvider.getAgentVersion();
		}
		else
		{
			res = sAgentVersion;
		}
		return res;
	}

	public URL GetJMFWebAddress()
	{
		URL res = null;
		if (iJMFWebInterface != null)
		{
			res = iJMFWebInterface.GetWebAddress("JDFP", "JMF");
		}
		return res;
	}

	public String getSenderID()
	{
		return iJMFController.getControllerID();
	}

	public boolean IsParseValidating()
	{
		return iDefaultMiscFactory.IsParseValidating();
	}

	public JMF_IController GetJMFController()
	{
		return iJMFController;
	}


	/**
	 * Creates the base temp dir on first call, after TempDir has been configured; an existing
	 * directory is cleaned of empty subdirectories instead. The lock makes only one thread create
	 * or clean it, and the result stays null while no TempDir setting has been read.
	 */
	public File GetTempDir()
	{
		if (iTempDir == null && iTempSpec != null)
		{
			synchronized(this)
			{
				if (iTempDir == null)
				{
					iTempDir = new File(iTempSpec);
					if (!iTempDir.exists())
					{
						iTempDir.mkdirs();
					}
					else
					{
						CleanTempDir(iTempDir, false);
					}
				}
			}
		}
		return iTempDir;
	} // GetTempDir

	/**
	 * Returns a new folder named with aPrefix under the base temp dir, made by
	 * JDF_TUtl.CreaTempDir.
	 */
	public File GetTempDir(String aPrefix)
	{
		return JDF_TUtl.CreaTempDir(GetTempDir(), aPrefix, true);
	}

	/**
	 * With aOnlyHttp set, deletes only entries whose names start with the HTTP post prefix;
	 * otherwise it removes only empty directories, leaving files in place.
	 */
	private static void CleanTempDir(File aTempDir, boolean aOnlyHttp)
	{
		if (aTempDir != null)
		{
			if (aOnlyHttp)
			{
				File[] files = aTempDir.listFiles();
				if (files != null)
				{
					for (int i = 0; i < files.length; ++i)
					{
						if (files[i].getName().startsWith(sHttpTempFolderPrefix))
						{
							JDF_TUtl.DeleteFile(files[i]);
						}
					}
				}
			}
			else
			{
				JDF_TUtl.DeleteEmptyDirs(aTempDir);
			}
		}
	}


	/**
	 * Builds on first use a loader for jars named jdfp.jar or matching jdfp_.*\.jar and logs each
	 * URL it holds; if none is made, the loader of this class is used. If building throws, the
	 * error is logged and the field stays null, so the next call tries again.
	 */
	ClassLoader GetClassLoader()
	{
		if (iClassLoader == null)
		{
			synchronized(this)
			{
				if (iClassLoader == null)
				{
					try
					{
						iClassLoader = EG_TClassLoaderFac.MakeClassLoaderForPattern("jdfp.jar", "jdfp_.*\\.jar", null);
						if (iClassLoader != null && iClassLoader instanceof URLClassLoader)
						{
							URL[] urls = ((URLClassLoader)iClassLoader).getURLs();
							if (urls != null)
							{
								for (int i = 0; i < urls.length; ++i)
								{
									sLogger.info("added to classpath:" + urls[i].toString());
								}
							}
						}
						if (iClassLoader == null)
						{
							iClassLoader = this.getClass().getClassLoader();
						}
					}
					catch (Throwable e)
					{
						sLogger.error(this, e);
					}
				}
			}
		}
		return iClassLoader;
	} // GetClassLoader

	/**
	 * Loads and initializes the class through the shared loader, so classes named in config files
	 * can come from the extra jars.
	 */
	Class LoadClass(String aClassName) throws ClassNotFoundException
	{
		return Class.forName(aClassName, true, GetClassLoader());
	}


	public JDF_TMiscEventBus GetMiscEventBus()
	{
		return iMiscEventBus;
	}

	public synchronized void AddProcessedFileListener(JDF_IProcessedFileListener aListener)
	{
		iMiscEventBus.AddListener(aListener);
	} // AddProcessedFileListener

	public synchronized void RemoveProcessedFileListener(JDF_IProcessedFileListener aListener)
	{
		iMiscEventBus.RemoveListener(aListener);
	} // RemoveProcessedFileListener

	public void SendEvent(Hashtable aEvent)
	{
		iBSEventProvider.SendEvent(aEvent);
	}

	/**
	 * Returns true once Start has finished and false once shutdown has begun. With aDelay 0 it
	 * waits until a state change notifies it; with aDelay > 0 it waits at most once for that many
	 * milliseconds and then returns the current state.
	 */
	public boolean WaitUntilReady(long aDelay)
	{
		synchronized(iReadyToGo)
		{
			if(iReadyToGo.intValue() > sReadyStateShuttingDown)
			{
				while(iReadyToGo.intValue() > sReadyStateShuttingDown && iReadyToGo.intValue() <= sReadyStateBooting)
				{
					try
					{
						iReadyToGo.wait(aDelay);
						if ( aDelay > 0)
						{
							break;
						}
					}
					catch (Throwable e)
					{
					}
				}
			}
		}
		return (iReadyToGo.intValue() >= sReadyStateReady);
	}

	/**
	 * Blocks until the hot-folder workers, the message listeners and the event bus have finished,
	 * then until Stop has run to its end.
	 */
	public void WaitUntilDone()
	{
		iHotFolderHandler.WaitUntilWorkersFinished();
		iMessageListenerFactory.WaitUntilDone();
		iMiscEventBus.WaitUntilDone();
		WaitUntilSelfFinished();
	}

	private void WaitUntilSelfFinished()
	{
		synchronized(iReadyToStop)
		{
			while(iReadyToStop.intValue() <= 0)
			{
				try
				{
					// wait releases the monitor, so Stop can still enter its synchronized block on
					// the same object while a thread waits here.
					iReadyToStop.wait();
				}
				catch (Throwable e)
				{
				}
			}
		}
	}


	private void SetReadyToGo(int aReadyState)
	{
		synchronized(iReadyToGo)
		{
			iReadyToGo.setValue(aReadyState);
			iReadyToGo.notifyAll();
		}
	}

	private void SetReadyToStop()
	{
		synchronized(iReadyToStop)
		{
			iReadyToStop.setValue(1);
			iReadyToStop.notifyAll();
		}
	}

	private boolean IsReadyToStop()
	{
		return (iReadyToStop.intValue() > 0);
	}


	/**
	 * Starts the components in dependency order: the agent info provider is initialized with the
	 * proxy provider (null when no server is set) and the static JDF audit agent is set before any
	 * component runs. Triggers are prepared first and started last, and hot folders are
	 * re-examined only after the web interface and message listeners are up. Finally the ready
	 * state wakes threads in WaitUntilReady.
	 */
	public void Start()
	{
		sLogger.info("Starting ...");
		iDocBuilder = null;
		
		if (iAgentInfoProvider != null)
		{
			iAgentInfoProvider.initialize(iProxyProvider);
		}
		JDFAudit.setStaticAgentName(GetAgentName());
		JDFAudit.setStaticAgentVersion(GetAgentVersion());

		iTriggerHandler.PreStart();
		iMiscSettingsHandler.Start();

		iMiscEventBus.Start();
		iJMFController.Start();

		sLogger.info(iTelnetHandler.GetState());

		iHotFolderHandler.Start();
		StartJMFWebInterface();
		iMessageListenerFactory.Start();
		iHotFolderHandler.ReExamineHFs();
		iTriggerHandler.Start();

		SetReadyToGo(sReadyStateReady);
		sLogger.info("ReadyToGo ...");
	} // Start

	/**
	 * A port of 0 or less, such as when no httpServer port was configured, leaves the HTTP
	 * interface off.
	 */
	private void StartJMFWebInterface()
	{
		if (iJMFWebInterface.GetPort() > 0)
		{
			iJMFWebInterface.Start();
		}
	} // StartJMFWebInterface


	/**
	 * Checks the stop flag once without the lock and again inside it, so concurrent calls perform
	 * the shutdown only once. The shutting-down state is set first to release WaitUntilReady
	 * callers; the controller is asked to stop with 0 before the inputs are closed and waited on
	 * for up to 20000 ms after the listeners and bus stop. After persistency is unlinked, the temp
	 * dir is cleaned and a one-second pause passes, SetReadyToStop releases WaitUntilDone.
	 */
	public void Stop()
	{
		sLogger.info("Stop request received.");
		if ( !IsReadyToStop())
		{
			sLogger.info("Stop request : obtaining permission to proceed.");
			synchronized (iReadyToStop)
			{
				if ( !IsReadyToStop())
				{
					sLogger.info("Stop request : being handled ...");
					SetReadyToGo(sReadyStateShuttingDown);
					iJMFController.WaitUntilStopped(0L);
					iJMFWebInterface.Stop();
					iBSEventProvider.Stop();
					if (iTelnetHandler != null) iTelnetHandler.Stop();
					iHotFolderHandler.Stop();
					iMessageListenerFactory.Stop();
					iMiscEventBus.Stop();
					iJMFController.WaitUntilStopped(20 * 1000L);
					iJMFController.GetSubscrHandler().Stop();
					iTriggerHandler.Stop();
					iMiscSettingsHandler.Stop();
					iPersistency.UnLinkDB();
					CleanTempDir(iTempDir, false);
					try
					{
						Thread.sleep(1000L);
					}
					catch (Throwable e)
					{
					}
					SetReadyToStop();
					sLogger.info("Stop request : handled.");
				}
				else
				{
					sLogger.info("Stop request (with perm) seems already processed.");
				}
			}
		}
		else
		{
			sLogger.info("Stop request already processed.");
		}
	}

/**
 * Maps the level to a log4j level: 4 or more gives ALL, 3 DEBUG, 2 INFO, 1 WARN, and 0 or any
 * negative value ERROR; both the root logger and the package logger are set.
 */
public void SetDbgLvl(int aN)
{
	Level prio = Level.ERROR;
	
	if (aN >= 4)
	{
		prio = Level.ALL;
	}
	else if (aN >= 3)
	{
		prio = Level.DEBUG;
	}
	else if (aN >= 2)
	{
		prio = Level.INFO;
	}
	else if (aN >= 1)
	{
		prio = Level.WARN;
	}
	Logger.getRootLogger().setLevel(prio);
	Logger.getLogger("com.dorviza.jdf").setLevel(prio);
} // SetDbgLvl


	/**
	 *Submits files to the given hotfolder
	 *
	 *@param  aFiles    The files to take over
	 *@param  aHF       The target hotfolder
	 */
	public void Submit(File[] aFiles, HF_TFolder aHF)
	{
		// Hands the files to the hot-folder handler for the given folder.
		iHotFolderHandler.Submit(aFiles, aHF);
	}
	public void SubmitForAudit(File aFile) throws Exception
	{
		iHotFolderHandler.SubmitForAudit(aFile);
	}

	/**
	 *Used to submit posted files
	 *
	 *@param  aJDFFiles    The files to take over
	 *@param  aMiscFactory The misc factory name, the default one when null
	 *@deprecated
	 */
	@Deprecated
	public void SubmitPosted(JDF_TRFil[] aJDFFiles,String aMiscFactory)
	{
		// A null factory name selects the default misc factory before the files go to the
		// hot-folder handler.
		if(aMiscFactory == null)
		{
			aMiscFactory = sDefaultMiscFac;
		}
		iHotFolderHandler.SubmitPosted(aJDFFiles, aMiscFactory, false);
	}

	/**
	 *Used to generate abort calls
	 *
	 *@param  aJDFFile     The file to abort
	 *@param  aMiscFactory The misc factory name, the default one when null
	 *@deprecated
	 */
	@Deprecated
	public void DoAbortJDFFile(File aJDFFile,String aMiscFactory)
	{
		// Moves the file into a new "tocancel" temp folder and asks the hot-folder handler to
		// abort it under its original name. MoveFile returning null means success; any other value
		// is logged as the error and no abort is sent.
		if(aMiscFactory == null)
		{
			aMiscFactory = sDefaultMiscFac;
		}
		File tmpDir = GetTempDir("tocancel");
		File targetFile = new File(tmpDir, aJDFFile.getName());
		String moveErr = JDF_TUtl.MoveFile(aJDFFile, targetFile);
		if (moveErr == null)
		{
			JDF_TRFil jdfFiles[] = new JDF_TRFil[1];
			jdfFiles[0] = new JDF_TRFil(aJDFFile.getName(), targetFile);
			iHotFolderHandler.DoAbort(jdfFiles,aMiscFactory);
		}
		else
		{
			sLogger.error("DoAbort failed:" + moveErr);
		}
	}

	/**
	 * Opens the file in read-write mode, which creates it when it does not exist, and attaches
	 * that handle to the new context.
	 */
	public JDF_TFileContext CreateJDFFileContext(File aFile) throws Exception
	{
		JDF_TFileContext fc = new JDF_TFileContext(aFile, null);
		fc.setRAF(new RandomAccessFile(aFile, "rw"));
		return fc;
	}

	/**
	 * Runs one JDF node through a new processor with license checking off and returns the jobs
	 * computed from the node afterwards. The "JDFFile" entry is removed from the caller's table
	 * and gives the file name; without it the name is "temp_" plus the current milliseconds. The
	 * rest of the table overrides the job creation parameters for this run only.
	 */
	public JDF_IHandler.TBSJ[] Process(JDFNode aNode, Hashtable aParms)
	{
		JDF_TFileContext fc = null;
		String fileName = null;
		if (aParms != null)
		{
			fc = (JDF_TFileContext)aParms.remove("JDFFile");
		}
		if (fc != null)
		{
			fileName = fc.getIncomingFile().getName();
		}
		if (fileName == null)
		{
			fileName = "temp_" + System.currentTimeMillis();
		}

		JDFProcessor processor = MakeJDFProcessor(new TJobCreationParams(iJobCreationParams, aParms), null, fileName);
		processor.SetLicenseChecking(false);
		processor.ExecuteNode(aNode, fc, false);
		JDF_IHandler.TBSJ[] bsjs = JDF_IHandler.DoCalcJobsMade(iProxyProvider, aNode, true);
		return bsjs;
	}

	/**
	 * A null parameter object becomes a copy of the current one, and null pages parameters use the
	 * shared instance.
	 */
	private JDFProcessor MakeJDFProcessor(TJobCreationParams aJobCreationParams, TPagesParams aPagesParams, String aFinalFileName)
	{
		if (aJobCreationParams == null)
			aJobCreationParams = new TJobCreationParams(iJobCreationParams, null);
		if (aPagesParams == null)
			aPagesParams = iPagesParams;
		return iDefaultMiscFactory.MakeJDFProcessor(aJobCreationParams, aPagesParams, aFinalFileName);
	}
	
	void ListDebugInfo(PrintWriter aOutStream)
	{
		iMiscEventBus.ListDebugInfo(aOutStream);
	}
	
	void ListDebugInfo2(PrintWriter pw)
	{
		iReturnJDFHandler.ListDebugInfo(pw);
	}
	
	public HF_TFolder FindHotFolder(File aInDIr, boolean aIsTrustWorthy)
	{
		return iHotFolderHandler.FindHotFolder(aInDIr, aIsTrustWorthy);
	} // FindHotFolder
	

	/**
	 * Reuses the cached builder; callers that set iDocBuilder to null afterwards force a new one
	 * on the next parse.
	 */
	private Document File2XMLDocument(File aFileName) throws Exception
	{
		if (iDocBuilder == null)
		{
			iDocBuilder = JDF_TUtl.GetXMLDocBuilder();
		}
		return JDF_TUtl.File2XMLDocument(iDocBuilder, aFileName);
	}

	/**
	 * Overwrites the target file with the serialized document, using an output format derived from
	 * that document.
	 */
	private void Doc2XMLFile(Document aDocument, File aFileName) throws Exception
	{
		FileOutputStream out = new FileOutputStream(aFileName);
		OutputFormat fmt = new OutputFormat(aDocument);
		XMLSerializer serializer = new XMLSerializer(out, fmt);
		serializer.serialize(aDocument);
		out.flush();
		out.close();
	} // Doc2XMLFile

	public File GetUsrConfigFile()
	{
		return iUsrConfigFile;
	}

	private void SetUsrConfigFile(File aUsrConfigFile)
	{
		this.iUsrConfigFile = aUsrConfigFile;
	}

	public ArrayList GetConfigFiles()
	{
		return iConfigFiles2;
	}

	/**
	 * Returns true only when the file has a top-level BackStage or Settings element; every
	 * top-level element is still dispatched. The file is added to the parsed list even when the
	 * result is false, but not when parsing throws, which is logged and also gives false.
	 * iCurrentlyParsing is cleared in all cases.
	 */
	public boolean ParseConfigFile(File aFileName)
	{
		boolean res = false;
		try
		{
			sLogger.info("Parsing " + aFileName);
			iCurrentlyParsing = aFileName;
			Document doc = File2XMLDocument(aFileName);
			Node cs = doc.getDocumentElement().getFirstChild();
			boolean isConfig;
			while (cs != null)
			{
				isConfig = false;
				if (cs.getNodeType() == Node.ELEMENT_NODE)
				{
					isConfig = ExtractElementInfo((Element)cs);
				}
				cs = cs.getNextSibling();
				if (isConfig)
				{
					res = true;
				}
			}
			iConfigFiles2.add(aFileName);
		}
		catch (Throwable e)
		{
			sLogger.error("Failed parsing " + aFileName, e);
		}
		finally
		{
			iCurrentlyParsing = null;
		}
		return res;
	} // ParseConfigFile

	/**
	 * Dispatches one top-level config element by tag name to the component that owns it; unknown
	 * tags are only logged. Only BackStage and Settings make it return true.
	 */
	private boolean ExtractElementInfo(Element aElement)
	{
		boolean isConfig = false;

		String tagName = aElement.getNodeName();
		if (tagName.equals("HotFolders"))
		{
			iHotFolderHandler.ParseInfo(aElement);
		}
		else if (tagName.equals("HotFolderBackEnds"))
		{
			iHotFolderHandler.ParseInfo(aElement);
		}
		else if (tagName.equals("JDFProcessor"))
		{
			// A JDFProcessor element without a name attribute throws here, which ParseConfigFile
			// catches, so the rest of that file is skipped.
			String name = aElement.getAttributeNode("name").getValue();
			JDF_TMiscFactory mf = GetMiscFactory(name);
			if (mf == null)
			{
				mf = CreateMiscFactory(name);
			}
			mf.ParseTopInfo(aElement);
		}
		else if (tagName.equals("HandlerSettings"))
		{
			Attr nv = aElement.getAttributeNode("name");
			// Without a name attribute the default factory is used; a named factory that no
			// earlier JDFProcessor element created is skipped, so order in the file matters.
			String mfname = nv != null?nv.getValue():sDefaultMiscFac;
			if (iCurrentlyParsing != null)
			{
				Object fileDef[] = new Object[2];
				fileDef[0] = iCurrentlyParsing;
				fileDef[1] = Elem2Path(aElement);
				iConfigFiles.put("HandlerSettings/", fileDef);
			}
			JDF_TMiscFactory mf = GetMiscFactory(mfname);
			if (mf != null)
			{
				mf.ParseInfo(aElement);
			}
		}
		else if (tagName.equals("Auditors"))
		{
			iAuditHandler.ParseInfo(aElement);
		}
		else if (tagName.equals("Persistency"))
		{
			iPersistency.ExtractElementInfo(aElement);
			ParseDBBSResource(aElement);
		}
		else if (tagName.equals("SupportedJMFMessages"))
		{
			iJMFController.ParseInfo(aElement);
		}
		else if (tagName.equals("ReturnQueueEntryListeners"))
		{
			iJMFController.ParseInfo(aElement);
		}
		else if (tagName.equals("Devices"))
		{
			iJMFController.ParseInfo(aElement);
		}
		else if (tagName.equals("SignalListeners"))
		{
			iJMFController.ParseInfo(aElement);
		}
		else if (tagName.equals("Subscriptions"))
		{
			iJMFController.GetSubscrHandler().ParseInfo(aElement);
		}
		else if (tagName.equals("QueueBackEnds"))
		{
			// getElementsByTagName also finds nested QueueBackEnd elements; each one becomes a
			// back-end factory for the queue controller.
			NodeList cs = aElement.getElementsByTagName("QueueBackEnd");
			for (int i = 0; i < cs.getLength(); i++)
			{
				iJMFController.GetQueueController().AddBackEndFactory((Element)cs.item(i));
			}
		}
		else if (tagName.equals("Queues"))
		{
			NodeList cs = aElement.getElementsByTagName("Queue");
			for (int i = 0; i < cs.getLength(); i++)
			{
				AddJMFQueue((Element)cs.item(i));
			}
		}
		else if (tagName.equals("DeviceManagers"))
		{
			NodeList cs = aElement.getElementsByTagName("DeviceManager");
			for (int i = 0; i < cs.getLength(); i++)
			{
				addDeviceManager((Element)cs.item(i));
			}
		}
		else if (tagName.equals("AgentInfoProvider"))
		{
			String cln = JDF_TUtl.GetTextOfChild(aElement, "Class");
			try
			{
				// The class must have a public no-argument constructor and implement
				// JDF_IAgentInfoProvider; any failure is logged and the previous provider is kept.
				iAgentInfoProvider = (JDF_IAgentInfoProvider)LoadClass(cln).newInstance();
			}
			catch (Throwable e)
			{
				sLogger.error(this, e);
			}
		}
		else if (tagName.equals("MessageListeners"))
		{
			if (iCurrentlyParsing != null)
			{
				Object fileDef[] = new Object[2];
				fileDef[0] = iCurrentlyParsing;
				fileDef[1] = Elem2Path(aElement);
				iConfigFiles.put("MessageListeners/", fileDef);
			}
			iMessageListenerFactory.ParseInfo(aElement);
		}
		else if (tagName.equals("HttpServer"))
		{
			iJMFWebInterface.ExtractElementInfo(aElement);
		}
		else if (tagName.equals("BackStage"))
		{
			isConfig = true;
			Node cs = aElement.getFirstChild();
			while (cs != null)
			{
				if (cs.getNodeType() == Node.ELEMENT_NODE)
				{
					ExtractBSElementInfo((Element)cs);
				}
				cs = cs.getNextSibling();
			}
		}
		else if (tagName.equals("Settings"))
		{
			isConfig = true;
			Node cs = aElement.getFirstChild();
			while (cs != null)
			{
				if (cs.getNodeType() == Node.ELEMENT_NODE)
				{
					ExtractFWElementInfo((Element)cs);
				}
				cs = cs.getNextSibling();
			}
		}
		else if (tagName.equals("JPXPaths"))
		{
			SetBSJPXPaths(aElement);
		}
		else
		{
			sLogger.warn("not supported(1):" + tagName);
		}
		return isConfig;
	} // ExtractElementInfo

	private void ExtractBSElementInfo(Element aElement)
	{
		String tagName = aElement.getTagName();

		if (tagName.equals("Server"))
		{
			SetBSServer_(JDF_TUtl.GetElText(aElement));
		}
		else if (tagName.equals("Operator"))
		{
			SetBSOperator_(JDF_TUtl.GetElText(aElement));
		}
		else if (tagName.equals("JobCreation"))
		{
			// les children sont aussi dans iJobCreationParams
			int depth = JDF_TUtl.GetTextOfChildAsInt(aElement, "Depth");
			String name = JDF_TUtl.GetTextOfChild(aElement, "JobName");
			String dir = JDF_TUtl.GetTextOfChild(aElement, "Dir");
			Element jbtmpl = JDF_TUtl.GetChildEl(aElement, "JobTemplate");
			String cat2XP = JDF_TUtl.GetTextOfChild(aElement, "Cat2XP");
			String cat3XP = JDF_TUtl.GetTextOfChild(aElement, "Cat3XP");
			String cat4XP = JDF_TUtl.GetTextOfChild(aElement, "Cat4XP");
			String cat5XP = JDF_TUtl.GetTextOfChild(aElement, "Cat5XP");
			String cat6XP = JDF_TUtl.GetTextOfChild(aElement, "Cat6XP");
			String cat7XP = JDF_TUtl.GetTextOfChild(aElement, "Cat7XP");
			Element xp = JDF_TUtl.GetChildEl(aElement, "JPXPaths");
			
			SetBSJobCreationParams(depth, name, dir, cat2XP, cat3XP, cat4XP, cat5XP, cat6XP, cat7XP);
			if (jbtmpl != null)
			{
				SetBSJobCreationTemplate(jbtmpl);
			}
			if (xp != null)
			{
				SetBSJPXPaths(xp);
			}
			if (iCurrentlyParsing != null)
			{
				Object fileDef[] = new Object[2];
				fileDef[0] = iCurrentlyParsing;
				fileDef[1] = Elem2Path(aElement);
				iConfigFiles.put("JC", fileDef);
			}
		}
		else if (tagName.equals("Pages"))
		{
			SetBSPagesParams(JDF_TUtl.GetTextOfChild(aElement, "Dir"),
			                 JDF_TUtl.GetTextOfChildAsInt(aElement, "DeleteFileAfterUpload"));
		}
		else if (tagName.equals("Tasks"))
		{
			SetBSTasksParams(JDF_TUtl.GetTextOfChild(aElement, "Dir"),
			                 JDF_TUtl.GetTextOfChildAsInt(aElement, "DeleteFileAfterUpload"));
		}
		else
		{
			sLogger.warn("not supported(2):" + tagName);
		}
	} // ExtractBSElementInfo

	/**
	 * Applies one child of a Settings element; unknown tags are only logged.
	 */
	private void ExtractFWElementInfo(Element aElement)
	{
		int p;
		String tagValue;
		String tagName = aElement.getNodeName();

		if (tagName.equals("Trace"))
		{
			sLogger.warn("Trace no longer supported:edit " + System.getProperty("log4j.configuration", "log4j.properties"));
		}
		else if (tagName.equals("Telnet"))
		{
			p = JDF_TUtl.GetElTextAsInt(aElement);
			iTelnetHandler.SetPort(p);
		}
		else if (tagName.equals("Threads"))
		{
			p = JDF_TUtl.GetElTextAsInt(aElement);
			iHotFolderHandler.SetNbrWorkers(p);
		}
		else if (tagName.equals("ParseValidating"))
		{
			p = JDF_TUtl.GetElTextAsInt(aElement);
			// Any value above 0 turns validation on for both the default misc factory and the JMF
			// controller.
			boolean ParseValidating = (p > 0);
			iDefaultMiscFactory.SetParseValidating(ParseValidating);
			iJMFController.SetParseValidating(ParseValidating);
		}
		else if (tagName.equals("TempDir"))
		{
			// The text is resolved through the template first, so it can use the names defined
			// there, such as the data root.
			tagValue = iIntTmpl.Resolve(JDF_TUtl.GetElText(aElement));
			SetTempDirSpec(tagValue);
		}
		else if (tagName.equals("httpServer"))
		{
			// The port is always applied; the IP is applied only when an Ip element is present,
			// and an empty one sets "".
			int port = JDF_TUtl.GetTextOfChildAsInt(aElement, "Port");
			String ip = null;
			Element ipEl = JDF_TUtl.GetChildEl(aElement, "Ip");
			if (ipEl != null)
			{
				ip = JDF_TUtl.GetElText(ipEl);
				if (ip == null)
				{
					ip = "";
				}
			}
			iJMFWebInterface.SetPort(port);
			if (ip != null)
			{
				iJMFWebInterface.SetIp(ip);
			}
		}
		else if (tagName.equals("httpProxy"))
		{
			ExtractProxyInfo(aElement, "http.");
		}
		else if (tagName.equals("ftpProxy"))
		{
			ExtractProxyInfo(aElement, "ftp.");
		}
		else if (tagName.equals("Persistency"))
		{
			iPersistency.ExtractElementInfo(aElement);
			ParseDBBSResource(aElement);
		}
		else if (tagName.equals("Queues"))
		{
			// Queues can also sit inside Settings; they are passed back to the top-level
			// dispatcher, which handles that tag.
			this.ExtractElementInfo(aElement);
		}
		else if (tagName.equals("ReturnJMF"))
		{
			iReturnJDFHandler.ExtractReturnJMFInfo(aElement);
		}
		else if (tagName.equals("Subscriptions"))
		{
			iJMFController.GetSubscrHandler().ParseInfo2(aElement);
		}
		else
		{
			sLogger.warn("not supported:" + tagName);
		}
	} // ExtractFWElementInfo

	/**
	 * Every BSResource child is applied in turn, so the last one wins.
	 */
	private void ParseDBBSResource(Element aElement)
	{
		Node cs = aElement.getFirstChild();
		while (cs != null)
		{
			if (cs.getNodeType() == Node.ELEMENT_NODE && cs.getNodeName().equals("BSResource"))
			{
				SetDBBSResource(JDF_TUtl.GetElText((Element)cs));
			}
			cs = cs.getNextSibling();
		}
	} // ParseDBBSResource

	/**
	 * Turns each non-empty child into a system property named prefix plus child tag, for example a
	 * proxyHost child of httpProxy with text "h" sets "http.proxyHost" to "h".
	 */
	private void ExtractProxyInfo(Element aElement, String aPrefix)
	{
		Element el;
		String tagVal;
		Node cs = aElement.getFirstChild();
		while (cs != null)
		{
			if (cs.getNodeType() == Node.ELEMENT_NODE)
			{
				el = (Element)cs;
				tagVal = JDF_TUtl.GetElText(el);
				if (tagVal != null && tagVal.length() > 0)
				{
					System.getProperties().put(aPrefix + el.getNodeName(), tagVal);
				}
			}
			cs = cs.getNextSibling();
		}
	} // ExtractProxyInfo

	private void SetBSJobCreationTemplate(String aTempl, boolean[] aCopy)
	{
		sLogger.info(" Setting BSJobCreation templ to " + aTempl);
		iJobCreationParams.iTempl = aTempl;
		iJobCreationParams.iCopy = aCopy;
	}

	/**
	 * Flattens JPXPath elements into name, XPath pairs, for example two entries give {n1, x1, n2,
	 * x2}. When none are found the array becomes null, clearing any earlier value.
	 */
	private void SetBSJPXPaths(Element aElement)
	{
		String res [] = null;
		NodeList xpels = aElement.getElementsByTagName("JPXPath");
		if (xpels != null)
		{
			if (xpels.getLength() > 0)
			{
				res = new String[2 * xpels.getLength()];
				int j = 0;
				for (int i = 0; i < xpels.getLength(); ++i)
				{
					Element xpel = (Element)xpels.item(i);
					res[j++] = xpel.getAttribute("Name");
					res[j++] = xpel.getAttribute("XPath");
					sLogger.info(" added JP Definition:" + res[j - 2] + " XPath:" + res[j - 1]);
				}
			}
		}
		iJobCreationParams.iJPXPaths = res;
	} // SetBSJPXPaths

	/**
	 * Starts with all nine flags false and sets each mapped index when its child value is 1 or
	 * more; indexes 2 and 8 are never set from here.
	 */
	private void SetBSJobCreationTemplate(Element aElement)
	{

		String tmpl = JDF_TUtl.GetTextOfChild(aElement, "Name");
		boolean[] copy = new boolean[9];
		for (int i = 0; i < copy.length; ++i) copy[i] = false;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "Folders") >= 1) copy[0] = true;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "Files") >= 1) copy[3] = true;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "Tickets") >= 1) copy[1] = true;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "HotFolders") >= 1) copy[4] = true;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "JobParameters") >= 1) copy[5] = true;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "MileStones") >= 1) copy[6] = true;
		if (JDF_TUtl.GetTextOfChildAsInt(aElement, "Inks") >= 1) copy[7] = true;

		SetBSJobCreationTemplate(tmpl, copy);
	} // SetBSJobCreationTemplate

	/**
	 * Depth is always applied; each string is applied only when present, so missing elements keep
	 * earlier or default values.
	 */
	private void SetBSJobCreationParams(int aDepth, String aName,
	                                    String aDir, String aCat2XP, String aCat3XP,
	                                    String aCat4XP, String aCat5XP, String aCat6XP,
	                                    String aCat7XP)
	{
		iJobCreationParams.SetDepth(aDepth);
		if (aName != null)
			iJobCreationParams.SetName(aName);
		if (aDir != null)
			iJobCreationParams.SetDir(aDir);
		if (aCat2XP != null)
			iJobCreationParams.SetCat2XP(aCat2XP);
		if (aCat3XP != null)
			iJobCreationParams.SetCat3XP(aCat3XP);
		if (aCat4XP != null)
			iJobCreationParams.SetCat4XP(aCat4XP);
		if (aCat5XP != null)
			iJobCreationParams.SetCat5XP(aCat5XP);
		if (aCat6XP != null)
			iJobCreationParams.SetCat6XP(aCat6XP);
		if (aCat7XP != null)
			iJobCreationParams.SetCat7XP(aCat7XP);
	} // SetBSJobCreationParams

	/**
	 * A negative value leaves the delete flag unchanged; 0 clears it and any positive value sets
	 * it.
	 */
	private void SetBSPagesParams(String aDir, int aDEL)
	{
		if (aDir != null) iPagesParams.SetDir(aDir);
		if (aDEL >= 0) iPagesParams.iDelFil = (aDEL > 0);
	} // SetBSPagesParams

	private void SetBSTasksParams(String aDir, int aDEL)
	{
		if (aDir != null) iTasksParams.SetDir(aDir);
		if (aDEL >= 0) iTasksParams.iDelFil = (aDEL > 0);
	} // SetBSTasksParams

	/**
	 * The public path marks the instance as not standalone before applying the server.
	 */
	public void SetBSServer(String aBSServer)
	{
		iStandAlone = false;
		SetBSServer_(aBSServer);
	} // SetBSServer

	/**
	 * Besides storing the server, it sets a default operator when none exists. Only the first
	 * non-null server creates the proxy provider; later changes do not replace it. The provider is
	 * checked for a license, and the outcome picks the string passed to a static method loaded by
	 * reflection; any failure there only logs a warning. The provider is then handed to the
	 * listener factory, the controller and every misc factory present at that moment.
	 */
	private void SetBSServer_(String aBSServer)
	{
		this.iBSServer = aBSServer;
		sLogger.info("Setting BSServer to " + iBSServer);
		iBSEventProvider.SetBSServer(iBSServer);
		if (iBSOperator == null && iBSServer != null) iBSOperator = "JDFP@" + iBSServer;
		if (iProxyProvider == null && iBSServer != null) // si le bsserver change on n'efface pas ..
		{
			iProxyProvider = new JDF_TProxyProvider(iBSServer);
			boolean hasJDFPLic = iProxyProvider.CheckLicense("flfastif", true);
			try
			{
				Class BSTSClass = LoadClass("com.dorviza.jdf.mod.JDFPBackStageTask");
				Method bstm = BSTSClass.getMethod("GetBSTaskStatus", new Class[] {JDF_IHandler.class, String.class});
				Object doit[] = new Object [2];
				doit[1] = (hasJDFPLic)? "-17": "-18";
				bstm.invoke(null, doit);
			}
			catch(Throwable e)
			{
			sLogger.warn("lal2");
			}
			iMessageListenerFactory.SetProxyProvider(iProxyProvider);
			iJMFController.setProxyProvider(iProxyProvider);
			for (Iterator i = iMiscFactories.entrySet().iterator(); i.hasNext(); )
			{
				((JDF_TMiscFactory)((Map.Entry)i.next()).getValue()).SetProxyProvider(iProxyProvider);
			}
		}
	} // SetBSServer_

	private void SetBSOperator_(String aBSOperator)
	{
		this.iBSOperator = aBSOperator;
	}


	public HF_TFolder AddHotFolder(File aInDir, File aTempDir, File aStoreDir, int aMinFileSizeInK)
	{
		return iHotFolderHandler.AddHotFolder(aInDir, aTempDir, aStoreDir, aMinFileSizeInK);
	} // AddHotFolder

	/**
	 * Inline configuration takes precedence over Config-xml, which is looked up through
	 * GetFileAsOption. Template names in the configuration text are resolved before the queue is
	 * added. A missing JMF element or the value "1" leaves the queue managed; any other value
	 * marks it unmanaged. Errors are logged and the queue is skipped.
	 */
	private void AddJMFQueue(Element aElement)
	{
		String name = JDF_TUtl.GetTextOfChild(aElement, "Name");
		String className = JDF_TUtl.GetTextOfChild(aElement, "BackEnd");
		String configXmlFileName = JDF_TUtl.GetTextOfChild(aElement, "Config-xml");
		Element configel = JDF_TUtl.GetChildEl(aElement, "Config-inline");
		String jmfoption = JDF_TUtl.GetTextOfChild(aElement, "JMF");
		boolean managed = (jmfoption == null) ? true:jmfoption.equals("1");
		Document doc = null;
		Element rootEl = null;
		try
		{
			if(configel != null)
			{
				rootEl = configel;
			}
			else
			{
				File fileName = GetFileAsOption(configXmlFileName);
				if (fileName != null)
				{
					doc = File2XMLDocument(fileName);
				}
				if (doc != null)
				{
					rootEl = doc.getDocumentElement();
				}
			}
			if(rootEl != null)
			{
				JDF_TUtl.PreResolveTextValues(rootEl, iIntTmpl);
			}
			iJMFController.GetQueueController().AddQueue(name, className, rootEl);
			if(!managed)
			{
				iJMFController.GetQueueController().SetQueueProperty(name, "JMF", managed);
			}
		}
		catch (Throwable e)
		{
			sLogger.error(this, e);
		}
	} // AddJMFQueue

	private void addDeviceManager(Element aElement)
	{
		String name = JDF_TUtl.GetTextOfChild(aElement, "Name");
		String queueName = JDF_TUtl.GetTextOfChild(aElement, "Queue");
		String className = JDF_TUtl.GetTextOfChild(aElement, "Class");
		try
		{
			iJMFController.getDeviceManagerFactory().addDeviceManager(name, className, queueName);
		}
		catch (Throwable e)
		{
			sLogger.error(this, e);
		}
	}

	/**
	 * Looks the name up as given, then beside the user config file, then beside the file being
	 * parsed; returns null when the name is empty or none of these exists.
	 */
	private File GetFileAsOption(String aFileName)
	{
		File f = null;
		if (aFileName != null && aFileName.length() > 0)
		{
			f = new File(aFileName);

			if (!f.exists())
			{
				f = null;
				File fnmain = GetUsrConfigFile();
				if (fnmain != null)
				{
					f = new File(fnmain.getParentFile(), aFileName);
					if (!f.exists())
					{
						f = null;
					}
				}
				if (f == null && iCurrentlyParsing != null)
				{
					f = new File(iCurrentlyParsing.getParentFile(), aFileName);
					if (!f.exists())
					{
						f = null;
					}
				}
			}

		}
		return f;
	} // GetFileAsOption


	/**
	 * Without a proxy provider, which exists only after a server is set, every feature reports
	 * false.
	 */
	public boolean CheckLicense(String aFeature)
	{
		boolean res = false;
		if (iProxyProvider != null)
		{
			res = iProxyProvider.CheckLicense(aFeature);
		}
		return res;
	}


	public final static class TJobParam
	{
		private String iName;
		private String iTask;
		private String iTypes;
		private String[] iResources;

		TJobParam(String aTypes, String[] aResources, String aName, String aTask)
		{
			iName = aName;
			iTask = aTask;
			iTypes = aTypes;
			iResources = aResources;
		}

		public String getName() {
			return iName;}
		public String getTask() {
			return iTask;}
		public String getTypes() {
			return iTypes;}
		public String[] getResources() {
			return iResources;}
	}

	/**
	 * Job creation settings, kept as one object that SetJobCreationParams replaces whole; fields
	 * are set while parsing configuration or through a dictionary. Directory values are stored
	 * through NormalizeDir.
	 */
	public final static class TJobCreationParams
	{
		private int iDepth = 1;
		private String iName = "<A_JID/>_<A_JPID/>";
		private String iDir = "\\\\<T_BSServer/>\\JobContainer\\<T_JobName/>";
		private String iTempl;
		/**
		 * Default copy flags have six entries, fewer than the nine built from a template, so
		 * readers check the length before indexes 6 and 7.
		 */
		private boolean[] iCopy = {true, false, true, true, true, false};
		private String iCat2XP = "";
		private String iCat3XP = "";
		private String iCat4XP = "";
		private String iCat5XP = "";
		private String iCat6XP = "";
		private String iCat7XP = "";
		private String[] iJPXPaths = null;
		private String iJIDHint = null;

		public int getDepth()
		{return iDepth;}
		public String getName()
		{return iName;}
		public String getDir()
		{return iDir;}
		public String getTempl()
		{return iTempl;}

		public String getCat2XP()
		{
			return iCat2XP;
		}
		public String getCat3XP()
		{
			return iCat3XP;
		}
		public String getCat4XP()
		{
			return iCat4XP;
		}
		public String getCat5XP()
		{
			return iCat5XP;
		}
		public String getCat6XP()
		{
			return iCat6XP;
		}
		public String getCat7XP()
		{
			return iCat7XP;
		}

		public String getJIDHint()
		{
			return iJIDHint;
		}

		public boolean[] getCopy()
		{return iCopy;}

		public String[] getJPXPaths()
		{return iJPXPaths;}

		private TJobCreationParams() {}

		/**
		 * Copies every field from the previous object, sharing its copy-flag and XPath arrays
		 * rather than duplicating them, then applies the dictionary on top.
		 */
		private TJobCreationParams(TJobCreationParams aPrec, Hashtable aDict)
		{
			if (aPrec != null)
			{
				iDepth = aPrec.iDepth;
				iName = aPrec.iName;
				iTempl = aPrec.iTempl;
				iCopy = aPrec.iCopy;
				iCat2XP = aPrec.iCat2XP;
				iCat3XP = aPrec.iCat3XP;
				iCat4XP = aPrec.iCat4XP;
				iCat5XP = aPrec.iCat5XP;
				iCat6XP = aPrec.iCat6XP;
				iCat7XP = aPrec.iCat7XP;

				iJPXPaths = aPrec.iJPXPaths;
				iJIDHint = aPrec.iJIDHint;
				SetDir(aPrec.iDir);
			}
			FromDict(aDict);
		} // TJobCreationParams

		private void SetDepth(int aDepth) { iDepth = aDepth; }
		private void SetName(String aName) { iName = aName; }
		private void SetCat2XP(String aCat2XP) { iCat2XP = aCat2XP; }
		private void SetCat3XP(String aCat3XP) { iCat3XP = aCat3XP; }
		private void SetCat4XP(String aCat4XP) { iCat4XP = aCat4XP; }
		private void SetCat5XP(String aCat5XP) { iCat5XP = aCat5XP; }
		private void SetCat6XP(String aCat6XP) { iCat6XP = aCat6XP; }
		private void SetCat7XP(String aCat7XP) { iCat7XP = aCat7XP; }
		private void SetDir(String aDir)
		{
			iDir = NormalizeDir(aDir);
		}

		/**
		 * A non-null dictionary first clears the template and the JID hint, so they survive only
		 * if the dictionary supplies them again. Blank Name or Dir values are ignored; other known
		 * keys overwrite as given and unknown keys are skipped. Values must have the expected
		 * types, such as a Vector of Boolean for Copy and an Integer for Depth, or the casts
		 * throw.
		 */
		private void FromDict(Hashtable aDict)
		{
			if (aDict != null)
			{
				String key;
				Object value;
				String stringValue;
				iTempl = null;
				iJIDHint = null;
				for (Iterator i = aDict.entrySet().iterator(); i.hasNext(); )
				{
					Map.Entry entry = (Map.Entry)i.next();
					key = (String)entry.getKey();
					value = entry.getValue();
					if ("Name".equals(key))
					{
						stringValue = ((String)value).trim();
						if (stringValue.length() > 0)
							SetName(stringValue);
					}
					else if ("Dir".equals(key))
					{
						stringValue = ((String)value).trim();
						if (stringValue.length() > 0)
							SetDir(stringValue);
					}
					else if ("Templ".equals(key))
					{
						iTempl = (String)value;
					}
					else if ("Copy".equals(key))
					{
						Vector b = (Vector)value;
						iCopy = new boolean[b.size()];
						for (int j = 0; j < iCopy.length; ++j)
						{
							iCopy[j] =(Boolean)b.elementAt(j);
						}
					}
					else if ("Depth".equals(key))
					{
						iDepth =(Integer)value;
					}
					else if ("JIDHint".equals(key))
					{
						iJIDHint = (String)value;
					}
					else if ("Cat2XP".equals(key))
					{
						iCat2XP = (String)value;
					}
					else if ("Cat3XP".equals(key))
					{
						iCat3XP = (String)value;
					}
					else if ("Cat4XP".equals(key))
					{
						iCat4XP = (String)value;
					}
					else if ("Cat5XP".equals(key))
					{
						iCat5XP = (String)value;
					}
					else if ("Cat6XP".equals(key))
					{
						iCat6XP = (String)value;
					}
					else if ("Cat7XP".equals(key))
					{
						iCat7XP = (String)value;
					}
					else if ("JPXPaths".equals(key))
					{
						iJPXPaths = (String[])value;
					}
				}
			}
		} // FromDict

		/**
		 * Produces the dictionary form: Depth as an Integer, copy flags as a Vector of Boolean and
		 * XPaths as a Vector of String; template, JID hint and XPaths are left out when null.
		 */
		public Hashtable ToDict()
		{
			Hashtable res = new Hashtable(8);

			res.put("Name", iName);
			res.put("Dir", iDir);
			res.put("Depth",new Integer(iDepth));
			res.put("Cat2XP", iCat2XP);
			res.put("Cat3XP", iCat3XP);
			res.put("Cat4XP", iCat4XP);
			res.put("Cat5XP", iCat5XP);
			res.put("Cat6XP", iCat6XP);
			res.put("Cat7XP", iCat7XP);
			res.put("Copy", ToBooleanVector(iCopy));
			if (iTempl != null)
				res.put("Templ", iTempl);
			if (iJIDHint != null)
				res.put("JIDHint", iJIDHint);
			if (iJPXPaths != null)
				res.put("JPXPaths", ToStringVector(iJPXPaths));
			return res;
		} // ToDict

	}// TJobCreationParams



	/**
	 * Boxes each flag into a Vector in order, for example {true, false} gives [TRUE, FALSE].
	 */
	private static Vector ToBooleanVector(boolean[] aArray)
	{
		Vector res = new Vector(aArray.length + 1);
		synchronized(res)
		{
			for (int i = 0; i < aArray.length; ++i)
			{
				res.addElement(aArray[i] ? Boolean.TRUE : Boolean.FALSE);
			}
		}
		return res;
	}

	private static Vector ToStringVector(String[] aArray)
	{
		Vector res = new Vector(aArray.length + 1);
		synchronized(res)
		{
			for (int i = 0; i < aArray.length; ++i)
			{
				res.addElement(aArray[i]);
			}
		}
		return res;
	}

	public final static class TPagesParams
	{
		private String iDir = "<T_JobDir/>\\incoming_pages";
		private boolean iDelFil = false;

		public String getDir()
		{
			return iDir;
		}

		public boolean isDelFilAfterUpl()
		{
			return iDelFil;
		}

		private void SetDir(String aDir)
		{
			iDir = NormalizeDir(aDir);
		}
		private TPagesParams() {}
	}

	public final static class TTasksParams
	{
		private String iDir = "<T_JobDir/>\\incoming_data";
		private boolean iDelFil = true;

		public String getDir()
		{
			return iDir;
		}

		public boolean isDelFilAfterUpl()
		{
			return iDelFil;
		}

		private void SetDir(String aDir)
		{
			iDir = NormalizeDir(aDir);
		}

		private TTasksParams() {}
	}

	/**
	 * Sets the text of the first child with that tag, creating it when missing; a null value is
	 * written as empty text.
	 */
	private static Element EnsureChildT(Element aParent, String aTag, String aValue)
	{
		String s = (aValue != null) ? aValue : "";
		Element res = JDF_TUtl.GetChildEl(aParent, aTag);
		if (res == null)
		{
			res = aParent.getOwnerDocument().createElement(aTag);
			res.appendChild(aParent.getOwnerDocument().createTextNode(s));
			aParent.appendChild(res);
		}
		else
		{
			JDF_TUtl.SetElText(res, s);
		}
		return res;
	} // EnsureChildT

	private static Element EnsureChild(Element aParent, String aTag)
	{
		Element res = JDF_TUtl.GetChildEl(aParent, aTag);
		if (res == null)
		{
			res = aParent.getOwnerDocument().createElement(aTag);
			aParent.appendChild(res);
		}
		return res;
	}  // EnsureChild

	/**
	 * Builds the slash-separated tag path from below the document element down to this element.
	 * For root/BackStage/JobCreation the document element has no Element parent and adds nothing,
	 * so the result is "BackStage/JobCreation"; a direct child of the root gives just its tag.
	 */
	private static String Elem2Path(Element aElem)
	{
		String res = null;

		Node n = aElem.getParentNode();
		if (n instanceof Element)
			res = Elem2Path((Element)n, aElem.getTagName());
		return res;
	} // Elem2Path

	private static String Elem2Path(Element aElem, String aPath)
	{
		String par = null;
		String res = aPath;
		if (aElem != null)
		{
			par = Elem2Path(aElem);
			if (par != null)
				res = par + "/" + aPath;
		}
		return res;
	} // Elem2Path

	// comme getelementbytagname mais en '/' sep chaine
	private static Element Path2Elem(Element aElem, String aPath)
	{
		// Follows child elements step by step from the given element, for example
		// "BackStage/JobCreation" first finds BackStage and then its JobCreation child. A trailing
		// slash, as in "HandlerSettings/", is ignored, and a missing step gives null.
		Element res = aElem;
		String path1 = aPath;
		String m = null;
		int p = aPath.indexOf('/');
		if (p > 0)
		{
			path1 = aPath.substring(0, p);
			m = aPath.substring(p + 1);
			if (path1.length() > 0)
			{
				res = JDF_TUtl.GetChildEl(aElem, path1);
				if(res != null)
				{
					if (m != null && m.length() > 0)
					{
						res = Path2Elem(res, m);
					}
				}
			}
		}
		else
		{
			res = JDF_TUtl.GetChildEl(aElem, path1);
		}
		return res;
	}

	/**
	 * Turns forward slashes into backslashes, then restores the "/>" of template tags, for example
	 * "//srv/<T_JobName/>" becomes "\\srv\<T_JobName/>".
	 */
	private static String NormalizeDir(String aDir)
	{
		String res = aDir;
		if (aDir!=null)
		{
			res = aDir.replace('/', '\\').replaceAll("\\\\>", "/>");
		}
		return res;
	}


	private static File[] ListFiles(File aDir, String aPattern)
	{
		return aDir.listFiles(new TFNFilter(aPattern));
	}

	/**
	 * Accepts names that match the whole pattern, reusing one Matcher and resetting it for each
	 * name.
	 */
	private static class TFNFilter implements FilenameFilter
	{
		private Pattern iPat;
		private Matcher iMat;

		TFNFilter(String aPattern)
		{
			iPat = Pattern.compile(aPattern);
		}

		public boolean accept(File aDir, String aName)
		{
			if (iMat == null)
			{
				iMat = iPat.matcher(aName);
			}
			else
			{
				iMat.reset(aName);
			}
			return iMat.matches();
		} // accept

	} // TFNFilter

} // JDF_TFW
