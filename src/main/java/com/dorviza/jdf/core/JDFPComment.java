package com.dorviza.jdf.core;

/**
 * Wrapper for Comment
 *
 */
public class JDFPComment
{
  /**
   * Fields default to null.
   */
  public JDFPComment()
  {
  }

  /**
   * The Commstr
   */
  public String iCommstr = null;
  /**
   * The Name
   */
  public String iName = null;
}
