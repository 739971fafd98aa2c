/*
 * Lets callers watch folders through one shared hot-folder engine, which is created and started
 * with two worker threads on the first WatchFolder call. Each listener is wrapped in a TWatcher
 * that passes on only type-1 events for its own folder, so a listener never sees another folder's
 * events. UnWatchFolder removes the wrapper and unregisters both the folder and its listener from
 * the engine.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.utl.hf.HF_IEventListener;
import com.ralletor.bg.core.server.utl.hf.HF_TEngine;
import com.ralletor.bg.core.server.utl.hf.HF_TEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class JDF_TFolderWatcher
{
  private ArrayList iWatchers = new ArrayList(10);
  private HF_TEngine iHFEngine;

  JDF_TFolderWatcher()
  {
  }

  public synchronized void WatchFolder(File aDir, HF_IEventListener aEvList)
    throws Exception
  {
    if ((aDir == null) || (aEvList == null))
      return;

    Object unusedA = null;
    Object unusedB = null;

    if (!(aDir.exists()))
    {
      aDir.mkdirs();
    }
    // Checked again because mkdirs can fail without throwing; the engine also needs the work
    // subfolder created below.
    if (!(aDir.exists()))
    {
      throw new Exception("Directory cannot be created:" + aDir);
    }
    File workDir = new File(aDir, "work");
    if (!(workDir.exists()))
    {
      workDir.mkdirs();
    }
    if (!(workDir.exists()))
    {
      throw new Exception("Directory cannot be created:" + workDir);
    }

    TWatcher watcher = new TWatcher(aDir, aEvList);
    this.iWatchers.add(watcher);

    if (this.iHFEngine == null)
    {
      this.iHFEngine = new HF_TEngine("JDF_TFolderWatcher");
      this.iHFEngine.SetMaxAntThreads(2);
      this.iHFEngine.Start();
    }
    this.iHFEngine.AddHotFolder(aDir, workDir, 20);
    this.iHFEngine.AddHFListener(watcher);
  }

  public synchronized void UnWatchFolder(File aDir)
  {
    Iterator iterator = this.iWatchers.iterator();
    while (iterator.hasNext())
    {
      TWatcher watcher = (TWatcher)iterator.next();
      // Matching uses File.equals on paths, so the folder must be given as it was in WatchFolder;
      // if nothing matches, nothing happens.
      if (watcher.iDir.equals(aDir))
      {
        iterator.remove();
        this.iHFEngine.UnHotFolder(aDir);
        this.iHFEngine.RemoveHFListener(watcher);
      }
    }
  }

  private static class TWatcher
    implements HF_IEventListener
  {
    private HF_IEventListener iList;
    private File iDir;

    TWatcher(File aDir, HF_IEventListener aListener)
    {
      this.iDir = aDir;
      this.iList = aListener;
    }

    public void HandleHFEvent(HF_TEvent aEv)
    {
      // Events of other types, and events for other folders, are dropped.
      if ((1 != aEv.GetType()) || (!(this.iDir.equals(aEv.GetHotFolder()))))
        return;
      this.iList.HandleHFEvent(aEv);
    }
  }
}
