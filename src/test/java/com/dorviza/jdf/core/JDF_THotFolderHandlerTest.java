package com.dorviza.jdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dorviza.jdf.TestServer.WaitFor;

import com.dorviza.jdf.TestServer;
import com.dorviza.jdf.clt.JDF_TMimePacker;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFNotification;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The hot folders, triggers and JDF_TFW calls of the server started from the shipped config
 * (conf/JDFP_HotFolders.xml), with a process handler plug-in that leaves a node waiting for a task
 * of the outside product, its message listeners, an auditor and a BackStage server (so that the
 * event broker stand-in carries events). Jobs that need a restart stop and start the same data root.
 */
public class JDF_THotFolderHandlerTest
{
	/**
	 * Plug-in class names in the config are written as this package prefix plus the simple class
	 * name.
	 */
	private static final String sPkg = "com.dorviza.jdf.core.";
	private static final String sTest = sPkg + "JDF_THotFolderHandlerTest$";

	private static TestServer sServer;
	private static JDF_TFW sFW;
	private static EB_TListener sBroker;
	/**
	 * Filled by the broker handler and read by the test methods, so a list that is safe across
	 * threads is used. It is shared by all tests in the class.
	 */
	private static final List<Hashtable> sAlerts = new CopyOnWriteArrayList<Hashtable>();

	@BeforeClass
	public static void StartServer() throws Exception
	{
		sServer = TestServer.MakeDataRoot(
			"<MessageListeners>"
			+ "<MessageListener><Name>FinishedTasks</Name><Class>" + sPkg + "JDF_TFinishedTasksHandler</Class><Listen>0</Listen></MessageListener>"
			+ "<MessageListener><Name>Poll</Name><Class>" + sPkg + "JDF_TPollHandler</Class><Listen>0</Listen></MessageListener>"
			+ "<MessageListener><Name>Test</Name><Class>" + sTest + "TListener</Class><Listen>0</Listen><Config-inline/></MessageListener>"
			+ "</MessageListeners>",
			"<JDFProcessor name=\"Default\"><SupportedProcesses>"
			+ "<Process><Name>Imposition</Name><Class>" + sTest + "TWaitingProcess</Class><MessageListener>FinishedTasks</MessageListener></Process>"
			+ "<Process><Name>Preflight</Name><Class>" + sTest + "TWaitingProcess</Class><MessageListener>Poll</MessageListener></Process>"
			+ "</SupportedProcesses></JDFProcessor>",
			"<Auditors><Auditor><Name>Test</Name><Class>" + sTest + "TAuditor</Class></Auditor></Auditors>",
			"<BackStage><Server>localhost</Server><JobCreation><Depth>1</Depth><JobName>&lt;A_JID/&gt;</JobName></JobCreation></BackStage>");
		// folders looked at every second
		File hfs = new File(sServer.GetConfDir(), "JDFP_HotFolders.xml");
		// String.replace changes nothing if the shipped file does not hold exactly this text. The
		// tests then run at the shipped interval and only wait longer.
		Write(hfs, new String(Files.readAllBytes(hfs.toPath()), StandardCharsets.UTF_8).replace("<PollIntervalMs>2000<", "<PollIntervalMs>0<"));
		Start();
		sBroker = new EB_TListener("test");
		Hashtable alerts = new Hashtable();
		alerts.put("Type", "Alerts");
		sBroker.AddFilter(alerts);
		sBroker.SetHandler(new EB_IHandler()
		{
			public void HandleEvent(Hashtable aEvent)
			{
				sAlerts.add(aEvent);
			}
		});
	}

	@AfterClass
	public static void StopServer()
	{
		if (sBroker != null)
			sBroker.Stop();
		if (sFW != null)
			Stop();
	}

	private static void Start() throws Exception
	{
		// sFW is fetched again after each start, and a reference from before a restart is not used
		// afterwards.
		sFW = sServer.Restart().GetFW();
	}

	private static void Stop()
	{
		sServer.Stop();
		// A null sFW marks the server as stopped, so StopServer does not stop it a second time
		// when a test ends while it is down.
		sFW = null;
	}

	private static File Dir(String aPath)
	{
		return new File(sServer.GetDataRoot(), aPath);
	}

	/** A JDF node of aType, Waiting with an Available input; aExtra is added to its attributes. */
	private static String JDF(String aId, String aType, String aExtra)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<JDF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" xmlns:EG=\"http://www.vendor-schema.example/JDFSchema_2_0\""
			+ " ID=\"" + aId + "\" JobID=\"" + aId + "\" Type=\"" + aType + "\" Status=\"Waiting\" Version=\"1.3\" " + aExtra + ">"
			+ "<ResourcePool><RunList Class=\"Parameter\" ID=\"r1\" Status=\"Available\"/></ResourcePool>"
			+ "<ResourceLinkPool><RunListLink rRef=\"r1\" Usage=\"Input\"/></ResourceLinkPool></JDF>";
	}

	private static File Write(File aFile, String aText) throws Exception
	{
		aFile.getParentFile().mkdirs();
		Files.write(aFile.toPath(), aText.getBytes(StandardCharsets.UTF_8));
		return aFile;
	}

	/** Writes aFile elsewhere and moves it in, as a user drops a finished file into a folder. */
	private static File Drop(File aDir, String aName, String aText) throws Exception
	{
		File tmp = Write(new File(sServer.GetDataRoot(), "drop/" + aName), aText);
		File f = new File(aDir, aName);
		// The rename happens within the data root, so the folder sees a complete file at once and
		// never picks up a half-written one. A failed rename fails the test here rather than in a
		// later wait.
		assertTrue(tmp.renameTo(f));
		return f;
	}

	/** Waits until aFile is there and not empty. */
	/** The root of the JDF in aFile; the writer may still be at it, so it is read until it parses (up to 5 s). */
	private static JDFNode Root(File aFile) throws Exception
	{
		JDFDoc doc = null;
		// The loop ends once parseFile yields a document. 100 tries at 50 ms give the 5 s bound,
		// and a file that never appears also fails after 5 s.
		for (int i = 0; i < 100 && (doc = new JDFParser().parseFile(aFile.getPath())) == null; i++)
			Thread.sleep(50);
		assertNotNull("no JDF: " + aFile, doc);
		return doc.getJDFRoot();
	}

	private static void TaskFinished(String aTaskId)
	{
		Hashtable ev = new Hashtable();
		ev.put("Type", "TaskManager");
		ev.put("Operation", "Finished");
		ev.put("TaskID", aTaskId);
		sBroker.Broadcast(ev);
	}

	@Test
	public void Job1DefaultHotFolderProcessesJDFsAndPackages() throws Exception
	{
		File in = Dir("hotfolders/jdf/Input");
		File out = Dir("hotfolders/jdf/Output");
		Drop(in, "plain.jdf", JDF("plain", "ConventionalPrinting", ""));
		Drop(in, "nojdf.xml", "<?xml version=\"1.0\"?><Invoice/>");

		// The archive is built outside Input and renamed in, like Drop, so a partly written zip is
		// never polled.
		File zip = new File(sServer.GetDataRoot(), "drop/pkg.zip");
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip)))
		{
			zo.putNextEntry(new ZipEntry("content.pdf"));
			zo.write("%PDF-1.4 content".getBytes(StandardCharsets.US_ASCII));
			zo.putNextEntry(new ZipEntry("zipped.jdf"));
			zo.write(JDF("zipped", "ConventionalPrinting", "").getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(zip.renameTo(new File(in, "pkg.zip")));

		JDF_TMimePacker packer = new JDF_TMimePacker();
		packer.AddJDF(new JDFParser().parseString(JDF("mimed", "ConventionalPrinting", "")), false, false, "mimed.jdf");
		File mime = new File(sServer.GetDataRoot(), "drop/pkg.mjm");
		packer.Write2File(mime);
		assertTrue(mime.renameTo(new File(in, "pkg.mjm")));

		assertEquals("plain", Root(WaitFor(new File(out, "plain.jdf"))).getID());
		// A file that is no JDF comes back as its name plus ".err", with content.
		assertTrue(WaitFor(new File(out, "nojdf.xml.err")).length() > 0);
		assertEquals("zipped", Root(WaitFor(new File(out, "zipped.jdf"))).getID());
		assertEquals("mimed", Root(WaitFor(new File(out, "mimed.jdf"))).getID());
	}

	@Test
	public void Job2ForwardingHotFolderFeedsTheQueue() throws Exception
	{
		File in = Dir("hotfolders/queue/Input");
		File out = Dir("hotfolders/queue/Output");
		Drop(in, "queued.jdf", JDF("queued", "ConventionalPrinting", ""));
		Drop(in, "refused.xml", "<?xml version=\"1.0\"?><Invoice/>");
		// the queue refuses what is no JDF: it is moved to Output as it came
		assertTrue(WaitFor(new File(out, "refused.xml")).length() > 0);
		// the accepted one is an entry of the queue; its result comes back to Output (ReturnURL)
		assertEquals(JDFElement.EnumNodeStatus.Waiting, Root(WaitFor(new File(out, "queued.jdf"))).getStatus());
		String que = sServer.Telnet("ljmfque");
		assertTrue(que, que.contains("JobID:queued"));
		// the refused one made no entry
		assertFalse(que, que.contains("JobID:null"));
	}

	@Test
	public void Job3FilesLeftInWorkAreTakenUpAtStart() throws Exception
	{
		Stop();
		// Both files are written while the server is down, so only the pass over Work at start can
		// take them up, not the polling of Input.
		Write(Dir("hotfolders/jdf/Work/left.jdf"), JDF("left", "ConventionalPrinting", ""));
		Write(Dir("hotfolders/queue/Work/leftq.jdf"), JDF("leftq", "ConventionalPrinting", ""));
		Start();
		assertEquals("left", Root(WaitFor(Dir("hotfolders/jdf/Output/left.jdf"))).getID());
		assertEquals("leftq", Root(WaitFor(Dir("hotfolders/queue/Output/leftq.jdf"))).getID());
	}

	@Test
	public void Job4TriggersResumeWaitingJDFs() throws Exception
	{
		File in = Dir("hotfolders/jdf/Input");
		File wait = Dir("hotfolders/jdf/Work/wait");
		File out = Dir("hotfolders/jdf/Output");
		Drop(in, "finished.jdf", JDF("finished", "Imposition", "EG:Task=\"TA\""));
		Drop(in, "polled.jdf", JDF("polled", "Preflight", "EG:Task=\"TB\""));
		Drop(Dir("hotfolders/queue/Input"), "queued4.jdf", JDF("queued4", "Imposition", "EG:Task=\"TC\""));
		Drop(Dir("hotfolders/queue/Input"), "booted.jdf", JDF("booted", "Imposition", "EG:Task=\"TD\""));
		// A node left InProgress keeps its JDF in the wait folder of Work, which is what the
		// trigger names.
		WaitFor(new File(wait, "finished.jdf"));
		WaitFor(new File(wait, "polled.jdf"));
		// stored: the "hf" trigger names the JDF where it waits, the "qe" ones the queue entry
		String ta = "TA - hf - " + new File(wait, "finished.jdf");
		String trg = "";
		// Each pass asks the console again, for up to 100 tries at 100 ms. The condition is
		// checked once more after the loop so that a timeout fails with the last listing.
		for (int i = 0; i < 100 && !(trg.contains(ta) && trg.contains("TC - qe - QE") && trg.contains("TD - qe - QE")); i++, Thread.sleep(100))
			trg = sServer.Telnet("ltriggers");
		assertTrue(trg, trg.contains(ta) && trg.contains("TC - qe - QE") && trg.contains("TD - qe - QE"));

		// the outside product's task TA finished
		TaskFinished("TA");
		assertEquals(JDFElement.EnumNodeStatus.Completed, Root(WaitFor(new File(out, "finished.jdf"))).getStatus());
		// the poll handler's delay is over
		((JDF_TPollHandler)sFW.iMessageListenerFactory.GetMessageListener("Poll")).Recall(System.currentTimeMillis() + 61 * 1000L);
		assertEquals(JDFElement.EnumNodeStatus.Completed, Root(WaitFor(new File(out, "polled.jdf"))).getStatus());
		// a queue entry waiting for TC runs again
		TaskFinished("TC");
		File qout = Dir("hotfolders/queue/Output");
		assertEquals(JDFElement.EnumNodeStatus.Completed, Root(WaitFor(new File(qout, "queued4.jdf"))).getStatus());
		// the one waiting for TD is run again at boot, and so is each JDF waiting in the hot folder with its "hf" trigger
		assertFalse(new File(qout, "booted.jdf").exists());
		String[] parked = { "p1", "p2", "p3", "p4" };
		for (String p : parked)
			Drop(in, p + ".jdf", JDF(p, "Imposition", "EG:Task=\"T" + p + "\""));
		for (String p : parked)
		{
			String hf = "T" + p + " - hf - " + new File(wait, p + ".jdf");
			// trg carries over from the earlier waits, and the console is only asked again while
			// this trigger is missing from it.
			for (int i = 0; i < 100 && !trg.contains(hf); i++, Thread.sleep(100))
				trg = sServer.Telnet("ltriggers");
			assertTrue(trg, trg.contains(hf));
		}
		Stop();
		Start();
		assertEquals(JDFElement.EnumNodeStatus.Completed, Root(WaitFor(new File(qout, "booted.jdf"))).getStatus());
		for (String p : parked)
			assertEquals(p, JDFElement.EnumNodeStatus.Completed, Root(WaitFor(new File(out, p + ".jdf"))).getStatus());
		trg = sServer.Telnet("ltriggers");
		// Triggers that fired are gone, and the restart did not bring them back from storage.
		assertFalse(trg, trg.contains("TA - ") || trg.contains("TC - "));
	}

	@Test
	public void Job5CallsOfTheOutsideProduct() throws Exception
	{
		File root = sServer.GetDataRoot();
		// SubmitForAudit runs the auditor the JDF names; when that fails, the alert event is sent
		File audited = Write(new File(root, "audit/audited.jdf"), JDF("audited", "ConventionalPrinting", "EG:Auditor=\"Test\""));
		File unaudited = Write(new File(root, "audit/unaudited.jdf"), JDF("unaudited", "ConventionalPrinting", "EG:Auditor=\"Nobody\""));
		sFW.SubmitForAudit(audited);
		sFW.SubmitForAudit(unaudited);
		for (int i = 0; i < 100 && sAlerts.isEmpty(); i++)
			Thread.sleep(100);
		// Only the JDF naming the unconfigured auditor fails. The count of one holds only if no
		// earlier test in this class raised an alert, since sAlerts is never cleared.
		assertEquals(1, sAlerts.size());
		assertEquals("AuditJDF:" + unaudited, sAlerts.get(0).get("Item"));
		assertTrue(TAuditor.sAudited.contains("audited"));

		// SubmitPosted and DoAbortJDFFile go through the default factory's .httpposted folder
		File posted = Write(new File(root, "post/posted.jdf"), JDF("posted", "ConventionalPrinting", ""));
		sFW.SubmitPosted(new JDF_TRFil[] { new JDF_TRFil("posted.jdf", posted) }, null);
		File httpOut = new File(sFW.GetTempDir(), ".httpposted/Default/out");
		assertEquals("posted", Root(WaitFor(new File(httpOut, "posted.jdf"))).getID());
		sFW.DoAbortJDFFile(Write(new File(root, "post/aborted.jdf"), JDF("aborted", "Imposition", "EG:Task=\"TE\"")), null);
		// Unlike the other reads, there is no WaitFor here. Root retries only for 5 s, so the
		// aborted file must be written within that time after DoAbortJDFFile returns.
		assertEquals(JDFElement.EnumNodeStatus.Aborted, Root(new File(httpOut, "aborted.jdf")).getStatus());

		// Process runs a node through JDFProcessor
		JDFNode node = new JDFParser().parseString(JDF("processed", "Imposition", "")).getJDFRoot();
		// Without EG:Task the plug-in completes the very node passed in, so its status is checked
		// on that object.
		assertEquals(0, sFW.Process(node, null).length);
		assertEquals(JDFElement.EnumNodeStatus.Completed, node.getStatus());

		// settings are written back into the config files and read again at the next start
		Hashtable jcp = new Hashtable();
		jcp.put("Name", "Job_<A_JID/>");
		sFW.SetJobCreationParams(jcp);
		sFW.SaveHandlerSetting(sTest + "TWaitingProcess", "h1");
		sFW.SaveMessageListenerSetting("Test", sTest + "TListener", "m1");
		Stop();
		Start();
		assertEquals("Job_<A_JID/>", sFW.GetJobCreationParams().getName());
		assertEquals("h1", sFW.FetchHandlerSetting(sTest + "TWaitingProcess").getAttribute("Value"));
		assertEquals("m1", sFW.FetchMessageListenerSetting("Test").getAttribute("Value"));
	}

	/**
	 * Process handler plug-in: a node naming a task in EG:Task is left waiting (InProgress) for
	 * that task of the outside product, and its message listeners are asked to follow it up; the
	 * next run completes it. A node without a task is completed at once.
	 */
	public static class TWaitingProcess extends JDFPProcess
	{
		public void Process()
		{
			String task = iNod.getAttribute("EG:Task");
			// The first run sets InProgress through StartRun, so the run after the trigger
			// completes the node. A node without EG:Task completes on its first run.
			if (task.length() == 0 || JDFElement.EnumNodeStatus.InProgress.equals(iNod.getStatus()))
			{
				EndRun(JDFElement.EnumNodeStatus.Completed);
				return;
			}
			StartRun();
			JDFNotification n = addInfo("waiting for " + task);
			n.setSpawnID(sBSTask + task);
			n.setAuthor(iTaskNam);
			try
			{
				RequestMessageListenersToFollowUp(new String[] { task });
			}
			catch (Exception e)
			{
				// Process declares no checked exceptions, so the failure is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		public boolean AdaptHandlerSetting(Element aSetting, Object aValue)
		{
			// The setting is kept as a Value attribute, which Job5 reads back through
			// FetchHandlerSetting after a restart.
			aSetting.setAttribute("Value", aValue.toString());
			return true;
		}
	}

	/** Auditor plug-in that records what it audited. */
	public static class TAuditor implements JDF_IAuditor
	{
		/**
		 * Static, because the server creates the auditor instance itself and the test can only
		 * reach its record this way.
		 */
		static final List<String> sAudited = new CopyOnWriteArrayList<String>();

		public void audit(File aFile, JDFDoc aDoc)
		{
			sAudited.add(aDoc.getJDFRoot().getID());
		}
	}

	/** Message listener plug-in whose setting is a Value attribute of its Config-inline. */
	public static class TListener extends JDF_IMessageListener
	{
		protected boolean AdaptConfig(Element aConfig, Object aValue)
		{
			aConfig.setAttribute("Value", aValue.toString());
			return true;
		}

		public void start()
		{
		}

		public void stop()
		{
		}

		public void waitUntilDone()
		{
		}
	}
}
