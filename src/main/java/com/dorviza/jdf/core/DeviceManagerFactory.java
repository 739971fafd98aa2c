/*
 * Loads device managers by class name, keeps them in the order they were added, and passes
 * lifecycle calls and queries on to each of them. The proxy provider, event provider and outgoing
 * signal handler are held here and pushed into every manager. This happens both when a setter runs
 * and when a manager is added, so setters and additions may come in either order.
 */
package com.dorviza.jdf.core;

import java.util.ArrayList;

import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.resource.JDFDeviceList;

public class DeviceManagerFactory {
  private ClassLoader iClassLoader;

  ClassLoader getClassLoader() {
    return iClassLoader;
  }

  void setClassLoader(ClassLoader m) {
    this.iClassLoader = m;
  }

  /**
   * Managers in the order they were added. Each dispatch below walks this order, so the earlier
   * manager wins when two could answer.
   */
  private final ArrayList<AbstractDeviceManager> iDeviceManagers;

  DeviceManagerFactory() {
    this.iDeviceManagers = new ArrayList<AbstractDeviceManager>();
  }

  private JDF_TProxyProvider iProxyProvider = null;

  JDF_TProxyProvider getProxyProvider() {
    return iProxyProvider;
  }

  void setProxyProvider(JDF_TProxyProvider m) {
    iProxyProvider = m;
    for (AbstractDeviceManager dm : iDeviceManagers) {
      dm.setProxyProvider(iProxyProvider);
    }
  }

  private JDF_TBSEventProvider iBSEventProvider;

  JDF_TBSEventProvider getBSEventProvider() {
    return iBSEventProvider;
  }

  void setBSEventProvider(JDF_TBSEventProvider m) {
    iBSEventProvider = m;
    for (AbstractDeviceManager dm : iDeviceManagers) {
      dm.setBSEventProvider(iBSEventProvider);
    }
  }

  private JMF_TOutgoingSignalHandler iOutgoingSignalHandler;

  JMF_TOutgoingSignalHandler getOutgoingSignalHandler() {
    return iOutgoingSignalHandler;
  }

  protected void setOutgoingSignalHandler(JMF_TOutgoingSignalHandler m) {
    iOutgoingSignalHandler = m;
    for (AbstractDeviceManager dm : iDeviceManagers) {
      dm.setOutgoingSignalHandler(iOutgoingSignalHandler);
    }
  }

  /**
   * Needs setClassLoader first, since the loader field starts out null. The class must be an
   * AbstractDeviceManager with an accessible no-argument constructor; otherwise loading,
   * instantiation or the cast fails. IDs are not checked for duplicates.
   */
  AbstractDeviceManager addDeviceManager(String deviceManagerID, String qualifiedClassName, String queue) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    Class c = iClassLoader.loadClass(qualifiedClassName);
    AbstractDeviceManager dm = (AbstractDeviceManager) c.newInstance();
    dm.setName(deviceManagerID);
    dm.setQueue(queue);
    dm.setProxyProvider(getProxyProvider());
    dm.setBSEventProvider(getBSEventProvider());
    dm.setOutgoingSignalHandler(getOutgoingSignalHandler());
    iDeviceManagers.add(dm);
    return  dm;
  }

  void start() {
    for (AbstractDeviceManager dm : iDeviceManagers) {
      dm.start();
    }
  }

  void stop() {
    for (AbstractDeviceManager dm : iDeviceManagers) {
      dm.stop();
    }
  }

  public void addKnownDevices(JDFMessage m, JDFDeviceList dl) {
    for (AbstractDeviceManager dm : iDeviceManagers) {
      dm.addKnownDevices(m, dl);
    }
  }

  /**
   * Stops at the first manager that fills the info and returns true. With no managers, or none
   * succeeding, it returns false.
   */
  public boolean fillDeviceInfo(JDFDeviceInfo dinfo, String deviceID, JDFAutoDeviceFilter.EnumDeviceDetails dd) {
    boolean res = false;
    for (AbstractDeviceManager dm : iDeviceManagers) {
      res = dm.fillDeviceInfo(dinfo,deviceID, dd);
      if (res){
        break;
      }
    }
    return res;
  }

  /**
   * Uses the same first-true rule as fillDeviceInfo: later managers never see a message that an
   * earlier one handled.
   */
  public boolean handleMessage(JDFMessage jdfMsg, JDFResponse jdfR) {
    boolean res = false;
    for (AbstractDeviceManager dm : iDeviceManagers) {
      res = dm.handleMessage(jdfMsg, jdfR);
      if (res) {
        return res;
      }
    }
    return res;
  }

  /**
   * Returns the first non-null device across the managers, or null when none knows the ID.
   */
  public JDF_TDevice getDevice(String deviceID) {
    JDF_TDevice res = null;
    for (AbstractDeviceManager dm : iDeviceManagers) {
      res = dm.getDevice(deviceID);
      if (res != null) {
        return res;
      }
    }
    return res;
  }
}
