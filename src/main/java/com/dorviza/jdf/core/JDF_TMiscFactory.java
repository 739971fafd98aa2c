package com.dorviza.jdf.core;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.node.JDFNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the configuration of supported processes, gray boxes, combined
 * processes, product handlers and job params, and creates the handlers for
 * them.
 */
public class JDF_TMiscFactory {

    /**
     * Name of this factory
     */
    private String iName;
    /**
     * ClassLoader
     */
    private ClassLoader iClassLoader;
    /**
     * Provides miscellaneous info to the handlers
     */
    private JDF_IMiscInfoProvider iMiscInfoProvider;
    /**
     * Responsible for handling return messages
     */
    private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;
    /**
     * ProxyProvider
     */
    private JDF_TProxyProvider iProxyProvider;
    /**
     * MiscEventBus
     */
    private JDF_TMiscEventBus iMiscEventBus;
    /**
     * MessageListenerFactory
     */
    private JDF_TMessageListenerFactory iMessageListenerFactory;
    /**
     * Temp directory
     */
    private File iTempDir;
    /**
     * List with ProductHandlers
     */
    private ArrayList iProductHandlers;
    /**
     * Supported processes by process type
     */
    private Hashtable iSupportedProcesses;
    /**
     * ArrayList with supported job params
     */
    private ArrayList iSupportedJobParams;
    /**
     * ArrayList with supported gray boxes
     */
    private ArrayList iSupportedGrayBoxes;
    /**
     * ArrayList with supported combined processes
     */
    private ArrayList iSupportedCombinedProcesses;
    /**
     * Whether created JDFProcessors parse validating
     */
    private boolean iParseValidating = false;
    /**
     * Data for handler settings
     */
    private Hashtable iHandlerConfigData;
    /**
     * Logger
     */
    private static Logger sLogger = Logger.getLogger(JDF_TMiscFactory.class);

    /**
     * Constructs an JDF_TMiscFactory
     */
    public JDF_TMiscFactory() {
        // The no-argument factory is named "Default".
        this("Default");
    }

    /**
     * Constructs an JDF_TMiscFactory
     * 
     * @param iName
     *            Name of the factory
     */
    public JDF_TMiscFactory(String iName) {
        this.iName = iName;
        iProductHandlers = new ArrayList(10);
        iSupportedProcesses = new Hashtable(10);
        iSupportedJobParams = new ArrayList(10);
        iSupportedGrayBoxes = new ArrayList(10);
        iSupportedCombinedProcesses = new ArrayList(10);
        iHandlerConfigData = new Hashtable(10);
    }

    /**
     * Gets the Name of ths Factory.
     * 
     * @return String: Name of the factory
     */
    String GetName() {
        return iName;
    }

    /**
     * Sets the ClassLoader.
     * 
     * @param iClassLoader
     *            ClassLoader to set
     */
    public void SetClassLoader(ClassLoader iClassLoader) {
        this.iClassLoader = iClassLoader;
    }

    /**
     * Gets the ClassLoader.
     * 
     * @return ClassLoader: Current ClassLoader
     */
    ClassLoader GetClassLoader() {
        return iClassLoader;
    }

    /**
     * Sets the iMiscInfoProvider.
     * 
     * @param iMiscInfoProvider
     *            The iMiscInfoProvider to set
     */
    public void SetMiscInfoProvider(JDF_IMiscInfoProvider iMiscInfoProvider) {
        this.iMiscInfoProvider = iMiscInfoProvider;
    }

    /**
     * Gets the iMiscInfoProvider.
     * 
     * @return JDF_IMiscInfoProvider
     */
    public JDF_IMiscInfoProvider GetMiscInfoProvider() {
        return iMiscInfoProvider;
    }

    /**
     * Sets the iProxyProvider.
     * 
     * @param iProxyProvider
     *            The iProxyProvider to set
     */
    public void SetProxyProvider(JDF_TProxyProvider iProxyProvider) {
        this.iProxyProvider = iProxyProvider;
    }

    /**
     * Gets the iProxyProvider.
     * 
     * @return JDF_TProxyProvider
     */
    public JDF_TProxyProvider GetProxyProvider() {
        return iProxyProvider;
    }

    /**
     * Sets the iOutgoingSignalHandler.
     * 
     * @param iOutgoingSignalHandler
     *            The iOutgoingSignalHandler to set
     */
    void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler iOutgoingSignalHandler) {
        this.iOutgoingSignalHandler = iOutgoingSignalHandler;
    }

    /**
     * Sets the iMessageListenerFactory.
     * 
     * @param iMessageListenerFactory
     *            The iMessageListenerFactory to set
     */
    void SetMessageListenerFactory(JDF_TMessageListenerFactory iMessageListenerFactory) {
        this.iMessageListenerFactory = iMessageListenerFactory;
    }

    /**
     * Sets the iTempDir to the value.
     * 
     * @param iTempDir
     *            Sets a new temp dir
     */
    void SetTempDir(File iTempDir) {
        this.iTempDir = iTempDir;
    }

    /**
     * Gets the iTempDir.
     * 
     * @return File
     */
    File GetTempDir() {
        return iTempDir;
    }

    /**
     * Sets the iMiscEventBus.
     * 
     * @param iMiscEventBus
     *            The iMiscEventBus to set
     */
    void SetMiscEventBus(JDF_TMiscEventBus iMiscEventBus) {
        this.iMiscEventBus = iMiscEventBus;
    }

    /**
     * Gets the iMiscEventBus.
     * 
     * @return JDF_TMiscEventBus
     */
    JDF_TMiscEventBus GetMiscEventBus() {
        return iMiscEventBus;
    }

    /**
     * Loads a class using the ClassLoader.
     * 
     * @param className
     *            Name of class to load
     * @throws java.lang.ClassNotFoundException
     *             If the class cannot be found
     */
    Class LoadClass(String className) throws java.lang.ClassNotFoundException {
        // Initializes the class. With a null class loader, the bootstrap loader is used, which
        // usually cannot see handler classes.
        return Class.forName(className, true, iClassLoader);
    }

    /**
     * Gets iSupportedProcesses
     * 
     * @return the Hashtable with supported processes
     */
    Hashtable GetSupportedProcesses() {
        return iSupportedProcesses;
    }

    /**
     * Gets iProductHandlers.
     * 
     * @return ArrayList
     */
    ArrayList GetProductHandlers() {
        return iProductHandlers;
    }

    /**
     * Gets iSupportedGrayBoxes.
     * 
     * @return ArrayList
     */
    ArrayList GetSupportedGrayBoxes() {
        return iSupportedGrayBoxes;
    }

    /**
     * Gets the iSupportedCombinedProcesses.
     * 
     * @return ArrayList
     */
    ArrayList GetSupportedCombinedProcesses() {
        return iSupportedCombinedProcesses;
    }

    /**
     * Gets the supported job params
     * 
     * @return ArrayList of supported JobParams
     */
    public ArrayList GetSupportedJobParams() {
        return iSupportedJobParams;
    }

    /**
     * pass true to have all parse function parse vaildating
     * 
     * @param iParseValidating
     */
    void SetParseValidating(boolean iParseValidating) {
        this.iParseValidating = iParseValidating;
    }

    /**
     * return true if parsing is validating
     * 
     * @return
     */
    boolean IsParseValidating() {
        return iParseValidating;
    }

    /**
     * Inject message listeners in a newly made handler.
     * 
     * @param handler
     *            Newly made handler
     * @param messageListenerNames
     *            List of message listener names
     */
    private void InjectMessageListeners(JDF_IHandler handler, ArrayList messageListenerNames) {
        // Does nothing when no names are configured or no listener factory has been set.
        if (messageListenerNames == null || iMessageListenerFactory == null)
            return;
        Hashtable messageListeners = iMessageListenerFactory.GetMessageListeners();
        if (messageListeners == null)
            return;
        ArrayList resultMessageListeners = new ArrayList(5);
        JDF_IMessageListener messageListener;
        for (Iterator objects = messageListenerNames.iterator(); objects.hasNext();) {
            // Names with no registered listener are silently dropped. setMessageListeners is
            // called only when at least one listener resolves, so a handler can keep its previous
            // listeners.
            messageListener = (JDF_IMessageListener) messageListeners.get(objects.next());
            if (messageListener != null)
                resultMessageListeners.add(messageListener);
        }
        if (resultMessageListeners.size() > 0) {
            JDF_IMessageListener al[] = new JDF_IMessageListener[resultMessageListeners.size()];
            resultMessageListeners.toArray(al);
            handler.setMessageListeners(al);
        }
    }

    /**
     * Inject the config-data in the newly made IHandler.
     */
    private void InjectConfigData(JDF_IHandler handler) {
        // Settings are keyed by the handler's runtime class name, so the key in
        // "HandlerSetting/Class" must match the fully qualified name.
        Element el = GetConfigData(handler.getClass().getName());
        if (el != null) {
            handler.SetHandlerSetting(el);
        }
    }

    /**
     * Makes an JDFProcessor and sets up some vars.
     * 
     * @param aParams
     *            Some parameters needed for the JDFProcessor
     * @param bParams
     *            Some other parameters needed for the JDFProcessor
     * @param name
     *            Name of JDFProcessor
     * @return JDFProcessor
     */
    public JDFProcessor MakeJDFProcessor(JDF_TFW.TJobCreationParams aParams, JDF_TFW.TPagesParams bParams, String name) {
        // The validating flag is copied when the processor is made. Changing it later does not
        // affect existing processors.
        JDFProcessor result = new JDFProcessor(this);
        result.SetParseValidating(iParseValidating);
        result.SetJobCreationParams(aParams);
        result.SetPagesParams(bParams);
        result.SetName(name);
        return result;
    }

    /**
     * Makes an IHandler Object.
     * 
     * @param iClass
     *            name of class of which an IHandler must be implemented.
     * @return IHandler
     */
    JDF_IHandler MakeIHandler(String iClass) throws Exception {
        Class currClass = LoadClass(iClass);
        return MakeIHandler(currClass);
    }

    /**
     * Makes an IHandler Object.
     * 
     * @param currClass
     *            class of which an IHandler must be implemented.
     * @return IHandler
     */
    private JDF_IHandler MakeIHandler(Class currClass) throws Exception {
        // Dependencies are injected before the config data, so SetHandlerSetting can already use
        // the providers and this factory.
        JDF_IHandler result = null;
        // newInstance needs a public no-argument constructor. A class that does not implement
        // JDF_IHandler fails with ClassCastException.
        result = (JDF_IHandler) currClass.newInstance();
        result.SetProxyProvider(iProxyProvider);
        result.SetMiscInfoProvider(iMiscInfoProvider);
        result.SetOutgoingSignalHandler(iOutgoingSignalHandler);
        result.SetOriginatingFactory(this);
        InjectConfigData(result);
        return result;
    }

    /**
     * Makes process-object for the node.
     * 
     * @param nod
     *            the node for which the process must be made
     * @return A JDFPProcess object if type is supported, otherwise null.
     */
    public JDFPProcess MakeProcess(JDFNode nod) {
        JDFPProcess result = null;

        // Processes are looked up by the node's Type. A type with no configured entry leaves
        // result null, so the node fields below are not read.
        TProcess iProcess = (TProcess) GetSupportedProcesses().get(nod.getType());
        if (iProcess != null) {
            // Any failure, including class loading, instantiation or a cast to JDFPProcess, is
            // logged and turns into a null result instead of propagating.
            try {
                result = (JDFPProcess) MakeIHandler(LoadClass(iProcess.GetClass()));
                result.iNod = nod;
                result.iTaskNam = iProcess.GetShortClassNam();
                InjectMessageListeners(result, iProcess.GetMessageListeners());
            } catch (Throwable e) {
                sLogger.error("Problem making process.", e);
                result = null;
            }
        }

        if (result != null) {
            result.iID = nod.getID();
            result.iType = nod.getType();
            result.iJobID = nod.getJobID(true);
            result.iJobPartID = nod.getJobPartID(true);
            result.iVersion = nod.getVersion(true);
            result.iDescName = nod.getDescriptiveName();
            int numComment = nod.numChildElements("Comment", null);
            // Only the first comment named either "Description" or "JobDescription" is taken, so
            // at most one of the two fields is set. Comments with other names, and null comments,
            // are skipped.
            for (int i = 0; i < numComment; i++) {
                JDFComment c = nod.getComment(i);
                if (c != null) {
                    String cname = c.getName();
                    if (cname != null && cname.equals("Description")) {
                        result.iDescription = c.getText();
                        break;
                    } else if (cname != null && cname.equals("JobDescription")) {
                        result.iJobDescription = c.getText();
                        break;
                    } else {
                        continue;
                    }
                }
            }
            // Relies on MakeIHandler having already copied the factory's info provider into the
            // handler. A factory with no provider set fails here with a NullPointerException.
            result.iAuthor = result.iMiscInfoProvider.GetAuditAuthor();
            result.iAuditor = nod.getAttribute("EG:Auditor");
        }

        return result;
    }

    /**
     * Make process from a file
     * 
     * @param file
     *            File
     * @return JDFPProcess
     */
    public JDFPProcess MakeProcess(File file) {
        // Any parse or creation failure gives null, with nothing logged. The stream is closed in
        // every case.
        JDFPProcess result = null;
        FileInputStream istrm = null;
        try {
            JDFParser parser = new JDFParser();
            istrm = new FileInputStream(file);
            JDFDoc jDoc = parser.parseStream(istrm);
            JDFNode nod = jDoc.getJDFRoot();
            result = MakeProcess(nod);
            if (result != null) {
                // The document is kept only when a process was made. It keeps the parsed tree
                // alive for the process.
                result.iDoc = jDoc;
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (istrm != null)
                    istrm.close();
            } catch (Throwable e1) {
            }
        }
        return result;
    }

    /**
     * Make process from a JDFDoc
     * 
     * @param jDoc
     *            JDFDoc
     * @return JDFPProcess
     */
    public JDFPProcess MakeProcess(JDFDoc jDoc) {
        // Failures, including a null jDoc, give null without logging.
        JDFPProcess result = null;
        try {
            JDFNode nod = jDoc.getJDFRoot();
            result = MakeProcess(nod);
            if (result != null) {
                result.iDoc = jDoc;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Make process from a string
     * 
     * @param jdf
     *            String
     * @return JDFPProcess
     */
    public JDFPProcess MakeProcess(String jdf) {
        // Parse errors give null without logging.
        JDFPProcess result = null;
        try {
            JDFParser parser = new JDFParser();
            JDFDoc jDoc = parser.parseString(jdf);
            JDFNode nod = jDoc.getJDFRoot();
            result = MakeProcess(nod);
            if (result != null) {
                result.iDoc = jDoc;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Test if an process is supported.
     * 
     * @param process
     *            Name of the process
     * @return boolean: True if process is supported, otherwise false.
     */
    boolean IsSupportedProcess(String process) {
        Hashtable processes = GetSupportedProcesses();
        if (processes == null)
            return false;
        return processes.containsKey(process);
    }

    /**
     * Test if a gray-box matching the given types, or else the given category,
     * is supported by current JDFFactory.
     * 
     * @param name
     *            Category to search when no types match
     * @param category
     *            List of types to match
     * @return true or false
     */
    boolean IsSupportedGrayBox(String name, ArrayList category) {
        return GetGrayBox(name, category) != null;
    }

    /**
     * Finds the gray-box matching the given types, or else the given category.
     * 
     * @param name
     *            Category to search when no types match
     * @param category
     *            List of types to match
     * @return TGrayBox
     */
    TGrayBox GetGrayBox(String name, ArrayList category) {
        // Types take precedence. The category is searched only when no types entry matches and a
        // non-empty name was given.
        TGrayBox iRetval = (TGrayBox) TContainer1.FindByTypes(iSupportedGrayBoxes, category);
        if (iRetval == null && name != null && name.length() > 0)
            iRetval = (TGrayBox) TContainer1.FindByCategory(iSupportedGrayBoxes, name);
        return iRetval;
    }

    /**
     * Make a gray-box handler.
     * 
     * @param name
     *            Category to search when no types match
     * @param category
     *            List of types to match
     * @return JDF_IGrayBoxHandler
     */
    JDF_IGrayBoxHandler MakeGrayBoxHandler(String name, ArrayList category) throws Exception {
        JDF_IGrayBoxHandler result = null;
        TGrayBox iGrayBox = GetGrayBox(name, category);
        if (iGrayBox != null) {
            result = (JDF_IGrayBoxHandler) MakeIHandler(LoadClass(iGrayBox.GetClass()));
            InjectMessageListeners(result, iGrayBox.GetMessageListeners());
        }
        return result;
    }

    /**
     * Return true if a combined-process matching the given types, or else the
     * given category, is supported by current JDFFactory.
     * 
     * @param name
     *            Category to search when no types match
     * @param category
     *            List of types to match
     * @return true or false
     */
    boolean IsSupportedCombinedProcess(String name, ArrayList category) {
        return GetCombinedProcess(name, category) != null;
    }

    /**
     * Finds the combined-process matching the given types, or else the given
     * category.
     * 
     * @param name
     *            Category to search when no types match
     * @param category
     *            List of types to match
     * @return TCombinedProcess
     */
    TCombinedProcess GetCombinedProcess(String name, ArrayList category) {
        // Same lookup order as for gray boxes: types first, then the category when no types entry
        // matches.
        TCombinedProcess iRetval = (TCombinedProcess) TContainer1.FindByTypes(iSupportedCombinedProcesses, category);
        if (iRetval == null && name != null && name.length() > 0)
            iRetval = (TCombinedProcess) TContainer1.FindByCategory(iSupportedCombinedProcesses, name);
        return iRetval;
    }

    /**
     * Makes a CombinedProcessHandler.
     * 
     * @param name
     *            Category to search when no types match
     * @param category
     *            List of types to match
     * @return JDF_ICombinedProcessHandler: The newly made
     *         CombinedProcessHandler
     */
    JDF_ICombinedProcessHandler MakeCombinedProcessHandler(String name, ArrayList category) throws Exception {
        JDF_ICombinedProcessHandler result = null;
        TCombinedProcess combProcess = GetCombinedProcess(name, category);
        if (combProcess != null) {
            result = (JDF_ICombinedProcessHandler) MakeIHandler(LoadClass(combProcess.GetClass()));
            InjectMessageListeners(result, combProcess.GetMessageListeners());
        }
        return result;
    }

    /**
     * Create ProductHandler
     * 
     * @param iClass
     *            Name of the handler class
     * @return JDF_IProductHandler
     */
    JDF_IProductHandler MakeProductHandler(String iClass) throws Exception {
        // A null class name returns null. Otherwise the handler is made even when the class is not
        // configured as a ProductHandler; it then just gets no message listeners.
        JDF_IProductHandler result = null;
        if (iClass != null) {
            Iterator iter = GetProductHandlers().iterator();
            TProductHandler currHandler = null;
            String className = null;
            // Stops at the first configured entry whose class equals iClass, so later duplicates
            // contribute no listeners.
            while (currHandler == null && iter.hasNext()) {
                TProductHandler curr = (TProductHandler) iter.next();
                if (iClass.equals(curr.GetClass()))
                    currHandler = curr;
            }
            result = (JDF_IProductHandler) MakeIHandler(LoadClass(iClass));
            if (currHandler != null)
                InjectMessageListeners(result, currHandler.GetMessageListeners());
        }
        return result;
    }

    /**
     * Add a ProductHandler
     * 
     * @param el
     */
    private void AddProductHandler(Element el) {
        String name = JDF_TUtl.GetTextOfChild(el, "Name");
        String iClass = JDF_TUtl.GetTextOfChild(el, "Class");
        TProductHandler newProductHandler = new TProductHandler(name, iClass);

        // getElementsByTagName searches all descendants, not only direct children.
        NodeList nl = el.getElementsByTagName("MessageListener");
        for (int i = 0; i < nl.getLength(); i++) {
            newProductHandler.AddMessageListener(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        iProductHandlers.add(newProductHandler);
    }

    /**
     * Add a SupportedProcess to the factory.
     * 
     * @param el
     *            XML element which should contain the process information.
     */
    private void AddSupportedProcess(Element el) {
        String name = JDF_TUtl.GetTextOfChild(el, "Name");
        String iClass = JDF_TUtl.GetTextOfChild(el, "Class");
        TProcess newProcess = new TProcess(name, iClass);

        NodeList nl = el.getElementsByTagName("MessageListener");
        for (int i = 0; i < nl.getLength(); i++) {
            newProcess.AddMessageListener(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        // Keyed by Name, so a later Process with the same name replaces the earlier one.
        iSupportedProcesses.put(name, newProcess);
    }

    /**
     * Add a new GrayBox
     * 
     * @param el
     */
    private void AddSupportedGrayBox(Element el) {
        String name = JDF_TUtl.GetTextOfChild(el, "Name");
        String iClass = JDF_TUtl.GetTextOfChild(el, "Class");
        NodeList nl = el.getElementsByTagName("Types");
        ArrayList types = new ArrayList(4);
        for (int i = 0; i < nl.getLength(); i++) {
            types.add(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        nl = el.getElementsByTagName("Category");
        ArrayList category = new ArrayList(1);
        for (int i = 0; i < nl.getLength(); i++) {
            category.add(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        TGrayBox iGrayBox = new TGrayBox(name, iClass, types, category);
        nl = el.getElementsByTagName("MessageListener");
        for (int i = 0; i < nl.getLength(); i++) {
            iGrayBox.AddMessageListener(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        // Gray boxes are kept in configuration order. That order decides which one wins when
        // several match.
        iSupportedGrayBoxes.add(iGrayBox);
    }

    /**
     * Add a new CombinedProcess
     * 
     * @param el
     *            XML element containing CombindProcess info
     */
    private void AddSupportedCombinedProcess(Element el) {
        String name = JDF_TUtl.GetTextOfChild(el, "Name");
        String iClass = JDF_TUtl.GetTextOfChild(el, "Class");
        NodeList nl = el.getElementsByTagName("Types");
        ArrayList types = new ArrayList(4);
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            types.add(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        nl = el.getElementsByTagName("Category");
        ArrayList category = new ArrayList(4);
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            category.add(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        TCombinedProcess iCombProc = new TCombinedProcess(name, iClass, types, category);

        nl = el.getElementsByTagName("MessageListener");
        for (int i = 0; i < nl.getLength(); i++) {
            iCombProc.AddMessageListener(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        // Combined processes are also matched first-in-list, so configuration order matters.
        iSupportedCombinedProcesses.add(iCombProc);
    }

    /**
     * Add the JobParam
     * 
     * @param type
     *            Types of the JobParam
     * @param resources
     *            Resources
     * @param name
     *            Name of the JobParam
     * @param parTask
     *            Task
     */
    void AddSupportedJobParam(String type, ArrayList resources, String name, String parTask) {
        // Resources are copied into an array. Later changes to the list do not affect the stored
        // job param.
        String arrPar[] = new String[resources.size()];
        resources.toArray(arrPar);
        iSupportedJobParams.add(new JDF_TFW.TJobParam(type, arrPar, name, parTask));
    }

    /**
     * Add new SupportedJobParam
     * 
     * @param el
     *            Element of the new JobParam
     */
    private void AddSupportedJobParam(Element el) {
        String name = JDF_TUtl.GetTextOfChild(el, "Name");
        // The types are stored as one raw string; unlike gray boxes, they are not split into
        // tokens.
        String type = JDF_TUtl.GetTextOfChild(el, "Types");
        String parTask = JDF_TUtl.GetTextOfChild(el, "Task");
        NodeList nl = el.getElementsByTagName("Resource");
        ArrayList resource = new ArrayList(4);
        for (int i = 0; i < nl.getLength(); i++) {
            resource.add(JDF_TUtl.GetElText((Element) nl.item(i)));
        }
        AddSupportedJobParam(type, resource, name, parTask);
    }

    /**
     * Return config element for the class with name.
     * 
     * @param className
     *            Name of class
     * @return Element
     */
    Element GetConfigData(String className) {
        return (Element) iHandlerConfigData.get(className);
    }

    /**
     * Add handler setting.
     * 
     * @param el
     */
    private void AddHandlerSetting(Element el) {
        String className = null;
        try {
            className = JDF_TUtl.GetTextOfChild(el, "Class");
            Element configEl = JDF_TUtl.GetChildEl(el, "Config-inline");
            // A later setting for the same class replaces the earlier one. A null class name makes
            // Hashtable.put throw, which is caught and only logged at debug level.
            iHandlerConfigData.put(className, configEl);
        } catch (Throwable e) {
            sLogger.debug("Problem with HandlerSetting for " + className, e);
        }

    }

    /**
     * Loads the configuration file and sets the values.
     * 
     * @param iInvokationFile
     *            The configuration file
     */
    public void ParseConfigFile(File iInvokationFile) {
        try {
            // Any failure while reading or parsing is logged and swallowed. The factory keeps
            // whatever configuration it already had.
            Document doc = JDF_TUtl.File2XMLDocument(null, iInvokationFile);
            Element topEl = doc.getDocumentElement();
            ParseTopInfo(topEl);
        } catch (Throwable e) {
            sLogger.error(this, e);
        }
    }

    /**
     * Seraches for XML info and parse it.
     * 
     * @param topEl
     *            Element to search
     */
    void ParseTopInfo(Element topEl) {
        // Only direct element children are dispatched. Text and comment nodes between them are
        // skipped.
        Node child = topEl.getFirstChild();
        while (child != null) {
            short type = child.getNodeType();
            if (type == Node.ELEMENT_NODE) {
                ParseInfo((Element) child);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Parse the Element and get setup some vars.
     * 
     * @param el
     */
    void ParseInfo(Element el) {
        NodeList nl;
        Element child;
        String ename = el.getNodeName();

        // Each section adds to the existing collections, so parsing a second file merges with the
        // first rather than replacing it.
        if (ename.equals("SupportedProcesses")) {
            nl = el.getElementsByTagName("Process");

            for (int i = 0; i < nl.getLength(); i++) {
                child = (Element) nl.item(i);
                AddSupportedProcess(child);
            }
        } else if (ename.equals("ProductHandlers")) {
            nl = el.getElementsByTagName("ProductHandler");
            for (int i = 0; i < nl.getLength(); i++) {
                child = (Element) nl.item(i);
                AddProductHandler(child);
            }
        } else if (ename.equals("SupportedGrayBoxes")) {
            nl = el.getElementsByTagName("GrayBox");
            for (int i = 0; i < nl.getLength(); i++) {
                child = (Element) nl.item(i);
                AddSupportedGrayBox(child);
            }
        } else if (ename.equals("SupportedCombinedProcesses")) {
            nl = el.getElementsByTagName("CombinedProcess");
            for (int i = 0; i < nl.getLength(); i++) {
                child = (Element) nl.item(i);
                AddSupportedCombinedProcess(child);
            }
        } else if (ename.equals("SupportedJobParams")) {
            nl = el.getElementsByTagName("JobParam");
            for (int i = 0; i < nl.getLength(); i++) {
                child = (Element) nl.item(i);
                AddSupportedJobParam(child);
            }
        } else if (ename.equals("HandlerSettings")) {
            nl = el.getElementsByTagName("HandlerSetting");
            for (int i = 0; i < nl.getLength(); i++) {
                AddHandlerSetting((Element) nl.item(i));
            }
        } else if (ename.equals("HandlerSetting")) {
            AddHandlerSetting(el);
        } else {
            sLogger.warn("not supported:" + ename);
        }
    }

    /**
     * An container, shows the corresponding reference-implementation for the
     * processtype in the factory.
     */
    static class TContainer2 {
        /**
         * Name of ProcessType
         */
        private String iName;
        /**
         * The processor that handles iName ProcessType
         */
        private String iClass;
        /**
         * List with names of messagelisteners
         */
        private ArrayList iMessageListeners;

        /**
         * Short class name
         */
        private String iShortClassNam;

        /**
         * Constructs TContainer2.
         * 
         * @param aname
         *            Name of process-type
         * @param iClass
         *            Name of processor
         */
        TContainer2(String aname, String iClass) {
            iName = aname;
            this.iClass = iClass;

            // If the class name has no '.', lastIndexOf gives -1 and the whole name is kept.
            // "a.b.Proc" gives "Proc". A null class name throws here.
            int loc = iClass.lastIndexOf('.');
            iShortClassNam = this.iClass.substring(loc + 1);
        }

        /**
         * Adds message-listener.
         * 
         * @param aname
         *            Name of listener
         */
        void AddMessageListener(String aname) {
            if (iMessageListeners == null)
                iMessageListeners = new ArrayList(5);
            iMessageListeners.add(aname);
        }

        /**
         * Gets name of process-type.
         * 
         * @return Name of process-type
         */
        String GetName() {
            return iName;
        }

        /**
         * Name of processor.
         * 
         * @return Name of processor
         */
        String GetClass() {
            return iClass;
        }

        /**
         * List of all message-listeners.
         * 
         * @return List of all message-listeners.
         */
        ArrayList GetMessageListeners() {
            return iMessageListeners;
        }

        String GetShortClassNam() {
            return iShortClassNam;
        }
    }

    /**
     * Represents which process (iName) is handled by which class (iClass)
     */
    final static class TProcess extends TContainer2 {
        TProcess(String name, String iClass) {
            super(name, iClass);
        }
    }

    final static class TProductHandler extends TContainer2 {
        TProductHandler(String name, String iClass) {
            super(name, iClass);
        }
    }

    /**
     * Configuration entry for gray boxes and combined processes. These are matched by an ordered
     * list of types, or else by a category, rather than by a single process name.
     */
    static class TContainer1 {
        private String iName;
        private String iClass;
        private ArrayList iTypesList;
        private ArrayList iCategoryList;
        private ArrayList iMessageListeners;

        TContainer1(String aname, String iClass, ArrayList types, ArrayList category) {
            iName = aname;
            this.iClass = iClass;
            iTypesList = ArrLstStr2ArrLstArrLst(types);
            iCategoryList = category;
        }

        public String GetName() {
            return iName;
        }

        public String GetClass() {
            return iClass;
        }

        public ArrayList GetTypesList() {
            return iTypesList;
        }

        public ArrayList GetCategoryList() {
            return iCategoryList;
        }

        void AddMessageListener(String aname) {
            if (iMessageListeners == null)
                iMessageListeners = new ArrayList(5);
            iMessageListeners.add(aname);
        }

        ArrayList GetMessageListeners() {
            return iMessageListeners;
        }

        /**
         * Returns the first container in list order that has a category exactly equal to myFind. A
         * null or empty myFind yields null without scanning.
         */
        protected static TContainer1 FindByCategory(ArrayList myList, String myFind) {
            TContainer1 iRetval = null;
            if (myFind != null && myFind.length() > 0) {
                T1 : for (int i = 0; i < myList.size(); i++) {
                    TContainer1 curr = (TContainer1) myList.get(i);
                    ArrayList currCatLst = curr.GetCategoryList();
                    for (int j = 0; j < currCatLst.size(); j++) {
                        String currCat = (String) currCatLst.get(j);
                        if (currCat.equals(myFind)) {
                            iRetval = curr;
                            break T1;
                        }
                    }
                }
            }
            return iRetval;

        }

        /**
         * Matches when one configured "Types" entry, split on spaces, equals myFind element by
         * element and in order. ["A","B"] matches "A B" but not "B A" or "A  B C". The first
         * container in list order wins, and a null myList yields null.
         */
        protected static TContainer1 FindByTypes(ArrayList myList, ArrayList myFind) {
            TContainer1 iRetval = null;
            if (myList != null) {
                for (int i = 0; iRetval == null && i < myList.size(); i++) {
                    TContainer1 curr = (TContainer1) myList.get(i);
                    ArrayList currTypeLst = curr.GetTypesList();
                    T2 : for (int j = 0; j < currTypeLst.size(); j++) {
                        ArrayList currType = (ArrayList) currTypeLst.get(j);
                        if (currType.equals(myFind)) {
                            iRetval = curr;
                            break T2;
                        }
                    }
                }
            }
            return iRetval;
        }

        /**
         * Splits each space separated string into a list of its tokens.
         */
        private static ArrayList ArrLstStr2ArrLstArrLst(ArrayList myList) {
            ArrayList iRetval = new ArrayList(myList.size());
            for (int i = 0; i < myList.size(); i++) {
                ArrayList currList = new ArrayList(3);
                // The inner list is added before it is filled, so every input string keeps its
                // position, even one that yields no tokens.
                iRetval.add(currList);
                String curr = (String) myList.get(i);
                StringTokenizer st = new StringTokenizer(curr, " ");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    currList.add(s);
                }
            }
            return iRetval;
        }

    }

    static final class TGrayBox extends TContainer1 {
        TGrayBox(String name, String iClass, ArrayList types, ArrayList category) {
            super(name, iClass, types, category);
        }
    }

    static final class TCombinedProcess extends TContainer1 {
        TCombinedProcess(String name, String iClass, ArrayList types, ArrayList category) {
            super(name, iClass, types, category);
        }
    }

}
