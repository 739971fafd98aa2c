package com.dorviza.jdf.core;

import java.io.File;

/**
 * A hot folder
 */
public class HF_TFolder
{
  /**
   * ctor
   *
   * @param inputDir
   * @param outputDir
   * @param workDir
   * @param pollInterval
   */
  public HF_TFolder(File inputDir, File outputDir, File workDir, int pollInterval)
  {
    iInp = inputDir;
    iOut = outputDir;
    iWork = workDir;
    iPoll = pollInterval;
  }

  /**
   * returns the polling interval
   *
   * @return
   */
  public int getPollInterval()
  {
    return iPoll;
  }

  /**
   * returns the incoming jdf files dir
   *
   * @return
   */
  public File getInputDir()
  {
    return iInp;
  }

  /**
   * returns the work dir
   *
   * @return
   */
  public File getWorkDir()
  {
    return iWork;
  }

  /**
   * returns the outgoing jdf dir
   *
   * @return
   */
  public File getOutputDir()
  {
    return iOut;
  }

  /**
   * returns if this watchfolder is currently active (= enabled)
   *
   * @return true if hot
   */
  boolean isHot()
  {
    return iHot;
  }

  /**
   * activate this h/f
   */
  public void SetHot()
  {
    iHot = true;
  }

  /**
   * @return true if we may enable in the future or false if we may never enable
   */
  public boolean IsEnableable()
  {
    return iEnableable;
  }

  /**
   * @param m true if we may enable in the future or false if we may never enable
   */
  void SetEnableable(boolean m)
  {
    iEnableable = m;
  }

  /**
   * sets the idle times
   * @param m
   */
  void SetIdleTimes(String[] m)
  {
    iIdleTimes = m;
  }

  /**
   * @param m obj which uniquely identifies us on remote server within session
   */
  public void SetRemoteID(Object m)
  {
    iRemoteID = m;
  }

  /**
   * @return idle times stringarray
   */
  public String[] GetIdleTimes()
  {
    return iIdleTimes;
  }

  /**
   * @return obj which uniquely identifies us on remote server within session
   */
  public Object GetRemoteID()
  {
    return iRemoteID;
  }

  /**
   * @return the wait subdir, created if missing
   */
  public File getWaitDir()
  {
    // Creates the wait subdirectory on demand; a failed mkdirs is ignored and the path is still
    // returned.
    File m = new File(iWork, "wait");
    if (!m.exists())
    {
      m.mkdirs();
    }
    return m;
  }

  /**
   * The JDFInput directory
   */
  File iInp;
  /**
   * The JDFOutput directory
   */
  File iOut;
  /**
   * Our work dir or base (if subdirs)
   */
  File iWork;

  /**
   * The idle times of this HF_TFolder
   */
  String[] iIdleTimes;

  /**
   * Polling interval
   */
  int iPoll = 2000;

  /**
   * Am I active?
   */
  boolean iHot = false;
  /**
   * am I enableable?
   */
  boolean iEnableable = true;
  /**
   * object which uniquely identifies us on remote server within session
   */
  Object iRemoteID;
  private JDF_TMiscFactory iMiscFactory;
  private HF_IBackEnd iBackEnd;

  /**
   * @param m Set the factory which makes the JDF processors
   */
  void SetMiscFactory(JDF_TMiscFactory m)
  {
    iMiscFactory = m;
  }

  /**
   * @param m Set the HF_IBackEnd which handles incoming commands
   */
  void SetBackEnd(HF_IBackEnd m)
  {
    iBackEnd = m;
  }

  /**
   * Get the HF_IBackEnd which handles incoming commands
   *
   * @return
   */
  HF_IBackEnd GetBackEnd()
  {
    return iBackEnd;
  }

  /**
   * Makes a JDF processor named after the input dir
   */
  JDFProcessor GetJDFProcessor(JDF_TFW.TJobCreationParams jCP, JDF_TFW.TPagesParams pp)
  {
    // The processor is named after the input directory's last path element; requires
    // SetMiscFactory first.
    return iMiscFactory.MakeJDFProcessor(jCP, pp, iInp.getName());
  }
}
