package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

import java.io.File;

/**
 * A request for a hot folder
 */
public class HF_TRequest extends SimpleQueueEntry
{

  /**
   * Request types for the 3 possible actions on HF:
   * run JDF,
   * audit JDF
   * abort JDF
   */
  final static Byte sProcessJDF = new Byte((byte) 1);
  final static Byte sAuditJDF = new Byte((byte) 2);
  final static Byte sAbortJDF = new Byte((byte) 3);

  private JDF_TFileContext iFileContext;
  private File iJDFFile;	        //  the file name
  private HF_TFolder iHF;	//  the HF info and the back-end
  private Object iTrigger;

  /**
   * @param type
   * @param jdfFile
   * @param hf
   * @param trigger
   */
  HF_TRequest(Byte type, File jdfFile, HF_TFolder hf, Object trigger)
  {
    // The type byte is one of the three constants above and travels as the queue entry's key.
    super(type);
    iJDFFile = jdfFile;
    iHF = hf;
    iTrigger = trigger;
  }

  /**
   * @param type
   * @param jdfFileContext
   * @param hf
   */
  HF_TRequest(Byte type, JDF_TFileContext jdfFileContext, HF_TFolder hf)
  {
    super(type);
    iFileContext = jdfFileContext;
    iHF = hf;
  }

  /**
   * @return the JDF file
   */
  File GetJDFFile()
  {
    return iJDFFile;
  }

  /**
   * @return the hot folder
   */
  HF_TFolder GetHotFolder()
  {
    return iHF;
  }

  /**
   * @return the file context, created from the JDF file if not given
   */
  public JDF_TFileContext GetFileContext()
  {
    JDF_TFileContext m = iFileContext;
    // A context is built lazily only when none was given, a folder is known and the file still
    // exists; otherwise null may be returned.
    if ((iFileContext == null) && (iHF != null) && iJDFFile.exists())
    {
      m = new JDF_TFileContext(iJDFFile, iHF);
    }
    // The trigger is reapplied on every call, also to a context given to the constructor.
    if ((iTrigger != null) && (m != null))
    {
      m.SetTrigger(iTrigger);
    }
    return m;
  }

}
