/*
 * Base for pluggable device managers. The factory in this package sets the name, queue, proxy
 * provider, event provider and outgoing signal handler through the package-private setters, then
 * drives start, stop, device listing and message handling. Because the abstract methods are
 * package-private, a concrete manager must be in this package to implement them.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.Hashtable;

import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.resource.JDFDeviceList;

public abstract class AbstractDeviceManager implements JDF_IDeviceInfoProvider {

  abstract void start();

  abstract void stop();

  abstract void addKnownDevices(JDFMessage m, JDFDeviceList dl);

  abstract boolean handleMessage(JDFMessage jdfMsg, JDFResponse jdfR);

  private String iName;

  protected String getName() {
    return iName;
  }

  void setName(String m) {
    iName = m;
  }

  private JDF_TProxyProvider iProxyProvider = null;

  protected JDF_TProxyProvider getProxyProvider() {
    return iProxyProvider;
  }

  void setProxyProvider(JDF_TProxyProvider m) {
    iProxyProvider = m;
  }

  private JDF_TBSEventProvider iBSEventProvider = null;

  protected JDF_TBSEventProvider getBSEventProvider(){
    return iBSEventProvider;
  }

  void setBSEventProvider(JDF_TBSEventProvider m) {
    iBSEventProvider = m;
  }

  private String iQueue;

  void setQueue(String q){
    iQueue = q;
  }

  protected String getQueue() {
    return iQueue;
  }


  private JMF_TOutgoingSignalHandler iOutgoingSignalHandler = null;

  protected JMF_TOutgoingSignalHandler getOutgoingSignalHandler() {
    return iOutgoingSignalHandler;
  }

  void setOutgoingSignalHandler(JMF_TOutgoingSignalHandler osh) {
    iOutgoingSignalHandler = osh;
  }

  /**
   * Registers listeners only when an event provider has been set and at least one filter table is
   * given. Otherwise the call does nothing, so interest declared before the provider is set is not
   * recorded.
   */
  protected void DeclareInterestFor(Hashtable[] aH, EB_IHandler ebIH) {
    if (iBSEventProvider != null && aH != null && aH.length > 0){
      iBSEventProvider.AddListener(aH, ebIH);
    }
  }
}
