package com.dorviza.jdf.core;

/**
 * Wrapper for Address
 *
 */

public class JDFPAddr
{
  /**
   * Fields default to empty strings, not null.
   */
  public JDFPAddr()
  {
  }

  /**
   * The City
   */
  public String iCity = "";
  /**
   * The Country
   */
  public String iCountry = "";
  /**
   * The CountryCode
   */
  public String iCountryCode = "";
  /**
   * The Street
   */
  public String iStreet = "";
}
