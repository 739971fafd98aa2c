package com.dorviza.jdf.core;

/**
 * Wrapper for Company
 *
 */
public class JDFPComp
{
  /**
   * Name defaults to an empty string.
   */
  public JDFPComp()
  {
  }

  /**
   * The OrganizationName
   */
  public String iOrganizationName = "";
}
