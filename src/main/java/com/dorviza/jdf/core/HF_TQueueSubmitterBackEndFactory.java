/*
 * Forwards hot-folder files to a named queue through the framework's JMF controller instead of
 * processing them in place. The queue name comes from the folder's "Queue" config child and
 * defaults to "CPU_HF". For a process request the file is moved into the queue's work directory
 * and unpacked unless it ends in .jdf; XML, MIME and ZIP are detected from the leading bytes. The
 * files are then wrapped in a submission JMF and passed to ProcessJMF, and a failed or rejected
 * submission moves them to the hot folder's output directory. Audit requests go to the framework's
 * audit handler, and their failures become alert events.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.dorviza.jdf.clt.JMF_TJMFGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFResponse;
import org.w3c.dom.Element;

public class HF_TQueueSubmitterBackEndFactory implements HF_IBackEndFactory
{

  private static Logger sLogger = Logger.getLogger(HF_TQueueSubmitterBackEndFactory.class);
  private JDF_TFW iFW;

  public HF_TQueueSubmitterBackEndFactory()
  {
    iFW = JDF_TFW.GetInstance();
  }

  public HF_IBackEnd GetBackEndForHotFolder(Element cfg)
  {
    // This default is used when cfg is null, when the Queue child is empty or absent, or when
    // reading it throws.
    String que = "CPU_HF";
    if (cfg != null) {
      try {
        String q = JDF_TUtl.GetTextOfChild(cfg, "Queue");
        if (q != null && q.length() > 0) {
          que = q;
        }
      }
      catch (Throwable t) {
        sLogger.error("Unexpected config info for hotfolder.", t);
      }
    }
    TQueueSubmitterBackEnd be = new TQueueSubmitterBackEnd(que, iFW);
    return be;
  }

  ////////////////////////////////////////////////////////////////////////////
  private static class TQueueSubmitterBackEnd implements HF_IBackEnd
  {
    private JMF_IController iJMFController;
    private String iQueue;
    private JDF_TFW iFW;
    private JMF_TJMFGenerator iJMFGenerator;
    private File iDir;
    /**
     * These extensions are passed to the MIME handler when a multipart submission is parsed.
     */
    private final static String[] sMPRelatedExt = { ".jdf", ".data", }; 

    private TQueueSubmitterBackEnd(String q, JDF_TFW v)
    {
      iQueue = q;
      iFW = v;
      iJMFController = iFW.GetJMFController();
      // Each back end gets its own generator, which builds the submission JMF from the argument
      // array in DoProcessJDF.
      iJMFGenerator = new JMF_TJMFGenerator("HOTFOLDERFORWARDER");
    }

    public void Handle(HF_TRequest req) throws Exception
    {
      // This dispatches like the default back end: a non-Byte task throws, and unknown commands
      // are ignored.
      Byte cmd = (Byte)req.GetTaskDescription();
      if (HF_TRequest.sProcessJDF.equals(cmd)) {
        DoProcessJDF(req);
      }
      else if (HF_TRequest.sAbortJDF.equals(cmd)) {
        DoAbortJDF(req);
      }
      else if (HF_TRequest.sAuditJDF.equals(cmd)) {
        DoAuditJDF(req.GetJDFFile());
      }
    }

    private void DoAuditJDF(File fil)
    {
      try {
        JDF_TAuditHandler ah = iFW.GetAuditHandler();
        ah.HandleAudit(fil);
      }
      catch (Exception e) {
        // Exceptions are logged here and never leave Handle. Errors while sending the alert are
        // swallowed.
        sLogger.error("Problem in DoAuditJDF for " + fil, e);
        try { // report the failure as an alert event
          String mesg = BG_TStreamException.MessageFrom("", e);
          Hashtable alert = EB_TSender.CreateAlertEvent(
            "HotFolders",
            "AuditJDF:" + fil.toString(), null, mesg, null);
          EB_TSender.ConfigAlertEvent(alert, Boolean.FALSE, Boolean.TRUE);
          iFW.SendEvent(alert);
        }
        catch (Throwable t) {
          // we did what we could ...
        }
      }
    }

    private void DoAbortJDF(HF_TRequest req)
    {
      sLogger.error("Da had ik nu nie verwacht zulle.");
    }

    private File GetDestDir()
    {
      // The directory resolves to <central "qws" dir>/<queue>/work. It is created if missing, and
      // it is cached in iDir so later calls skip this block. The "_do_not_delete_" marker file is
      // written each time the block runs.
      if (iDir == null) {
        synchronized (this) {
          JMF_IQueueController qc = iJMFController.GetQueueController();
          File qd = new File(qc.GetCentralDir("qws"), iQueue);
          iDir = new File(qd, "work");
          if (!iDir.exists()) {
            iDir.mkdirs();
          }
          JDF_TUtl.CreateDummyFile(new File(iDir, "_do_not_delete_"));
        }
      }
      return iDir;
    }

    private void DoProcessJDF(HF_TRequest req)
    {
      HF_TFolder hf = req.GetHotFolder();
      JDF_TFileContext fc = req.GetFileContext();
      File incFile = fc.getIncomingFile();
      File destDir = GetDestDir();
      File destFile = new File(destDir, incFile.getName());
      // MoveFile returns null on success and an error text otherwise. On failure incFile becomes
      // null and nothing further happens to the request.
      String err = JDF_TUtl.MoveFile(incFile, destFile);
      if (err != null) {
        sLogger.error("Problem moving incoming file " + incFile + " towards " + destDir + " :" + err);
        incFile = null;
      }
      else {
        incFile = destFile;
      }
      if (incFile != null) {
        // zip/mime submissions are unpacked here;
        // if that fails, the file is moved to the output dir
        Object[] fils = null;
        // The check ignores case, so "job.JDF" is not unpacked and becomes the single entry of the
        // file list.
        if (!incFile.getName().toUpperCase().endsWith(".JDF")) {
          // Unpacked files are placed in the same work directory as the moved submission.
          fc.SetTempDirToUse(destDir);
          try {
            fils = UnPack(incFile, destDir);
          }
          catch (Throwable t) {
            sLogger.error("UnPacking failed for " + incFile);
            if (sLogger.isDebugEnabled()) {
              sLogger.error("Reason:", t);
            }
          }
        }
        else {
          fils = new Object[1];
          fils[0] = new JDF_TRFil("__THE_JDF__", incFile).toArray();
        }
        if (fils != null && fils.length > 0) {
          // Each list entry is an array holding the File at index 0 and a label at index 1. The
          // first entry is taken as the JDF (for ZIPs ReOrder puts a .jdf first), and its label is
          // forced to "__THE_JDF__".
          Object[] arr = (Object[])fils[0];
          File jdfFile = (File)arr[0];
          arr[1] = "__THE_JDF__";
          // The generator arguments are the command "sqe_hf", the queue name, the JDF path in the
          // work directory, and that file's name resolved against the hot folder's output
          // directory.
          String[] args = new String[4];
          args[0] = "sqe_hf";
          args[1] = iQueue;
          args[2] = jdfFile.toString();
          args[3] = new File(hf.getOutputDir(), jdfFile.getName()).toString();
          // ok, now just use the standard interface
          boolean moveFilesToOut = false;
          JDFDoc resp = null;
          try {
            JDFDoc jmfDoc = iJMFGenerator.CreateDoc(args, null);
            JMF_TReq jmfReq = new JMF_TReq(jmfDoc, fils, 0);
            resp = iJMFController.ProcessJMF(jmfReq);
          }
          catch (Throwable t) {
            moveFilesToOut = true;
            sLogger.error("Forwarding HF request to queue failed for " + incFile, t);
          }
          // move the files to the output dir if the submission is rejected;
          // only the first response message is checked
          if (resp != null && !moveFilesToOut) {
            try {
              JDFJMF jmfResp = resp.getJMFRoot();
              VElement messages = jmfResp.getMessageVector();
              // Only the first message is read and is assumed to be a JDFResponse. A non-zero
              // return code counts as a rejection. If inspecting the response throws, or resp is
              // null without an exception, the files stay in the work directory.
              if (messages.size() > 0) {
                JDFResponse ans = (JDFResponse)messages.elementAt(0);
                int retCode = ans.getReturnCode();
                if (retCode != 0) {
                  moveFilesToOut = true;
                  sLogger.warn("Problem: submitted data not accepted from " + incFile);
                }
              }
            }
            catch (Throwable t) {
            }
          }
          if (moveFilesToOut) {
            try {
              // The loop moves the unpacked files, not the archive. UnPack has already deleted a
              // successfully unpacked ZIP or MIME file. Move errors and exceptions are ignored.
              for (int i = 0; i < fils.length; i++) {
                Object[] a = (Object[])fils[i];
                File f = (File)a[0];
                JDF_TUtl.MoveFile(f, new File(hf.getOutputDir(), f.getName()));
              }
            }
            catch (Throwable t) {
            }
          }
        }
        else {
          // could not be unpacked: move it to the output dir
          File dest = new File(hf.getOutputDir(), incFile.getName());
          // This branch also covers an unknown file type and an unpack that returned an empty
          // list.
          err = JDF_TUtl.MoveFile(incFile, dest);
          if (err != null) {
            sLogger.error("Problem moving bad-file " + incFile + ":" + err);
          }
        }
      }
    }

    private static Object[] UnPack(File fil, File dir) throws Exception
    {
      Object[] retval = null;
      boolean del = false;
      // An unreadable file or unrecognized header gives null, which becomes an "Unknown Filetype"
      // exception caught by DoProcessJDF.
      String ft = GuessFileType(fil);
      if (ft == null) {
        throw new Exception("Unknown Filetype");
      }
      if (ft.equals("xml")) {
        retval = new Object[1];
        // XML is used as is, and the file is not deleted because del stays false.
        retval[0] = new JDF_TRFil("__THE_JDF__", fil).toArray();
      }
      else {
        FileInputStream finp = null;
        try {
          finp = new FileInputStream(fil);
          if (ft.equals("zip")) {
            JDF_TZipHandler zipH = new JDF_TZipHandler();
            zipH.SetUnPackDir(dir);
            retval = zipH.Handle(finp);
            ReOrder(retval);
          }
          else if (ft.equals("mime")) {
            JDF_TMimeHandler mimeH = new JDF_TMimeHandler();
            mimeH.SetUnPackDir(dir);
            retval = mimeH.Parse(finp, sMPRelatedExt);
          }
          // This runs only after the ZIP or MIME handler returns, so the original file is deleted
          // only after a successful unpack. Exceptions are rethrown after the stream is closed.
          del = true;
        }
        catch (Exception t) {
          throw t;
        }
        finally {
          try {
            if (finp != null) {
              finp.close();
              finp = null;
            }
          }
          catch (Throwable t) {
          }
        }
      }
      if (del) {
        fil.delete();
      }
      return retval;
    }

    private static String GuessFileType(File fil)
    {
      String retval = null;
      FileInputStream finp = null;
      try {
        finp = new FileInputStream(fil);
        // Up to 128 bytes are read. In a shorter file the remaining bytes stay zero. An I/O error
        // yields null.
        byte[] buf = new byte[128];
        finp.read(buf);
        retval = CalcFileType(buf);
      }
      catch (Throwable t) {
        if (sLogger.isDebugEnabled()) {
          sLogger.error("GuessFileType for " + fil, t);
        }
      }
      finally {
        try {
          if (finp != null) {
            finp.close();
            finp = null;
          }
        }
        catch (Throwable t) {
        }
      }
      return retval;
    }

    private static String CalcFileType(byte[] beginBytes)
    {
      String retval = null;
      try {
        // For example, the bytes 'P','K',0x03,0x04 decode with "PK" first, and the two byte checks
        // then select "zip". "<?xml" must be at offset 0 for xml.
        String st = new String(beginBytes, "UTF-8");
        if (st.startsWith("<?xml")) {
          retval = "xml";
        }
        else if (st.startsWith("MIME")) {
          retval = "mime";
        }
        else if (st.indexOf("\nMIME") > 0) {
          retval = "mime";
        }
        else if (st.startsWith("PK") && beginBytes[2] == 0x03 && beginBytes[3] == 0x04) {
          retval = "zip";
        }
      }
      catch (Throwable t) {
      }
      return retval;
    }

    /**
     * reorder: move the first JDF file, if any, to the front.
     */
    private static void ReOrder(Object[] fils)
    {
      // The list is rearranged in place: only the first .jdf found is swapped with entry 0, and
      // the other entries keep their positions. For example, [a.pdf, b.txt, c.jdf] becomes [c.jdf,
      // b.txt, a.pdf]. If no .jdf is present the order is unchanged.
      if (fils != null && fils.length > 0) {
        Object[] arr = (Object[])fils[0];
        File f = (File)arr[0];
        if (!f.getName().toUpperCase().endsWith(".JDF")) {
          int cand = -1;
          for (int i = 1; cand < 0 && i < fils.length; i++) {
            arr = (Object[])fils[i];
            f = (File)arr[0];
            if (f.getName().toUpperCase().endsWith(".JDF")) {
              cand = i;
            }
          }
          if (cand > 0) {
            Object sav = fils[0];
            fils[0] = fils[cand];
            fils[cand] = sav;
          }
        }
      }
    }
  }
}
