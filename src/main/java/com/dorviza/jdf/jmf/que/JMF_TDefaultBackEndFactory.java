package com.dorviza.jdf.jmf.que;

import com.dorviza.jdf.core.HF_TFolder;
import com.dorviza.jdf.core.JDFProcessor;
import com.dorviza.jdf.core.JDF_TFW;
import com.dorviza.jdf.core.JDF_TFileContext;
import com.dorviza.jdf.core.JMF_IQueueBackEnd;
import com.dorviza.jdf.core.JMF_IQueueBackEndFactory;
import com.dorviza.jdf.core.JMF_IQueueController;
import com.dorviza.jdf.core.JMF_TQReq;

import java.io.File;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Back ends that process a queue entry's JDF locally through the controller's misc factory and
 * JDFProcessor, as HF_TDefaultBackEndFactory does for hot folders. A queue's files live in
 * <central "qws" dir>/<queue>/work (where the hot-folder forwarder puts them too) and .../out.
 */
public class JMF_TDefaultBackEndFactory implements JMF_IQueueBackEndFactory
{
	private static Logger sLogger = Logger.getLogger(JMF_TDefaultBackEndFactory.class);

	private JMF_IQueueController iController;
	private int iReSubmitPolicy;

	public JMF_TDefaultBackEndFactory()
	{
	}

	/**
	 * The config element is ignored; every queue gets a back end of its own.
	 */
	public JMF_IQueueBackEnd GetBackEndForQueue(String aQName, Element aDequeueParams)
	{
		return new TDefaultBackEnd(aQName);
	}

	public void AcceptControllerInjection(JMF_IQueueController aContr)
	{
		iController = aContr;
	}

	public void SetReSubmitPolicy(int aPolicy)
	{
		iReSubmitPolicy = aPolicy;
	}

	public int GetReSubmitPolicy()
	{
		return iReSubmitPolicy;
	}

	private class TDefaultBackEnd implements JMF_IQueueBackEnd
	{
		private final String iQName;
		private HF_TFolder iFolder;

		private TDefaultBackEnd(String aQName)
		{
			iQName = aQName;
		}

		/**
		 * Made on first use: the central dir is known only once the server starts.
		 */
		private synchronized HF_TFolder GetFolder()
		{
			// Synchronized so that concurrent first calls make only one HF_TFolder.
			if (iFolder == null)
			{
				File qd = new File(iController.GetCentralDir("qws"), iQName);
				File work = new File(qd, "work");
				File out = new File(qd, "out");
				work.mkdirs();
				out.mkdirs();
				iFolder = new HF_TFolder(work, out, work, 2000);
			}
			return iFolder;
		}

		/**
		 * Moves or fetches the entry's JDF (and its related files) into the work dir as
		 * <queue entry id>.jdf.
		 */
		public File PreProcess(JMF_TQReq aReq, boolean aIfAllEntries) throws Exception
		{
			return aReq.CentralizeLocally(GetFolder().getWorkDir(), JMF_TQReq.sCidPolicyDo, false);
		}

		/**
		 * Returns the resulting JDF, or null when it waits (it then lies in the wait dir until the
		 * entry is run again).
		 */
		public File Process(JMF_TQReq aReq) throws Exception
		{
			JDFProcessor.TRun run = Run(aReq, false);
			if (run.getResult() == null)
				aReq.JDFFileRelocated(run.GetJDFFile());
			return run.getResult();
		}

		/**
		 * Aborts a waiting JDF; false when it still waits.
		 */
		public boolean Cancel(String aQEId)
		{
			JMF_TQReq req = iController.GetQueueEntry(aQEId);
			if (req == null)
				return false;
			// A null result means the JDF still waits. Otherwise the entry is ended as Aborted
			// here, not by the caller.
			File res = Run(req, true).getResult();
			if (res == null)
				return false;
			iController.FinishedQueueEntry(aQEId, res, JMF_IQueueController.sAborted);
			return true;
		}

		public void WhenFinished(String aQEId, String aStatus)
		{
			sLogger.info("Queue entry " + aQEId + " of " + iQName + " ended: " + aStatus);
		}

		public String GetInfo()
		{
			return "Default back end, work dir:" + GetFolder().getWorkDir() + " output dir:" + GetFolder().getOutputDir();
		}

		private JDFProcessor.TRun Run(JMF_TQReq aReq, boolean aAbort)
		{
			JDF_TFileContext fc = new JDF_TFileContext(aReq.getJDFFile(), GetFolder());
			fc.setQEId(aReq.getQEId());
			// the event the entry was run again for, as a hot folder's trigger
			Vector ev = aReq.getTriggerEv();
			// Only the first event counts. ReRunQueueEntry always stores exactly one, and an empty
			// vector would throw.
			fc.SetTrigger(ev == null ? null : ev.firstElement());
			JDF_TFW fw = JDF_TFW.GetInstance();
			// Each run gets a new processor, made for this queue's name.
			JDFProcessor p = iController.GetMiscFactory().MakeJDFProcessor(fw.GetJobCreationParams(), fw.GetPagesParams(), iQName);
			return p.Handle(fc, aAbort);
		}
	}
}
