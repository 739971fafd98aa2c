package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.io.File;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Base for message listeners; the framework injects its collaborators through package-private
 * setters, and a setter that was never called leaves that field null.
 */
abstract public class JDF_IMessageListener {
  public final static String sMessageListener = "MessageListener";

  public final static String sAcRFHF = "hf"; // Register for InterestedUpstreamFileListener
  public final static String sAcRQE = "qe"; // Register for InterestedQueueEventListener
  //~ Instance fields --------------------------------------------------------------------------------------------------

  private String               iName;
  private Element              iConfig;
  private JDF_THotFolderHandler         iHotFolderHandler;
  private JDF_IMiscInfoProvider         iMiscInfoProvider;
  private JMF_TOutgoingSignalHandler    iOutgoingSignalHandler;
  private JDF_TBSEventProvider iBSEventProvider;
  private JDF_TProxyProvider iProxyProvider;
  private JDF_TTriggerHandler           iTriggerHandler;
  private JDF_IMiscSettingsHandler      iMiscSettingsHandler;

//~ Constructors -----------------------------------------------------------------------------------------------------

  protected JDF_IMessageListener() {
  }
//~ Methods ----------------------------------------------------------------------------------------------------------

  void setName(String name) {
    iName = name;
  }

  public String getName() {
    return iName;
  }

  Element getConfig() {
    return (iConfig);
  }

  void setConfig(Element config) {
    iConfig = config;

    // Keep the field assignment first so the SetConfig hook sees the same element that getConfig
    // returns.
    SetConfig(iConfig);
  }

  // Hook for implementors to react on a new configuration
  protected void SetConfig(Element config) {};

  protected boolean AdaptConfig(Element config, Object newValue) {
    return false;
  }

  void SetHotFolderHandler(JDF_THotFolderHandler aHotFolderHandler) {
    iHotFolderHandler = aHotFolderHandler;
  }

  void SetMiscInfoProvider(JDF_IMiscInfoProvider aMiscInfoProvider) {
    iMiscInfoProvider = aMiscInfoProvider;
  }

  void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler aOutgoingHandler) {
    iOutgoingSignalHandler = aOutgoingHandler;
  }

  void SetBSEventProvider(JDF_TBSEventProvider aBSEventProvider) {
    iBSEventProvider = aBSEventProvider;
  }

  protected void SetProxyProvider(JDF_TProxyProvider aProxyProvider) {
    iProxyProvider = aProxyProvider;
  }

  void SetTriggerHandler(JDF_TTriggerHandler aTriggerHandler) {
    iTriggerHandler = aTriggerHandler;
  }

  void SetMiscSettingsHandler(JDF_IMiscSettingsHandler aSettingsHandler) {
    iMiscSettingsHandler = aSettingsHandler;
  }

  public JDF_IMiscInfoProvider GetMiscInfoProvider() {
    return iMiscInfoProvider;
  }

  public JMF_TOutgoingSignalHandler GetOutgoingSignalHandler() {
    return iOutgoingSignalHandler;
  }

  // Allows to get hands on a shared Resource
  public JDF_TProxyProvider GetProxyProvider() {
    return iProxyProvider;
  }

  public JDF_IMiscSettingsHandler GetMiscSettingsHandler() {
    return iMiscSettingsHandler;
  }

  // Called for entering Incoming requests into a list to be resend when State=working
  // or in case of BS_Server 4: Submit a task
  public void addSubscription(Object JDFSignalOrNode, JDF_TFileContext filecontext) throws Exception {
  }

  // Called from the JMF handler to submit a request directly to the client
  // for example from "/MIS/IN/Job" to "/MIS/WORK/Job"
  public void addSubscription(Object JMFSignal) throws Exception {
  }

  public void addSubscription(Object JDFSignalOrNode, File notifyfile) throws Exception {
  }

  // Called for deleting a subscription
  public void removeSubscription(Object JDFSignalOrNode, JDF_TFileContext filecontext) throws Exception {
  }

  // Deleted source file
  public void removeSubscriptions(File notifyfile) throws Exception {
  }

  // Called when modules should be started
  abstract public void start();

  // Called when modules should be stopped
  abstract public void stop();

  // Wait until thread that sends status messages have finished.
  abstract public void waitUntilDone();

  // Method to be used to declare interest for notifications
  public void DeclareInterestFor() {
  }

  // Methods to use handler
  protected void DeclareInterestFor(Hashtable[] aEventList, EB_IHandler aEBHandler) {
    // A missing event provider or an empty event list registers nothing, silently.
    if ((iBSEventProvider != null) && (aEventList != null) && (aEventList.length > 0)) {
    	iBSEventProvider.AddListener(aEventList, aEBHandler);
    }
  }

  // While a resource is borrowed it will not be modified by any other thread: Interactive command or
  // new submitted job are serialized on resources. Must Return/GiveUp!
  public final JDF_TProxyProvider.TResource BorrowResource() {
    if (iProxyProvider != null) {
      // Null is returned when no proxy provider was injected, so callers must check the result
      // before using it.
      return iProxyProvider.BorrowResource();
    }
    return null;
  }

  // Returning a borrowed Resource
  public final void ReturnResource(JDF_TProxyProvider.TResource aRes) {
    // Unlike BorrowResource, this throws NullPointerException if no proxy provider was set.
    iProxyProvider.ReturnResource(aRes);
  }

  // Giving up the borrowing
  public final void GiveUpResource(JDF_TProxyProvider.TResource aRes) {
    // The resource is given up rather than reused.
    iProxyProvider.GiveUpResource(aRes);
  }

  // Writes an incomming JDF file into the waiting area with an object. 
  public void ReSubmitWaitEntry(File aFile, Object aWaitEntry) {
    if (iHotFolderHandler != null) {
      iHotFolderHandler.ReSubmitWaitEntry(aFile, aWaitEntry);
    }
  }

  //** Trigger methods **
  public boolean RegisterTrigger(String aTrigger, String aKey, Object aWaitForObject) {
    // Public form that always registers without a wait-for key and with the server flag set to
    // true.
    return iTriggerHandler.RegisterTrigger(aTrigger, aKey, aWaitForObject, null, true);
  }

  protected boolean RegisterTrigger(String aTrigger, String aKey, Object aWaitForObject, String aWaitForKey,
                                       boolean aIsServer) {
    return iTriggerHandler.RegisterTrigger(aTrigger, aKey, aWaitForObject, aWaitForKey, aIsServer);
  }

  public boolean FireTrigger(String aTrigger, Object anEvtContext, boolean aFireForDelayedOnly) {
    // All trigger methods delegate straight to the trigger handler and throw NullPointerException
    // if none was injected.
    return iTriggerHandler.FireTrigger(aTrigger, anEvtContext, aFireForDelayedOnly);
  }

  // Fires a trigger for a source trigger
  public boolean FireTriggerForSource(String aTrigger, Object aWFE, boolean aFireForDelayedOnly) {
    return iTriggerHandler.FireTriggerForSource(aTrigger, aWFE, aFireForDelayedOnly);
  }

  protected boolean UnRegisterTrigger(String aTrigger, String aSource) {
    return iTriggerHandler.UnRegisterTrigger(aTrigger, aSource);
  }

  protected int CountTriggers(String aTrigger) {
    return iTriggerHandler.CountTriggers(aTrigger);
  }

  protected void DoTriggerAction(String aKey, String aTriggerType, Object aWaitForObject, Object anEvtContext,
                                 boolean aFireForDelayedOnly) {
    iTriggerHandler.DoTriggerAction(aKey, aTriggerType, aWaitForObject, anEvtContext, aFireForDelayedOnly);
  }
}
