/*
 * Queues JDF work from hot folders, HTTP posts and audits, and runs it on background workers that
 * hand each request to a back end. ParseInfo builds configured hot folders and back-end factories
 * from XML. Configured folders go to a lazily created polling engine, and its events are forwarded
 * into the queue. Each factory's posted files get their own folder under the temp directory, which
 * is never added to the engine. The queue starts inactive: Start activates it and then starts the
 * workers and the engine. Stop deactivates it so the workers exit, and WaitUntilWorkersFinished
 * blocks until they have.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.ralletor.bg.core.server.utl.hf.HF_IEventListener;
import com.ralletor.bg.core.server.utl.hf.HF_TEngine;
import com.ralletor.bg.core.server.utl.hf.HF_TEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JDF_THotFolderHandler
  implements EB_IHandler
{
	private static final String sHttpHotFolder = ".httpposted";
  private static Logger sLogger = Logger.getLogger(JDF_THotFolderHandler.class);
  private JDF_TFW iFW;
  /**
   * Back-end factories by configured name; "Default" is the name used whenever no name is given.
   */
  private Hashtable iBackEndFactories;
  /**
   * Every known hot folder: configured ones, those added through the public AddHotFolder, and
   * those made for HTTP posts. Lookups scan it in insertion order.
   */
  private ArrayList iHotFolders;
  /**
   * HTTP-post hot folders keyed by factory name; its lock also guards creating them.
   */
  private Hashtable iHttpHotFolders;
  private HF_TEngine iHFEngine;
  private SimpleQueue iJDFQueue;
  /**
   * Created on the first Start with iNbrWorkers entries, then reused.
   */
  private TWorker[] iWorkers;
  private int iNbrWorkers;

  JDF_THotFolderHandler(JDF_TFW aFW)
  {
    this.iNbrWorkers = 1;
    this.iFW = aFW;
    this.iBackEndFactories = new Hashtable(5);
    this.iHotFolders = new ArrayList(10);
    this.iHttpHotFolders = new Hashtable(5);
    this.iJDFQueue = new SimpleQueue(100,20);
    // Stopped at once, so every submit path that checks IsActive drops its work until Start.
    this.iJDFQueue.StopWorking();
  }

  void SetNbrWorkers(int anInt)
  {
    // Only 1 or 2 workers are allowed; any other value, e.g. 3 or 0, falls back to 1. This has an
    // effect only before the first Start, because the worker array is built once.
    if (anInt > 2 || anInt <= 0)
    {
      this.iNbrWorkers = 1;
    }
    else
    {
      this.iNbrWorkers = anInt;
    }
  }

  ArrayList GetHotFolders()
  {
    // Returns the live list rather than a copy, so callers see and can change the handler's
    // folders.
    return this.iHotFolders;
  }

  Hashtable[] GetBSEventFilters()
  {
    // A single filter that matches exactly the events HandleEvent acts on: hot-folder removals.
    Hashtable[] filters = new Hashtable[1];
    filters[0] = new Hashtable(4);
    filters[0].put("Type", "Hotfolders");
    filters[0].put("Operation", "HFRemoved");
    return filters;
  }

  public void HandleEvent(Hashtable aTbl)
  {
    String type = (String)aTbl.get("Type");
    if (!("Hotfolders".equals(type)))
      return;
    String operation = (String)aTbl.get("Operation");
    BG_TURL id = (BG_TURL)aTbl.get("ID");
    // Removal matches on the ID, so events without one are ignored.
    if ((!("HFRemoved".equals(operation))) || (id == null))
      return;
    WhenBSHotFolderRemoved(id);
  }

  void Stop()
  {
    if (this.iHFEngine != null)
    {
      this.iHFEngine.Stop();
    }
    // Deactivating the queue makes the workers leave their loops, through either the IsActive
    // check or the not-active exception caught in run.
    this.iJDFQueue.StopWorking();
  }

  void WaitUntilWorkersFinished()
  {
    // There is nothing to wait for if Start never ran. Call this after Stop, otherwise each wait
    // lasts until the queue is stopped some other way.
    if (this.iWorkers == null)
      return;

    int i = 0;
    while (i < this.iWorkers.length)
    {
      this.iWorkers[i].WaitUntilDone();

      i += 1;
    }
  }

  void Start()
  {
    // Activated before the workers start, because each worker loop ends at once on an inactive
    // queue.
    this.iJDFQueue.StartWorking();
    StartHFWorkers();
    // The engine exists only after ParseInfo has added a HotFolder element whose input folder
    // exists or could be created.
    if (this.iHFEngine != null)
    {
      sLogger.info("Starting HotFolder engine...");
      this.iHFEngine.Start();
    }
    else
    {
      sLogger.info("HotFolder engine not started");
    }
  }

  private void StartHFWorkers()
  {
    // A later Start reuses the same workers and gives a new thread only to those whose previous
    // thread has ended.
    if (this.iWorkers == null)
    {
      this.iWorkers = new TWorker[this.iNbrWorkers];

      int i = 0;
      while (i < this.iWorkers.length)
      {
        this.iWorkers[i] = new TWorker("JDFPWorker_" + i);

        i += 1;
      }

    }

  	int i = 0;
    while (i < this.iWorkers.length)
    {
      this.iWorkers[i].Start();

      i += 1;
    }
  }

  private synchronized HF_TEngine GetHFEngine()
  {
    // Created on first use. THFForwarder is its only listener in this class, so every engine event
    // ends up in the queue.
    if (this.iHFEngine == null)
    {
      this.iHFEngine = new HF_TEngine("JDFHotfolders");
      this.iHFEngine.SetMaxAntThreads(2);
      this.iHFEngine.AddHFListener(new THFForwarder());
    }
    return this.iHFEngine;
  }

  private void Submit(Byte aType, File aJDFFile, HF_TFolder aHF, Object aCookie)
  {
    // Adds the entry without checking IsActive; callers that must not queue while stopped check it
    // themselves.
    this.iJDFQueue.AddQueueEntry(new HF_TRequest(aType,aJDFFile, aHF, aCookie));
  }

  private void Submit(File aJDFFile, HF_TFolder aHF, Object aCookie)
  {
    if (!(this.iJDFQueue.IsActive()))
      return;
    Submit(HF_TRequest.sProcessJDF, aJDFFile, aHF, aCookie);
  }

  private void Submit(File[] aJDFFiles, File aWorkDir)
  {
    // Matches aWorkDir against each folder's input directory, not its work directory, and yields
    // null when none matches.
    Submit(aJDFFiles, FindHotFolder(aWorkDir, true));
  }

  void Submit(File[] aJDFFiles, HF_TFolder aHF)
  {
    if (!(this.iJDFQueue.IsActive()))
      return;
    // Non-.jdf files are queued first, e.g. {a.jdf, a.pdf} becomes {a.pdf, a.jdf}.
    aJDFFiles = ReShuffle(aJDFFiles);

    int i = 0;
    while (i < aJDFFiles.length)
    {
      Submit(HF_TRequest.sProcessJDF, aJDFFiles[i], aHF, null);

      i += 1;
    }
  }

  void SubmitForAudit(File aJDFFile)
    throws Exception
  {
    // Queued with no hot folder, whether or not the queue is active.
    Submit(HF_TRequest.sAuditJDF, aJDFFile, null, null);
  }

  void SubmitPosted(JDF_TRFil[] aPost, String aNam, boolean aBalk)
  {
    // Null when the queue is inactive or the post is empty; in that case the post is dropped.
    HF_TRequest request = MakeHFRequest(aPost, aNam, aBalk);
    if (request == null)
      return;
    this.iJDFQueue.AddQueueEntry(request);
  }

  /**
   * Handles an aborted JDF directly, bypassing the work queue.
   * @param aPost the list of files associated with this post
   * @param aNam the name of the factory this post is directed to
   */
  void DoAbort(JDF_TRFil[] aPost, String aNam)
  {
    // Only the TWorker's DoIt is used and its thread is never started, so the abort runs on the
    // caller's thread without waiting behind queued entries. As with SubmitPosted, nothing happens
    // while the queue is inactive.
    HF_TRequest request = MakeHFRequest(aPost, aNam, true);
    if (request == null)
      return;
    TWorker worker = new TWorker("Abort JDFFile Worker");
    try
    {
      worker.DoIt(request);
    }
    catch (Throwable throwable)
    {
      // The request is non-null here, so aPost has at least one entry.
      sLogger.error("DoAbort failed for" + aPost[0].getFile(), throwable);
    }


  }

  private HF_TRequest MakeHFRequest(JDF_TRFil[] aPost, String aNam, boolean aBalk)
  {
    HF_TRequest request = null;
    if (this.iJDFQueue.IsActive())
    {
      JDF_TFileContext fileContext = MakeHFAndFileContext(aPost, aNam);
      if (fileContext != null)
      {
        // aBalk selects abort over process; the request's folder is the HTTP folder of the named
        // factory.
        request = new HF_TRequest((aBalk?HF_TRequest.sAbortJDF:HF_TRequest.sProcessJDF), fileContext, fileContext.getHotFolder());
      }
    }
    return request;
  }

  private JDF_TFileContext MakeHFAndFileContext(JDF_TRFil[] aPost, String aNam)
  {
    if ((aPost == null) || (aPost.length <= 0))
      return null;
    HF_TFolder hotFolder = GetHttpHotFolder(aNam);
    // The first posted file becomes the main file of the context; every file, including the first,
    // is then registered as a related file.
    JDF_TFileContext fileContext = new JDF_TFileContext(aPost[0].getFile(), hotFolder);

    int i = 0;
    while (i < aPost.length)
    {
      String cid = aPost[i].getCID();
      if ((cid == null) || (cid.length() <= 0))
      {
        // A missing or empty CID falls back to the file's position, e.g. the third file gets "2".
        cid = "" + i;
      }
      JDF_TRFil filInfo = fileContext.RegisterRelatedFile(aPost[i].getFile(), cid);
      filInfo.setOrigNam(aPost[i].getOrigNam());

      i += 1;
    }
    // Passes the first file's parent directory to RegisterTempDirWhenEmpty.
    fileContext.RegisterTempDirWhenEmpty(aPost[0].getFile().getParentFile());
    return fileContext;
  }

  void ReSubmitWaitEntry(File aJDFFile, Object aCookie)
  {
    try
    {
      sLogger.debug("Handling async JDF file:" + aJDFFile.toString());
      // A JDF no longer in wait is resumed already (at a start, ReExamineHFs has moved and queued it).
      if (!aJDFFile.isFile())
        return;
      // The file is expected in a work/wait folder, so its grandparent is matched against work
      // directories, e.g. /hf/work/wait/x.jdf looks up /hf/work. If nothing matches, the first
      // known folder is used.
      HF_TFolder hotFolder = FindHotFolder(aJDFFile.getParentFile().getParentFile(), false);
      if ((hotFolder == null) && (this.iHotFolders.size() > 0))
      {
        hotFolder = (HF_TFolder)this.iHotFolders.get(0);
      }
      if (hotFolder == null)
        return;
      File target = new File(hotFolder.getWorkDir(), aJDFFile.getName());
      sLogger.debug("Moving  " + aJDFFile + " to " + target);
      // If renaming fails, e.g. across file systems, DropInto is used instead; target is submitted
      // either way.
      if (!(aJDFFile.renameTo(target)))
      {
        JDF_TUtl.DropInto(aJDFFile, hotFolder.getWorkDir());
      }
      // Dropped if the queue is inactive; aCookie travels with the request.
      Submit(target, hotFolder, aCookie);
    }
    catch (Exception exception)
    {
      sLogger.error(this, exception);
    }
  }

  void ReExamineHFs()
  {
    // The configured folders are walked to the end before the HTTP part below, because
    // GetHttpHotFolder may add to iHotFolders, and an ArrayList iterator fails if its list changes
    // during iteration.
    Iterator iterator = this.iHotFolders.iterator();
    while (iterator.hasNext())
    {
      HF_TFolder hotFolder = (HF_TFolder)iterator.next();
      ReExamineDirs(hotFolder.getWaitDir(), hotFolder.getWorkDir(), hotFolder);
    }
    // HTTP folders are recovered only for factories whose work and wait directories already exist
    // on disk.
    Enumeration factoryNames = this.iFW.GetMiscFactoryNames();
    while (factoryNames.hasMoreElements())
    {
      String factoryName = (String)factoryNames.nextElement();

      File location = GetHttpHotFolderLocation(factoryName);
      if (!(location.exists()))
        continue;
      File workDir = new File(location, "work");
      File waitDir = new File(workDir, "wait");
      if ((!(workDir.exists())) || (!(waitDir.exists())))
        continue;
      ReExamineDirs(waitDir, workDir, GetHttpHotFolder(factoryName));
    }
  }

  private void ReExamineDirs(File aWaitDir, File aWorkDir, HF_TFolder aHF)
  {
    // Wait files are moved back to work first, so the work scan below queues them too; a file
    // whose rename fails stays in wait.
    File[] waitFiles  = aWaitDir.listFiles();
    if (waitFiles != null)
    {
      int i = 0;
      while (i < waitFiles.length)
      {
        if (waitFiles[i].isFile())
        {
          waitFiles[i].renameTo(new File(aWorkDir, waitFiles[i].getName()));
        }
        i += 1;
      }

    }

    File[] workEntries = aWorkDir.listFiles();
    if (workEntries != null)
    {
      // Only plain files are queued; subdirectories such as wait are skipped.
      ArrayList fileList = new ArrayList(workEntries.length + 1);

      int j = 0;
      while (j < workEntries.length)
      {
        if (workEntries[j].isFile())
        {
          fileList.add(workEntries[j]);
        }
        j += 1;
      }

      File[] workFiles = new File[fileList.size()];
      fileList.toArray(workFiles);
      workFiles = ReShuffle(workFiles);
      j = 0;
      while (j < workFiles.length)
      {
        // Uses the Submit that does not check IsActive, so these entries are added even while the
        // queue is inactive.
        Submit(HF_TRequest.sProcessJDF,workFiles[j], aHF, "Boot-ReExamine");

        j += 1;
      }
    }
  }

  /**
   * Reorders the files so that all non-.jdf files come before the .jdf files.
   */
  private File[] ReShuffle(File[] aJDFFiles)
  {
    // Arrays of 0 or 1 entries come back unchanged as the same array. Otherwise a new array keeps
    // the original order within each group, e.g. {a.jdf, x.pdf, b.jdf, y.xml} gives {x.pdf, y.xml,
    // a.jdf, b.jdf}.
    if (aJDFFiles.length <= 1)
      return aJDFFiles;

    ArrayList otherFiles = new ArrayList(aJDFFiles.length);
    ArrayList jdfFiles = new ArrayList(aJDFFiles.length);

    int i = 0;
    while (i < aJDFFiles.length)
    {
      if (aJDFFiles[i].getName().endsWith(".jdf"))
      {
        jdfFiles.add(aJDFFiles[i]);
      }
      else
      {
        otherFiles.add(aJDFFiles[i]);
      }
      i += 1;
    }

    File[] result = new File[aJDFFiles.length];
    i = 0;
    Iterator iterator = otherFiles.iterator();
    while (iterator.hasNext())
    {
      result[i] = ((File)iterator.next());
      i += 1;
    }
    iterator = jdfFiles.iterator();
    while (iterator.hasNext())
    {
      result[i] = ((File)iterator.next());
      i += 1;
    }
    return result;
  }

  private File GetHttpHotFolderLocation(String aNam)
  {
    // Yields <temp dir>/.httpposted/<aNam>, the root of that factory's in, out and work folders.
    File location = new File(this.iFW.GetTempDir(),".httpposted");
    location = new File(location, aNam);
    return location;
  }

  private HF_TFolder GetHttpHotFolder(String aNam)
  {
    HF_TFolder hotFolder = null;

    Hashtable httpHotFolders = this.iHttpHotFolders;
    // Held during both lookup and creation, so two callers asking for the same name get one
    // folder.
    synchronized (httpHotFolders)
    {
      hotFolder = (HF_TFolder)this.iHttpHotFolders.get(aNam);
      if (hotFolder == null)
      {
        File location = GetHttpHotFolderLocation(aNam);
        File inDir = new File(location, "in");
        File outDir = new File(location, "out");
        File workDir = new File(location, "work");
        if (!(inDir.exists()))
        {
          inDir.mkdirs();
        }
        if (!(outDir.exists()))
        {
          outDir.mkdirs();
        }
        if (!(workDir.exists()))
        {
          workDir.mkdirs();
        }
        // The poll interval is Integer.MAX_VALUE and the folder is marked not enableable; it is
        // never added to the engine and gets work only through this handler's submit paths.
        hotFolder = new HF_TFolder(inDir, outDir, workDir, 2147483647);
        hotFolder.SetMiscFactory(this.iFW.GetMiscFactory(aNam));

        hotFolder.SetEnableable(false);
        // Gets the Default back end, so a Default factory must be registered before the first
        // post, or an error is logged.
        InstallBackEnd(hotFolder, null, null);
        // Also added to iHotFolders so that FindHotFolder and ReSubmitWaitEntry can locate it.
        this.iHotFolders.add(hotFolder);
        this.iHttpHotFolders.put(aNam, hotFolder);
      }
    }
    return hotFolder;
  }

  HF_TFolder FindHotFolder(File aWorkDir, boolean aInput)
  {
    HF_TFolder hotFolder = null;

    Iterator iterator = this.iHotFolders.iterator();
    // Returns the first folder whose input directory (aInput true) or work directory equals
    // aWorkDir, or null.
    while ((hotFolder == null) && (iterator.hasNext()))
    {
      hotFolder = (HF_TFolder)iterator.next();
      if (!(aWorkDir.equals(aInput?hotFolder.getInputDir():hotFolder.getWorkDir())))
        hotFolder = null;
    }

    return hotFolder;
  }

  private void WhenBSHotFolderRemoved(BG_TURL aURL)
  {
    HF_TFolder hotFolder = null;

    Iterator iterator = this.iHotFolders.iterator();
    // Only the first folder with a matching remote ID is removed.
    while ((hotFolder == null) && (iterator.hasNext()))
    {
      hotFolder = (HF_TFolder)iterator.next();
      if (aURL.equals(hotFolder.GetRemoteID()))
      {
        iterator.remove();
        sLogger.info(" Removed hotfolder:" + hotFolder.GetRemoteID());
      }
      else
      {
        hotFolder = null;
      }

    }

  }

  HF_TFolder AddHotFolder(File aInput, File aOutput, File aWork, int aPollIntMs)
  {
    sLogger.info(" Adding (BS) HotFolder:" + aInput);
    // Uses the default misc factory and the Default back end, and is not registered with the
    // polling engine.
    return AddHotFolder(aInput, aOutput, aWork, aPollIntMs, null, null, null);
  }

  private HF_TFolder AddHotFolder(File aInput, File aOutput, File aWork, int aPollIntMs, JDF_TMiscFactory aFactory, String aName, Element aCfgEl)
  {
    if (aFactory == null)
    {
      aFactory = this.iFW.GetMiscFactory(null);
    }
    HF_TFolder hotFolder = new HF_TFolder(aInput, aOutput, aWork, aPollIntMs);
    hotFolder.SetMiscFactory(aFactory);
    InstallBackEnd(hotFolder, aName, aCfgEl);
    this.iHotFolders.add(hotFolder);
    return hotFolder;
  }

  private HF_IBackEnd CreateBackEnd(String aName, Element aCfgEl)
    throws Exception
  {
    HF_IBackEnd backEnd = null;
    // Null when no factory is registered under aName. Factories come from HotFolderBackEnds in
    // ParseInfo, so a folder parsed before its back end gets none, and InstallBackEnd logs an
    // error.
    HF_IBackEndFactory backEndFactory = (HF_IBackEndFactory)this.iBackEndFactories.get(aName);
    if (backEndFactory != null)
    {
      backEnd = backEndFactory.GetBackEndForHotFolder(aCfgEl);
    }
    return backEnd;
  }

  private void InstallBackEnd(HF_TFolder aHF, String aBackEndFac, Element aCfgEl)
  {
    // A null or empty name falls back to "Default".
    if ((aBackEndFac == null) || (aBackEndFac.length() <= 0))
    {
      aBackEndFac = "Default";
    }
    try
    {
      HF_IBackEnd backEnd = CreateBackEnd(aBackEndFac, aCfgEl);
      if (backEnd != null)
      {
        aHF.SetBackEnd(backEnd);
      }
      else
      {
        sLogger.error("No BackEnd found:" + aBackEndFac);
      }
    }
    catch (Throwable throwable)
    {
      // Failures are only logged; the folder is still added to the list without a back end.
      sLogger.error("BackEnd installation for HotFolder failed:" + aBackEndFac, throwable);
    }
  }

  private HF_TFolder AddHotFolder(Element aHFEl)
  {
    String inputPath = JDF_TUtl.GetTextOfChild(aHFEl, "Input");
    // Each path is resolved through the framework's template before use.
    inputPath = this.iFW.iIntTmpl.Resolve(inputPath);
    String outputPath = JDF_TUtl.GetTextOfChild(aHFEl, "Output");
    outputPath = this.iFW.iIntTmpl.Resolve(outputPath);
    String backEndName = JDF_TUtl.GetTextOfChild(aHFEl, "BackEnd");
    Element cfgEl = JDF_TUtl.GetChildEl(aHFEl, "Config-inline");

    int i = JDF_TUtl.GetTextOfChildAsInt(aHFEl, "PollIntervalMs");
    String workPath = JDF_TUtl.GetTextOfChild(aHFEl, "Work");
    workPath = this.iFW.iIntTmpl.Resolve(workPath);
    File inputDir = new File(inputPath);
    File outputDir = new File(outputPath);
    File workDir = new File(workPath);

    // Only an input folder that is missing and cannot be created aborts, returning null; output
    // and work folders are created on a best-effort basis.
    if (!(inputDir.exists()))
    {
      inputDir.mkdirs();
      if (!(inputDir.exists()))
      {
        sLogger.error("Problem creating folder (to become (XML) hotfolder):" + inputDir);
        return null;
      }

      sLogger.info(" Created folder to become (XML) hotfolder:" + inputDir);
    }
    if (!(outputDir.exists()))
    {
      outputDir.mkdirs();
    }
    if (!(workDir.exists()))
    {
      workDir.mkdirs();
    }

    sLogger.info(" Adding (XML) hotfolder:" + inputPath);
    Attr processorAttr = aHFEl.getAttributeNode("JDFProcessor");
    String processorName = null;
    if (processorAttr != null)
    {
      processorName = processorAttr.getValue();
    }
    HF_TFolder hotFolder = AddHotFolder(inputDir, outputDir, workDir, i, this.iFW.GetMiscFactory(processorName), backEndName, cfgEl);

    Element idleTimesEl = JDF_TUtl.GetChildEl(aHFEl, "IdleTimes");
    if (idleTimesEl != null)
    {
      // Holds Beg and End values alternately, e.g. two intervals give [beg1, end1, beg2, end2].
      ArrayList idleTimes = new ArrayList(10);

      NodeList intervals = idleTimesEl.getElementsByTagName("Interval");
      int j = 0;
      while (j < intervals.getLength())
      {
        Element intervalEl = (Element)intervals.item(j);
        idleTimes.add(JDF_TUtl.GetTextOfChild(intervalEl, "Beg"));
        idleTimes.add(JDF_TUtl.GetTextOfChild(intervalEl, "End"));

        j += 1;
      }

      if (idleTimes.size() > 0)
      {
        String[] idleTimesArray = new String[idleTimes.size()];
        idleTimes.toArray(idleTimesArray);
        hotFolder.SetIdleTimes(idleTimesArray);
      }
    }

    HF_TEngine engine = GetHFEngine();
    try
    {
      if (hotFolder.IsEnableable())
      {
        // The poll interval is passed as interval/1000 + 1, e.g. 2500 gives 3 and 0 gives 1.
        // SetHot is reached only if this registration did not throw.
        engine.AddHotFolder(hotFolder.getInputDir(), hotFolder.getWorkDir(), hotFolder.getPollInterval() / 1000 + 1, hotFolder.GetIdleTimes());
        hotFolder.SetHot();
      }
    }
    catch (Throwable throwable)
    {
      sLogger.error("HotFolder setup failed:", throwable);
    }

    return hotFolder;
  }

  private void AddHotFolderBackEnd(Element aBEEl)
  {
    String name = JDF_TUtl.GetTextOfChild(aBEEl, "Name");
    String className = JDF_TUtl.GetTextOfChild(aBEEl, "Class");
    try
    {
      // The class is loaded through the framework and built with its no-argument constructor; a
      // later entry with the same Name replaces an earlier one.
      HF_IBackEndFactory backEndFactory = (HF_IBackEndFactory)this.iFW.LoadClass(className).newInstance();
      this.iBackEndFactories.put(name, backEndFactory);
    }
    catch (Throwable throwable)
    {
      sLogger.error("HotFolderBackEnd Factory failed:" + name, throwable);
    }
  }

  /**
   * aEnvel can be root element of either
   * <HotFolders> or <HotFolderBackEnds> element
   * @param aEnvel the root element to parse
   */
  void ParseInfo(Element aEnvel)
  {
    String nodeName = aEnvel.getNodeName();

    if (nodeName.equals("HotFolders"))
    {
      // getElementsByTagName also finds nested elements, so every HotFolder anywhere below the
      // root is added; the returned folder is not used.
      NodeList nodeList = aEnvel.getElementsByTagName("HotFolder");
      int i = 0;
      while (i < nodeList.getLength())
      {
        AddHotFolder((Element)nodeList.item(i));

        i += 1;
      }
    }
    else
    {
      if (!(nodeName.equals("HotFolderBackEnds")))
        return;
      NodeList nodeList = aEnvel.getElementsByTagName("HotFolderBackEnd");

      int j = 0;
      while (j < nodeList.getLength())
      {
        AddHotFolderBackEnd((Element)nodeList.item(j));

        j += 1;
      }
    }
  }

  private class THFForwarder
    implements HF_IEventListener
  {

    public void HandleHFEvent(HF_TEvent aEv)
    {
      // Every engine event becomes process requests for its files, with non-.jdf files first;
      // events are dropped while the queue is inactive.
      JDF_THotFolderHandler.this.Submit(aEv.GetFiles(), aEv.GetHotFolder());
    }
  }

  private class TWorker
    implements Runnable, PropertyChangeListener
  {
    private String iName;
    private Thread iThread;

    TWorker(String aName)
    {
      this.iName = aName;
    }

    void Start()
    {
      // Ignored while a thread is running. Daemon threads do not keep the JVM alive.
      if (this.iThread != null)
        return;
      this.iThread = new Thread(this, this.iName);
      this.iThread.setDaemon(true);
      this.iThread.start();
    }

    synchronized void WaitUntilDone()
    {
      // Waits on this worker's monitor until run clears iThread, swallowing interrupts and
      // resuming the wait. Returns at once if the worker was never started.
      while (this.iThread != null)
      {
        try
        {
          wait();
        }
        catch (Throwable throwable)
        {
        }
      }
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
      if ( !("JCPC".equals(evt.getPropertyName())) )
        return;

    }


    public void run()
    {
      boolean keepRunning = true;

      // Registered with the framework for the whole life of the loop and removed after it.
      JDF_THotFolderHandler.this.iFW.addPropertyChangeListener(this);
      while (keepRunning && JDF_THotFolderHandler.this.iJDFQueue.IsActive())
      {

        try
        {
          // The not-active exception ends the loop, while any other error from a request is logged
          // and the loop continues with the next entry.
          DoIt((HF_TRequest)JDF_THotFolderHandler.this.iJDFQueue.GetHeadEntry());
        }
        catch (SimpleQueueNotActiveException notActiveException)
        {
          keepRunning = false;
        }
        catch (Throwable throwable)
        {
          JDF_THotFolderHandler.sLogger.error(this, throwable);
        }
      }
      JDF_THotFolderHandler.this.iFW.removePropertyChangeListener(this);

      // Cleared under the lock and followed by notifyAll, so WaitUntilDone wakes and sees that the
      // thread is gone.
      synchronized (this)
      {
        this.iThread = null;
        notifyAll();
      }
    }

    private void DoIt(HF_TRequest aRequest)
      throws Exception
    {
      HF_TFolder hotFolder = aRequest.GetHotFolder();
      HF_IBackEnd backEnd = null;
      // Requests without a folder, such as audits, ask the Default factory for a back end on every
      // request.
      if (hotFolder != null)
      {
        backEnd = hotFolder.GetBackEnd();
      }
      else
      {
        backEnd = JDF_THotFolderHandler.this.CreateBackEnd("Default", null);
      }
      if (backEnd != null)
      {
        backEnd.Handle(aRequest);
      }
      else
      {
        // The request is dropped after logging; it is not requeued.
        JDF_THotFolderHandler.sLogger.error("Request ignored: no backend for no queue.");
      }
    }
  }
}
