package com.dorviza.jdf.core;

import java.net.URL;

/**
 * Interface declaration
 */
public interface JDF_IMiscInfoProvider {
  /**
   * Namespace URI and prefix shared by private extension attributes.
   */
  public String sPrivateNSURI    = "http://www.esko-graphics.com/EGSchema1_0";
  public String sPrivateNSPrefix = "eg";

  //~ Methods ----------------------------------------------------------------------------------------------------------

  // Return the APPID of the server
  public String GetAgentName();

  // Return the APPVERSION of the server
  public String GetAgentVersion();

  // Get the JMF WebAddress where answers or callbacks go to
  public URL GetJMFWebAddress();

  // Returns the "Author" name that want be put into the audittrail
  @Deprecated
  public String GetAuditAuthor();
}
