package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.io.FilenameFilter;

/** 
  * Tests if a specified file should be included in a file list,
  * based on the tail of its name.
  */
public class UTL_TFileNameTailFilter implements FilenameFilter
{
  /**
   * The accept test fails with an exception while this is null.
   */
  private String iTail;

  private boolean iIgnoreCase;

  public UTL_TFileNameTailFilter(String tail, boolean ignoreCase)
  {
    iTail = tail;
    iIgnoreCase = ignoreCase;
  }

  /**
   * This constructor matches the tail regardless of case.
   */
  public UTL_TFileNameTailFilter(String tail)
  // Ignore case by default
  {
    this(tail, true);
  }



  public String GetTail()
  {
    return iTail;
  }

  public void SetTail(String s)
  {
    iTail = s;
  }

  public void SetIgnoreCase(boolean b)
  {
    iIgnoreCase = b;
  }

//--- java.io.FilenameFilter methods ---------------

  /**
   * This method compares the tail of a file name with a fixed tail.
   *
   * @param dir the directory in which the file is found.
   * @param name the name of the file.
   * @return true if the name ends with a fixed tail,
   *         otherwise it returns false
   */
  public boolean accept(File dir,String name)
  {
    // length of the tail:
    int len = iTail.length();
    // test if name matches
    return iTail.regionMatches(iIgnoreCase, 0, name, name.length()-len, len);
  }
}
