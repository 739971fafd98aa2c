package com.dorviza.jdf.core;

import java.util.ArrayList;

/**
 * Interface declaration
 */
public interface JDF_IFW {
  //~ Methods ----------------------------------------------------------------------------------------------------------

  // Called when modules should be started
  public void Start();

  // Called when modules should be stopped
  public void Stop();

  // Wait until thread that sends status messages have finished.
  public void WaitUntilDone();

  // Returns the config files to be loaded into the cache
  public ArrayList GetConfigFiles();
}
