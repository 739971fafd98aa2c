package com.dorviza.jdf.core;

/**
 * This JDF Processor class defines an employee name(s) and an optional
 * communication channel, stored as a jdf:Person element.
 */
public class JDFPPers {

  //-------------------------------------------------------
  //--                                                  ---
  //-- Public data
  //--                                                  ---
  //-------------------------------------------------------
  public String iFamilyName = "";     // the employee Family name
  /**
   * Empty by default so that StoreNotification writes an empty name rather than failing on null.
   */
  public String iFirstName = "";      // the employee Firstname
  /**
   * When set, all three string fields of the channel must be non-null; StoreNotification compares
   * each with equals.
   */
  public JDFPComChan iComChan = null; // the communication channel of the employee
}
