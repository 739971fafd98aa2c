/*
 * Creates the message listeners named in a MessageListeners XML element, keeps them by name and
 * drives their lifecycle and subscriptions. Each listener class is loaded through the stored class
 * loader, instantiated and given its name and optional inline config. It also receives the shared
 * collaborators held in this factory's fields, and is then registered. The setters must therefore
 * be called before ParseInfo, because AddMessageListener reads the fields at that moment; only
 * SetProxyProvider also reaches listeners registered earlier. Start, Stop and WaitUntilDone visit
 * every registered listener and log failures one listener at a time. Subscription calls report
 * failures by writing an error notification back into the JMF input file.
 */
package com.dorviza.jdf.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoNotification;
import org.cip4.jdflib.core.JDFDoc;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class  for MessageListeners.
 */
//package private
final class JDF_TMessageListenerFactory
{
    private static Logger sLogger = Logger.getLogger(JDF_TMessageListenerFactory.class);
    /**
     * Maps listener name to JDF_IMessageListener. A Hashtable keeps no set order, so the lifecycle
     * calls reach listeners in no fixed order.
     */
    private Hashtable iMessageListeners;
    private JDF_TBSEventProvider iBSEventProvider;
    private JDF_IMiscInfoProvider iMiscInfoProvider;
    private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;
    private JDF_THotFolderHandler iHotFolderHandler;
    private JDF_TProxyProvider iProxyProvider;
    private JDF_TTriggerHandler iTriggerHandler;
    private JDF_TMiscEventBus iMiscEventBus;
    private JDF_IMiscSettingsHandler iMiscSettingsHandler;
    private ClassLoader iClassLoader;

    JDF_TMessageListenerFactory()
    {
        iMessageListeners = new Hashtable(5);
    }

    void SetHotFolderHandler(JDF_THotFolderHandler hotFldrHndlr)
    {
        iHotFolderHandler = hotFldrHndlr;
    }

    void SetBSEventProvider(JDF_TBSEventProvider bsEventProvider)
    {
        this.iBSEventProvider = bsEventProvider;
    }

    void SetMiscInfoProvider(JDF_IMiscInfoProvider miscInfoProvider)
    {
        iMiscInfoProvider = miscInfoProvider;
    }

    void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler outgoingSignalHandler)
    {
        iOutgoingSignalHandler = outgoingSignalHandler;
    }

    void SetTriggerHandler(JDF_TTriggerHandler triggerHandler)
    {
        iTriggerHandler = triggerHandler;
    }

    void SetClassLoader(ClassLoader loader)
    {
        iClassLoader = loader;
    }

    void SetMiscSettingsHandler(JDF_IMiscSettingsHandler miscSetHndlr)
    {
        iMiscSettingsHandler = miscSetHndlr;
    }

    /**
     * Also registers this factory itself on the bus; passing null throws at once.
     */
    void SetMiscEventBus(JDF_TMiscEventBus bus)
    {
        iMiscEventBus = bus;
        iMiscEventBus.AddListener(this);
    }

    /**
     * Unlike the other setters, this one also pushes the provider to every listener registered so
     * far, so it may be called before or after ParseInfo.
     */
    void SetProxyProvider(JDF_TProxyProvider proxyProvider)
    {
        iProxyProvider = proxyProvider;

        for (Enumeration e = iMessageListeners.elements(); e.hasMoreElements();)
        {
            ((JDF_IMessageListener) e.nextElement()).SetProxyProvider(iProxyProvider);
        }
    }

    /**
     * Each listener is started inside its own try, so one that throws is logged and the rest are
     * still started.
     */
    void Start()
    {
        for (Enumeration e = iMessageListeners.elements(); e.hasMoreElements();)
        {
            JDF_IMessageListener tl = (JDF_IMessageListener) e.nextElement();
            try
            {
                sLogger.info("Starting MessageListener " + tl.getName());
                tl.start();
            }
            catch (Throwable t)
            {
                sLogger.error("Problem starting MessageListener:", t);
            }
        }
        sLogger.info("Started MessageListeners.");
    }

    void Stop()
    {
        for (Enumeration e = iMessageListeners.elements(); e.hasMoreElements();)
        {
            JDF_IMessageListener tl = (JDF_IMessageListener) e.nextElement();
            try
            {
                sLogger.info("Stopping MessageListener " + tl.getName());
                tl.stop();
            }
            catch (Throwable t)
            {
                sLogger.error("Problem stopping MessageListener:", t);
            }
        }
        sLogger.info("Stopped MessageListeners.");
    }

    void WaitUntilDone()
    {
        for (Enumeration e = iMessageListeners.elements(); e.hasMoreElements();)
        {
            JDF_IMessageListener tl = (JDF_IMessageListener) e.nextElement();
            try
            {
                sLogger.info("WaitUntilDone for MessageListener " + tl.getName());
                tl.waitUntilDone();
            }
            catch (Throwable t)
            {
                sLogger.error("Problem WaitUntilDone MessageListener:", t);
            }
        }
        sLogger.info("WaitUntilDone-d MessageListeners.");
    }

    /**
     * Loads and initializes the class through the loader given to SetClassLoader; with no loader
     * set, Class.forName uses the bootstrap loader.
     */
    private Class LoadClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name, true, iClassLoader);
    }

    /**
     * Returns the live table, not a copy.
     */
    Hashtable GetMessageListeners()
    {
        return iMessageListeners;
    }

    JDF_IMessageListener GetMessageListener(String name)
    {
        return (JDF_IMessageListener) iMessageListeners.get(name);
    }

    /**
     * A second listener with the same name replaces the first in the table.
     */
    private void RegisterMessageListener(String name, JDF_IMessageListener m)
    {
        iMessageListeners.put(name, m);
    }

    /**
     * Returns null both for an unknown name and for a listener whose getConfig returns null.
     */
    Element GetConfigData(String name)
    {
        JDF_IMessageListener m = GetMessageListener(name);
        if (m != null)
        {
            return m.getConfig();
        }
        return null;
    }

    /**
     * Does nothing unless the element itself is named MessageListeners. MessageListener elements
     * are found at any depth below it.
     */
    void ParseInfo(Element info)
    {
        if (info.getNodeName().equals("MessageListeners"))
        {
            //<MessageListeners>
            //<MessageListener>  </MessageListener>
            //</MessageListeners>

            NodeList nl = info.getElementsByTagName("MessageListener");
            for (int i = 0; i < nl.getLength(); i++)
            {
                AddMessageListener((Element) nl.item(i));
            }
        }
    }

    private void AddMessageListener(Element info) //<MessageListener> ... </MessageListener>
    {
        //<Name>  </Name>
        //<Class>  </Class>
        //<Listen>0|1</Listen>
        //<Config-inline> .. </Config-inline>

        String name = JDF_TUtl.GetTextOfChild(info, "Name");
        String implName = JDF_TUtl.GetTextOfChild(info, "Class");
        String bListen = JDF_TUtl.GetTextOfChild(info, "Listen");
        Element cfgInline = JDF_TUtl.GetChildEl(info, "Config-inline");

        try
        {
            // newInstance needs a public no-argument constructor. Any failure here or below,
            // including a class that is not a JDF_IMessageListener, lands in the catch, and that
            // listener is skipped.
            Class c = LoadClass(implName);
            JDF_IMessageListener m = (JDF_IMessageListener) c.newInstance();

            m.setName(name);
            if (cfgInline != null)
            {
                m.setConfig(cfgInline);
            }

            //know parts that a MessageListener might need
            m.SetMiscInfoProvider(iMiscInfoProvider);
            m.SetOutgoingSignalHandler(iOutgoingSignalHandler);
            m.SetHotFolderHandler(iHotFolderHandler);
            m.SetBSEventProvider(iBSEventProvider);
            m.SetProxyProvider(iProxyProvider);
            m.SetTriggerHandler(iTriggerHandler);
            m.SetMiscSettingsHandler(iMiscSettingsHandler);

            // Registration comes before DeclareInterestFor, so if that call throws, the listener
            // stays registered but is not put on the event bus.
            RegisterMessageListener(name, m);

            m.DeclareInterestFor();

            sLogger.info("Added MessageListener " + name);
            // Only the exact text 1 adds the listener to the event bus. iMiscEventBus must already
            // be set; otherwise this call throws and is logged as a load problem.
            if (bListen.equals("1"))
            {
                iMiscEventBus.AddListener(m); //if interested
                sLogger.info(" and adding to MiscEventBus:" + name);
            }
        }
        catch (Throwable t)
        {
            // Only the name and class are logged at error level; the stack trace follows only when
            // debug is enabled.
            sLogger.error("Problem loading MessageListener " + name + " class:" + implName);
            if (sLogger.isDebugEnabled())
            {
                sLogger.error("", t);
            }
        }
    }

    /**
     * Asks every listener to drop the subscriptions tied to inputFile. Each exception is written
     * into that file as an error notification, and the loop goes on with the next listener.
     */
    void removeSubscriptions(File inputFile)
    {
        final Set<Map.Entry<Object, Object>> entrySet = iMessageListeners.entrySet();
        for (Map.Entry<Object, Object> entry : entrySet)
        {
            final JDF_IMessageListener listener = (JDF_IMessageListener) entry.getValue();
            try
            {
                listener.removeSubscriptions(inputFile);
            }
            catch (Exception x)
            {
                InsertError(inputFile, x);
            }
        }
    }

    /**
     * invoke addSubscription for the listeners that put up a subscription request
     *
     * @param listeners
     * @param inputFile
     */
    void HandleAsyncMsg(ArrayList listeners, File inputFile)
    {
        // Each entry is split on its first two dots, so "x.Dev.job.1" gives listener Dev and id
        // job.1. Entries with fewer than two dots are ignored. Ids are grouped by listener, so
        // each listener is called once with all of its ids.
        final HashMap<String, ArrayList<String>> ids = new HashMap<String, ArrayList<String>>();

        for (String s : (ArrayList<String>) listeners)
        {
            final String[] split = s.split("\\.", 3);
            if (split.length == 3)
            {
                final String listener = split[1];
                final String jdfid = split[2];
                ArrayList<String> arrayList = ids.get(listener);
                if (arrayList == null)
                {
                    arrayList = new ArrayList<String>();
                    ids.put(listener, arrayList);
                }
                arrayList.add(jdfid);

            }
        }

        final Set<Map.Entry<String, ArrayList<String>>> entrySet = ids.entrySet();

        for (Map.Entry<String, ArrayList<String>> entry : entrySet)
        {
            final String name = entry.getKey();
            final ArrayList<String> value = entry.getValue();

            // Names with no registered listener are skipped without notice.
            final JDF_IMessageListener messageListener = GetMessageListener(name);
            if (messageListener != null)
            {
                try
                {
                    messageListener.addSubscription(value, inputFile);
                }
                catch (Exception x)
                {
                    InsertError(inputFile, x);
                }
            }
        }
    }

    /**
     * Reads inputFile as a JMF document, appends an Error notification carrying x.toString() and
     * writes the file back in place. Any failure while doing so is only logged at debug level, so
     * the caller never sees it.
     */
    private void InsertError(File inputFile, Exception x)
    {
        try
        {
            JDFDoc jmfDoc = JDF_TUtl.File2JDF(inputFile);
            JDF_TUtl.appendMessage(JDF_TUtl.appendNotification(JDFAutoNotification.EnumClass.Error, null, jmfDoc.getJDFRoot(), iMiscInfoProvider), x.toString(), null);
            jmfDoc.write2File(inputFile.getAbsolutePath(), 0, true);
        }
        catch (Throwable throwable)
        {
            sLogger.debug("", throwable);
        }
    }

}
