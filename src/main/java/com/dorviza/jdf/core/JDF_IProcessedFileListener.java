/*
 * Callback contract for a file event delivered as an untyped Hashtable; the short string constants
 * are public names shared by the callers and implementers of this interface.
 */
package com.dorviza.jdf.core;

import java.util.Hashtable;

/**
 * Interface declaration
 */
public interface JDF_IProcessedFileListener {
  public final static String sType = "Typ";
  public final static String sFile = "Fil";
  public final static String sProcessedFile = "PFDone";
  public final static String sProcessedFileASync = "PFASync";
  public final static String sBSTaskIds = "BSTIDS";

  //~ Methods ------------------------------------------------------------------------------------

  public void FileProcessed(Hashtable aFileEvent);
}
