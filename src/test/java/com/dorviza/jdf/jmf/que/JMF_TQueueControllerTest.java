/*
 * Tests the queue controller through one server and one HTTP peer that the whole class shares.
 * Post turns the generator's command arguments into JMF, sends it with JMFSender (as MIME when the
 * generator returns a file), requires HTTP 200, and parses the first Response. Submitted, Entry
 * and WaitForStatus are built on Post. ResetQueue runs after every test so the next one finds the
 * queue usable and empty. The restart test stops the shared server, runs its own, and restarts the
 * shared one at the end. TFtp is a minimal active-mode FTP server on loopback, used for the ftp
 * submission and return.
 */
package com.dorviza.jdf.jmf.que;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;
import com.dorviza.jdf.clt.JMF_TJMFGenerator;
import com.dorviza.jdf.jmf.sender.JMFSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFReturnQueueEntryParams;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The queue jobs through the server started from the shipped config (queue "Queue"), with JMF
 * made by JMF_TJMFGenerator and posted by JMFSender as the clients do. One server for all tests
 * but the restart one; a local http peer (TestServer.TReceiver) gives a JDF and takes what is posted.
 */
public class JMF_TQueueControllerTest
{
	private static TestServer sServer;
	/**
	 * Serves JDFs and records what the server posts; each test reads from its own paths such as
	 * /ret/a.jdf, /jmf or /sig.
	 */
	private static TestServer.TReceiver sReceiver;
	private URL iJMF = sServer.GetJMFURL();

	@BeforeClass
	public static void StartAll() throws Exception
	{
		sServer = TestServer.Start();
		sReceiver = new TestServer.TReceiver();
	}

	@AfterClass
	public static void StopAll()
	{
		sServer.Stop();
		sReceiver.Stop();
	}

	/** Leaves the shared server's queue open, running and empty for the next test. */
	@After
	public void ResetQueue() throws Exception
	{
		// Taken again because the restart test replaces iJMF with the URL of its own server.
		iJMF = sServer.GetJMFURL();
		// oq and rq are sent first so that fq has an accessible queue to empty. The loop then
		// polls for up to 300 × 100 ms, about 30 seconds, until lqe reports no entries.
		Post("oq", "Queue");
		Post("rq", "Queue");
		// entries still running are flushed once they have ended
		for (int i = 0; i < 300 && Post("fq", "Queue").getQueue(0).getEntryCount() > 0; i++)
			Thread.sleep(100);
	}

	/** The generator's command posted to the server (MIME when it names a file); its Response. */
	private JDFResponse Post(String... aCmd) throws Exception
	{
		// The generator adds any file it needs to send to this list; at most one is used.
		ArrayList files = new ArrayList(1);
		JDFDoc jmf = new JMF_TJMFGenerator("test").CreateDoc(aCmd, files);
		JMFSender sender = new JMFSender(iJMF);
		// With a file, it goes as a MIME package with the JMF; otherwise the JMF is posted alone.
		Object[] res = files.isEmpty() ? sender.PostRequest(jmf) : sender.PostRequest(jmf, (File) files.get(0));
		assertEquals((String) res[1], 200, res[0]);
		// Only the first Response of the answer is returned, because the generator's commands
		// carry one message.
		return new JDFParser().parseString((String) res[1]).getJMFRoot().getResponse(0);
	}

	private String Submitted(String... aCmd) throws Exception
	{
		JDFResponse r = Post(aCmd);
		// A non-zero return code fails here, before the entry ID is read from the Response.
		assertEquals(0, r.getReturnCode());
		return r.getQueueEntry(0).getQueueEntryID();
	}

	private JDFQueueEntry Entry(String aQEId) throws Exception
	{
		// Lists all entries of Queue and picks aQEId; the result is null when the entry is not
		// listed.
		JDFQueue q = Post("lqe", "Queue").getQueue(0);
		return q.getQueueEntry(aQEId);
	}

	private void WaitForStatus(String aQEId, String aStatus) throws Exception
	{
		// Polls every 100 ms, at most 300 times. The assertion after the loop reports the last
		// status if it never matched.
		for (int i = 0; i < 300 && !aStatus.equals(Entry(aQEId).getQueueEntryStatus().getName()); i++)
			Thread.sleep(100);
		assertEquals(aStatus, Entry(aQEId).getQueueEntryStatus().getName());
	}

	/** The body posted next to the peer's aPath. */
	private static String Received(String aPath) throws Exception
	{
		String r = sReceiver.Next(aPath, 30000);
		if (r == null)
			throw new AssertionError("nothing posted to " + aPath);
		return r;
	}

	/** The text of the JDF returned to aFile, once it has arrived there. */
	private static String Returned(File aFile) throws Exception
	{
		// Returned waits through TestServer.WaitFor until the file exists, then reads it as UTF-8.
		return new String(Files.readAllBytes(TestServer.WaitFor(aFile).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void SubmitsByFileHttpCidAndFtpAndReturnsTheJDF() throws Exception
	{
		// Base URL of the peer; the paths appended below are where each return method is expected
		// to post.
		String peer = sReceiver.GetURL("");
		File root = sServer.GetDataRoot();
		// The FTP root is the ftp folder under the data root, so job.jdf written there is what
		// RETR serves and back.jdf is where STOR writes.
		TFtp ftp = new TFtp(new File(root, "ftp"));
		TestServer.WriteJDF(new File(root, "ftp/job.jdf"));
		// User u and password p are accepted by TFtp without checks; the port is the one its
		// ServerSocket got.
		String ftpURL = "ftp://u:p@127.0.0.1:" + ftp.iSo.getLocalPort() + "/";

		// Return by http must post the JDF (JobID J1, written by WriteJDF) to the given ru path on
		// the peer.
		Submitted("sqe2", "Queue", TestServer.WriteJDF(new File(root, "in/a.jdf")).toURI().toString(), "rm=http", "ru=" + peer + "/ret/a.jdf");
		assertTrue(Received("/ret/a.jdf").contains("JobID=\"J1\""));

		// The JDF is fetched from the peer. With rm=jmf the server posts a ReturnQueueEntry
		// command to /jmf, whose QueueEntryID must match and whose URL must yield the JDF.
		String qe = Submitted("sqe2", "Queue", peer + "/src/job.jdf", "rm=jmf", "ru=" + peer + "/jmf");
		JDFReturnQueueEntryParams rqp = new JDFParser().parseString(Received("/jmf")).getJMFRoot().getCommand(0).getReturnQueueEntryParams(0);
		assertEquals(qe, rqp.getQueueEntryID());
		assertTrue(new String(new URL(rqp.getURL()).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("JobPartID=\"P1\""));

		File out = new File(root, "out/c.jdf");
		// Submitted with a plain file path rather than a URI, and returned to a file path. The
		// return file is only read after the entry is Completed.
		qe = Submitted("sqe1", "Queue", TestServer.WriteJDF(new File(root, "in/c.jdf")).getPath(), "rm=file", "ru=" + out.getPath());
		WaitForStatus(qe, "Completed");
		assertTrue(Returned(out).contains("JobID=\"J1\""));

		// Both fetch and return go through TFtp, and back.jdf lands in the ftp folder.
		qe = Submitted("sqe2", "Queue", ftpURL + "job.jdf", "rm=ftp", "ru=" + ftpURL + "back.jdf");
		WaitForStatus(qe, "Completed");
		assertTrue(Returned(new File(root, "ftp/back.jdf")).contains("JobID=\"J1\""));

		// A missing source file must produce return code 120. The lqe that follows must still
		// answer 0, so the failed submission left the queue working.
		assertEquals(120, Post("sqe2", "Queue", new File(root, "none.jdf").toURI().toString(), "rm=file", "ru=" + out.getPath()).getReturnCode());
		assertEquals(0, Post("lqe", "Queue").getReturnCode());
	}

	@Test
	public void QueueStatusQueueCommandsAndSubscription() throws Exception
	{
		String peer = sReceiver.GetURL("");
		File root = sServer.GetDataRoot();
		// A file URI of the JDF, reused for every submission in this test.
		String jdf = TestServer.WriteJDF(new File(root, "in/a.jdf")).toURI().toString();
		File outDir = new File(root, "out");
		outDir.mkdirs();
		String ret = outDir.toURI().toString();

		assertEquals(0, Post("hq", "Queue").getReturnCode());
		assertEquals("Held", Post("lqe", "Queue").getQueue(0).getQueueStatus().getName());
		// a QueueFilter naming no such queue: the commands' error, not every queue
		JDFDoc doc = new JMF_TJMFGenerator("test").CreateDoc(new String[] { "lqe", "Queue" }, new ArrayList());
		// The filter's device is renamed so it names no queue.
		doc.getJMFRoot().getQuery(0).getQueueFilter(0).getDevice(0).setDeviceID("NoSuchQueue");
		JDFResponse none = new JDFParser().parseString((String) new JMFSender(iJMF).PostRequest(doc)[1]).getJMFRoot().getResponse(0);
		// The answer must carry return code 8 and no Queue element, instead of listing every
		// queue.
		assertEquals(8, none.getReturnCode());
		assertEquals(null, none.getQueue(0));
		// the monitor after Connect: lqe for the first device lq lists, the server's own
		String own = Post("lq").getDeviceList(0).getDeviceInfo(0).getDevice().getDeviceID();
		assertEquals("Queue", Post("lqe", own).getQueue(0).getDeviceID());
		// Submitted while the queue is held by the hq above, so the entry is still Waiting when it
		// is read.
		String qe = Submitted("sqe2", "Queue", jdf, "rm=file", "ru=" + ret);
		JDFQueueEntry e = Entry(qe);
		assertEquals("Waiting", e.getQueueEntryStatus().getName());
		assertNotNull(e.getSubmissionTime());
		assertEquals("J1", e.getJobID());
		assertEquals("P1", e.getJobPartID());
		// rq lets the held entry run; the test then waits until it is Completed.
		assertEquals(0, Post("rq", "Queue").getReturnCode());
		WaitForStatus(qe, "Completed");
		assertEquals(0, Post("cq", "Queue").getReturnCode());
		// After cq, a submission must be refused with return code 112. oq then reopens the queue
		// and fq empties it, leaving zero entries.
		assertEquals(112, Post("sqe2", "Queue", jdf, "rm=file", "ru=" + ret).getReturnCode());
		assertEquals(0, Post("oq", "Queue").getReturnCode());
		assertEquals(0, Post("fq", "Queue").getReturnCode());
		assertEquals(0, Post("lqe", "Queue").getQueue(0).getEntryCount());

		// The queue is held again so the next entry stays Waiting, and that is the status the
		// signal must carry.
		Post("hq", "Queue");
		// Subscribes channel s1 to the generator's qs signals, delivered to the peer's /sig path.
		assertEquals(0, Post("subscr", "qs", peer + "/sig", "s1").getReturnCode());
		qe = Submitted("sqe2", "Queue", jdf, "rm=file", "ru=" + ret);
		JDFJMF sig = new JDFParser().parseString(Received("/sig")).getJMFRoot();
		// The first signal posted to /sig must list the new entry as Waiting.
		assertEquals("Waiting", sig.getSignal(0).getQueue(0).getQueueEntry(qe).getQueueEntryStatus().getName());
	}

	@Test
	public void QueueEntryCommandsAndKnownMessages() throws Exception
	{
		File root = sServer.GetDataRoot();
		File outDir = new File(root, "out");
		outDir.mkdirs();
		String ret = outDir.toURI().toString();
		// The queue is held so both entries stay listed and can be acted on without running.
		Post("hq", "Queue");
		String a = Submitted("sqe2", "Queue", TestServer.WriteJDF(new File(root, "in/a.jdf")).toURI().toString(), "rm=file", "ru=" + ret);
		String b = Submitted("sqe2", "Queue", TestServer.WriteJDF(new File(root, "in/b.jdf")).toURI().toString(), "rm=file", "ru=" + ret);

		assertEquals(0, Post("hqe", "Queue", a).getReturnCode());
		assertEquals("Held", Entry(a).getQueueEntryStatus().getName());
		// A second hold of an already held entry must be refused with 113.
		assertEquals(113, Post("hqe", "Queue", a).getReturnCode());
		assertEquals(0, Post("rqe", "Queue", a).getReturnCode());
		// pqe sets the entry's priority; 90 must come back in the entry list.
		assertEquals(0, Post("pqe", "Queue", a, "90").getReturnCode());
		assertEquals(90, Entry(a).getPriority());
		assertEquals(0, Post("aqe", "Queue", a).getReturnCode());
		assertEquals("Aborted", Entry(a).getQueueEntryStatus().getName());
		// Aborting the already aborted entry must give 114, and hqe on an unknown ID must give
		// 105.
		assertEquals(114, Post("aqe", "Queue", a).getReturnCode());
		assertEquals(0, Post("dqe", "Queue", b).getReturnCode());
		// Entry returns null once dqe has removed b from the list.
		assertEquals(null, Entry(b));
		assertEquals(105, Post("hqe", "Queue", "nosuchentry").getReturnCode());

		// The lm answer must name the queue messages, and lq must list Queue as a device.
		JDFResponse known = Post("lm");
		String services = known.toXML();
		assertTrue(services, services.contains("Type=\"SubmitQueueEntry\"") && services.contains("Type=\"QueueStatus\"")
			&& services.contains("Type=\"SetQueueEntryPriority\""));
		assertTrue(Post("lq").getDeviceList(0).toXML().contains("DeviceID=\"Queue\""));
	}

	@Test
	public void TelnetListsQueuesAndRunsTheQueueConsole() throws Exception
	{
		// Each string is one console line, in order. The expected output shows the queue listing,
		// the help text and the lqe XML, and ends on the JDFP/que> prompt and then JDFP> after q.
		String out = sServer.Telnet("ljmfque", "que", "help", "lqe Queue", "q");
		assertTrue(out, out.contains("Queue:Queue Status:Waiting BackEnd:Default"));
		assertTrue(out, out.contains("lqe que             : list entries of a queue"));
		assertTrue(out, out.contains("<Queue DeviceID=\"Queue\" Status=\"Waiting\"/>"));
		assertTrue(out, out.endsWith("JDFP/que>JDFP>"));
	}

	@Test
	public void KeptEntriesOutliveARestartUntilDper() throws Exception
	{
		// one JDF_TFW at a time in a JVM: the shared server waits meanwhile
		sServer.Stop();
		TestServer s = TestServer.MakeDataRoot();
		File outDir = new File(s.GetDataRoot(), "out");
		outDir.mkdirs();
		try
		{
			// Restart starts this data root's server; all posts are sent to it until ResetQueue
			// runs.
			iJMF = s.Restart().GetJMFURL();
			// The queue is held so a and b are still waiting when the server stops. b is sent with
			// the sqe_q generator command.
			Post("hq", "Queue");
			String a = Submitted("sqe2", "Queue", TestServer.WriteJDF(new File(s.GetDataRoot(), "in/a.jdf")).toURI().toString(), "rm=file", "ru=" + outDir.toURI());
			String b = Submitted("sqe_q", "Queue", TestServer.WriteJDF(new File(s.GetDataRoot(), "in/b.jdf")).toURI().toString(), outDir.toURI().toString());
			s.Stop();

			// After a restart, a must still be listed and b must still be Held.
			s.Restart();
			assertNotNull(Entry(a));
			assertEquals("Held", Entry(b).getQueueEntryStatus().getName());
			// dper is sent through the console. After the next restart neither entry may be
			// listed.
			s.Telnet("dper");
			s.Stop();

			s.Restart();
			assertEquals(null, Entry(a));
			assertEquals(null, Entry(b));
		}
		finally
		{
			s.Stop();
			// Brings the shared server back for the tests that follow, even if this test fails.
			sServer.Restart();
		}
	}

	/**
	 * Just enough FTP for FTPClient in active mode: login, PWD, CWD, TYPE, PORT, RETR, STOR.
	 */
	private static final class TFtp extends Thread
	{
		private final ServerSocket iSo;
		private final File iDir;

		/**
		 * ServerSocket port 0 takes a free port, the backlog is 5, and it binds to loopback only.
		 * The thread is a daemon so it never keeps the JVM alive, and it starts serving at once.
		 */
		private TFtp(File aDir) throws Exception
		{
			iDir = aDir;
			iDir.mkdirs();
			iSo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			setDaemon(true);
			start();
		}

		public void run()
		{
			try
			{
				// Serves one connection at a time until accept throws, which ends the thread
				// quietly.
				while (true)
					Serve(iSo.accept());
			}
			catch (Exception e)
			{
			}
		}

		private void Serve(Socket aSo)
		{
			try (Socket so = aSo)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(so.getOutputStream(), true);
				// The greeting must be sent first; FTP clients wait for it before sending USER.
				out.print("220 ready\r\n");
				out.flush();
				String host = null;
				int port = 0;
				for (String line; (line = in.readLine()) != null;)
				{
					// The command is the first word, uppercased. arg is the rest of the line after
					// one space, or empty for a bare command such as PWD.
					String cmd = line.split(" ")[0].toUpperCase();
					String arg = line.length() > cmd.length() ? line.substring(cmd.length() + 1) : "";
					// Any command not handled below gets a 502 reply.
					String reply = "502 no";
					if (cmd.equals("USER"))
						reply = "331 password";
					else if (cmd.equals("PASS"))
						reply = "230 in";
					else if (cmd.equals("PWD"))
						reply = "257 \"/\"";
					else if (cmd.equals("CWD") || cmd.equals("TYPE"))
						reply = "200 ok";
					else if (cmd.equals("PORT"))
					{
						String[] p = arg.split(",");
						host = p[0] + "." + p[1] + "." + p[2] + "." + p[3];
						port = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
						reply = "200 ok";
					}
					else if (cmd.equals("RETR") || cmd.equals("STOR"))
					{
						// The file is resolved under iDir. Only RETR checks that it exists; STOR
						// creates or overwrites it.
						File f = new File(iDir, arg);
						if (cmd.equals("RETR") && !f.exists())
							reply = "550 no file";
						else
						{
							// The 150 reply is flushed before the data connection is opened, as an
							// active-mode client expects.
							out.print("150 data\r\n");
							out.flush();
							// Active mode: this side connects to the address from the last PORT.
							// STOR reads until the client closes the data socket.
							try (Socket data = new Socket(host, port))
							{
								if (cmd.equals("RETR"))
									data.getOutputStream().write(Files.readAllBytes(f.toPath()));
								else
									Files.write(f.toPath(), data.getInputStream().readAllBytes());
							}
							reply = "226 done";
						}
					}
					else if (cmd.equals("QUIT"))
						return;
					out.print(reply + "\r\n");
					out.flush();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
