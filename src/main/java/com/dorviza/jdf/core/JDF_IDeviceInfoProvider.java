package com.dorviza.jdf.core;

import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.jmf.JDFDeviceInfo;

public interface JDF_IDeviceInfoProvider {
  // Return a DeviceInfo for the Device with Id DeviceId. See JMF.DeviceInfo (Jdflib) for details on how to use this class. The
  // status value should be always filled in.
  //~ Methods ----------------------------------------------------------------------------------------------------------

  public boolean fillDeviceInfo(JDFDeviceInfo m, String DeviceId, JDFAutoDeviceFilter.EnumDeviceDetails eDeviceDetails);

  /**
   * Looks up the device known under the given id, as used when filling device info.
   */
  public JDF_TDevice getDevice(String deviceid);
}
