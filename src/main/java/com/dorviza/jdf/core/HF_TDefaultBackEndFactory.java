/*
 * Hands each hot-folder request to the framework from JDF_TFW.GetInstance() for processing in
 * place. The factory ignores the folder configuration and returns a new TDefaultBackEnd on every
 * call. Its Handle method dispatches on the request's task byte: process and abort both run the
 * hot folder's JDF processor on the file context, and audit passes the file to the framework's
 * audit handler. A failed audit is logged and reported as an alert event.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class HF_TDefaultBackEndFactory implements HF_IBackEndFactory
{

  private static Logger sLogger = Logger.getLogger(
    HF_TDefaultBackEndFactory.class);

  private JDF_TFW iFW;

  public HF_TDefaultBackEndFactory()
  {
    iFW = JDF_TFW.GetInstance();
  }

  /**
   * The cfg element is not read, so every hot folder gets the same kind of back end, sharing this
   * factory's framework reference.
   */
  public HF_IBackEnd GetBackEndForHotFolder(Element cfg)
  {
    return new TDefaultBackEnd(iFW);
  }

  private static class TDefaultBackEnd implements HF_IBackEnd
  {

    private JDF_TFW iFW;

    private TDefaultBackEnd(JDF_TFW v)
    {
      iFW = v;
    }

    public void Handle(HF_TRequest req) throws Exception
    {
      // The task description must be a Byte, or the cast throws out of Handle. Any value other
      // than the three known commands is ignored without a log entry.
      Byte cmd = (Byte)req.GetTaskDescription();
      if (HF_TRequest.sProcessJDF.equals(cmd)) {
        DoProcessJDF(req, false);
      }
      else if (HF_TRequest.sAbortJDF.equals(cmd)) {
        DoProcessJDF(req, true);
      }
      else if (HF_TRequest.sAuditJDF.equals(cmd)) {
        DoAuditJDF(req.GetJDFFile());
      }
    }

    private void DoProcessJDF(HF_TRequest req, boolean abort)
    {
      JDF_TFileContext fc = req.GetFileContext();
      // A request without a file context does nothing. An exception from the processor propagates
      // out of Handle and skips CleanUp.
      if (fc != null) {
        HF_TFolder hf = fc.getHotFolder();
        JDFProcessor p = hf.GetJDFProcessor(iFW.GetJobCreationParams(),
                                            iFW.GetPagesParams());
        p.Handle(fc, abort);
        fc.CleanUp();
      }
    }

    private void DoAuditJDF(File fil)
    {
      // Audit failures never propagate from Handle. A Throwable raised while building or sending
      // the alert is swallowed.
      try {
        JDF_TAuditHandler ah = iFW.GetAuditHandler();
        ah.HandleAudit(fil);
      }
      catch (Exception e) {
        sLogger.error(this, e);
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
  }
}
