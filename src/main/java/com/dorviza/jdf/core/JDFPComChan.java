package com.dorviza.jdf.core;

/**
 * Wrapper for ComChannel
 *
 */
public class JDFPComChan
{
  /**
   * Fields default to empty strings; StoreContact skips empty values.
   */
  public JDFPComChan()
  {
  }

  /**
   * The ChannelType
   */
  public String iChannelType = "";
  /**
   * The ChannelTypeDetails
   */
  public String iChannelTypeDetails = "";
  /**
   * The Locator
   */
  public String iLocator = "";
}
