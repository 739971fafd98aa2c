package com.dorviza.jdf.core;

import java.io.File;

import org.cip4.jdflib.core.JDFDoc;

/**
 * Implementations receive each JDF file and its parsed document before processing starts; throwing
 * reports the failure to the caller.
 */
public interface JDF_IAuditor {
  /**
   * Called before anything is done with the jdf file. This enables you to make copies of the file (or extract some
   * settings) for future reference.
   * @param pJDFFile is the jdf file which will be used
   * @param pJDFDoc the document read from the jdf file
   * @throws Exception if something went wrong
   */
  public void audit(File pJDFFile, JDFDoc pJDFDoc) throws Exception;
}
