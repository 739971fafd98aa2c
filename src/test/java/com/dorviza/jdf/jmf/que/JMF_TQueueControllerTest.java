package com.dorviza.jdf.jmf.que;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;
import com.dorviza.jdf.clt.JMF_TJMFGenerator;
import com.dorviza.jdf.core.JDF_TFW;
import com.dorviza.jdf.jmf.sender.JMFSender;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFReturnQueueEntryParams;
import org.junit.After;
import org.junit.Test;

/**
 * The queue jobs through the server started from the shipped config (queue "Queue"), with JMF
 * made by JMF_TJMFGenerator and posted by JMFSender as the clients do.
 */
public class JMF_TQueueControllerTest
{
	private static final String sJDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<JDF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" ID=\"n1\" Type=\"ConventionalPrinting\" JobID=\"J1\" JobPartID=\"P1\" Status=\"Ready\" Version=\"1.3\"/>";

	private TestServer iServer;
	private URL iJMF;
	private HttpServer iReceiver;
	private final BlockingQueue<String[]> iReceived = new LinkedBlockingQueue<String[]>();

	@After
	public void StopAll()
	{
		if (iReceiver != null)
			iReceiver.stop(0);
		if (iServer != null)
			iServer.Stop();
	}

	/** The generator's command posted to the server (MIME when it names a file); its Response. */
	private JDFResponse Post(String... aCmd) throws Exception
	{
		ArrayList files = new ArrayList(1);
		JDFDoc jmf = new JMF_TJMFGenerator("test").CreateDoc(aCmd, files);
		// without MaxVersion the server skips JDFLibJ's fixVersion, which takes seconds per message
		jmf.getJMFRoot().removeAttribute("MaxVersion");
		JMFSender sender = new JMFSender(iJMF);
		Object[] res = files.isEmpty() ? sender.PostRequest(jmf) : sender.PostRequest(jmf, (File) files.get(0));
		assertEquals((String) res[1], 200, res[0]);
		return new JDFParser().parseString((String) res[1]).getJMFRoot().getResponse(0);
	}

	private String Submitted(String... aCmd) throws Exception
	{
		JDFResponse r = Post(aCmd);
		assertEquals(0, r.getReturnCode());
		return r.getQueueEntry(0).getQueueEntryID();
	}

	private JDFQueueEntry Entry(String aQEId) throws Exception
	{
		JDFQueue q = Post("lqe", "Queue").getQueue(0);
		return q.getQueueEntry(aQEId);
	}

	private void WaitForStatus(String aQEId, String aStatus) throws Exception
	{
		for (int i = 0; i < 300 && !aStatus.equals(Entry(aQEId).getQueueEntryStatus().getName()); i++)
			Thread.sleep(100);
		assertEquals(aStatus, Entry(aQEId).getQueueEntryStatus().getName());
	}

	private File WriteJDF(File aFile) throws Exception
	{
		aFile.getParentFile().mkdirs();
		Files.write(aFile.toPath(), sJDF.getBytes(StandardCharsets.UTF_8));
		return aFile;
	}

	/** Local http peer: GET /src/job.jdf gives the JDF; every POST is recorded as {path, body}. */
	private String StartReceiver() throws Exception
	{
		iReceiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		iReceiver.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("GET".equals(ex.getRequestMethod()))
				body = sJDF.getBytes(StandardCharsets.UTF_8);
			else
			{
				iReceived.add(new String[] { ex.getRequestURI().getPath(), new String(body, StandardCharsets.UTF_8) });
				body = new byte[0];
			}
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		iReceiver.start();
		return "http://127.0.0.1:" + iReceiver.getAddress().getPort();
	}

	private String[] Received(String aPath) throws Exception
	{
		for (String[] r; (r = iReceived.poll(30, TimeUnit.SECONDS)) != null;)
			if (r[0].equals(aPath))
				return r;
		throw new AssertionError("nothing posted to " + aPath);
	}

	@Test
	public void SubmitsByFileHttpCidAndFtpAndReturnsTheJDF() throws Exception
	{
		iServer = TestServer.Start();
		iJMF = iServer.GetJMFURL();
		String peer = StartReceiver();
		File root = iServer.GetDataRoot();
		TFtp ftp = new TFtp(new File(root, "ftp"));
		WriteJDF(new File(root, "ftp/job.jdf"));
		String ftpURL = "ftp://u:p@127.0.0.1:" + ftp.iSo.getLocalPort() + "/";

		Submitted("sqe2", "Queue", WriteJDF(new File(root, "in/a.jdf")).toURI().toString(), "rm=http", "ru=" + peer + "/ret/a.jdf");
		assertTrue(Received("/ret/a.jdf")[1].contains("JobID=\"J1\""));

		String qe = Submitted("sqe2", "Queue", peer + "/src/job.jdf", "rm=jmf", "ru=" + peer + "/jmf");
		JDFReturnQueueEntryParams rqp = new JDFParser().parseString(Received("/jmf")[1]).getJMFRoot().getCommand(0).getReturnQueueEntryParams(0);
		assertEquals(qe, rqp.getQueueEntryID());
		assertTrue(new String(new URL(rqp.getURL()).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("JobPartID=\"P1\""));

		File out = new File(root, "out/c.jdf");
		qe = Submitted("sqe1", "Queue", WriteJDF(new File(root, "in/c.jdf")).getPath(), "rm=file", "ru=" + out.getPath());
		WaitForStatus(qe, "Completed");
		assertTrue(out.exists());

		qe = Submitted("sqe2", "Queue", ftpURL + "job.jdf", "rm=ftp", "ru=" + ftpURL + "back.jdf");
		WaitForStatus(qe, "Completed");
		assertTrue(new String(Files.readAllBytes(new File(root, "ftp/back.jdf").toPath()), StandardCharsets.UTF_8).contains("JobID=\"J1\""));

		assertEquals(120, Post("sqe2", "Queue", new File(root, "none.jdf").toURI().toString(), "rm=file", "ru=" + out.getPath()).getReturnCode());
		assertEquals(0, Post("lqe", "Queue").getReturnCode());
	}

	@Test
	public void QueueStatusQueueCommandsAndSubscription() throws Exception
	{
		iServer = TestServer.Start();
		iJMF = iServer.GetJMFURL();
		String peer = StartReceiver();
		File root = iServer.GetDataRoot();
		String jdf = WriteJDF(new File(root, "in/a.jdf")).toURI().toString();
		File outDir = new File(root, "out");
		outDir.mkdirs();
		String ret = outDir.toURI().toString();

		assertEquals(0, Post("hq", "Queue").getReturnCode());
		assertEquals("Held", Post("lqe", "Queue").getQueue(0).getQueueStatus().getName());
		String qe = Submitted("sqe2", "Queue", jdf, "rm=file", "ru=" + ret);
		JDFQueueEntry e = Entry(qe);
		assertEquals("Waiting", e.getQueueEntryStatus().getName());
		assertNotNull(e.getSubmissionTime());
		assertEquals("J1", e.getJobID());
		assertEquals("P1", e.getJobPartID());
		assertEquals(0, Post("rq", "Queue").getReturnCode());
		WaitForStatus(qe, "Completed");
		assertEquals(0, Post("cq", "Queue").getReturnCode());
		assertEquals(112, Post("sqe2", "Queue", jdf, "rm=file", "ru=" + ret).getReturnCode());
		assertEquals(0, Post("oq", "Queue").getReturnCode());
		assertEquals(0, Post("fq", "Queue").getReturnCode());
		assertEquals(0, Post("lqe", "Queue").getQueue(0).getEntryCount());

		Post("hq", "Queue");
		assertEquals(0, Post("subscr", "qs", peer + "/sig", "s1").getReturnCode());
		qe = Submitted("sqe2", "Queue", jdf, "rm=file", "ru=" + ret);
		JDFJMF sig = new JDFParser().parseString(Received("/sig")[1]).getJMFRoot();
		assertEquals("Waiting", sig.getSignal(0).getQueue(0).getQueueEntry(qe).getQueueEntryStatus().getName());
	}

	@Test
	public void QueueEntryCommandsAndKnownMessages() throws Exception
	{
		iServer = TestServer.Start();
		iJMF = iServer.GetJMFURL();
		File root = iServer.GetDataRoot();
		File outDir = new File(root, "out");
		outDir.mkdirs();
		String ret = outDir.toURI().toString();
		Post("hq", "Queue");
		String a = Submitted("sqe2", "Queue", WriteJDF(new File(root, "in/a.jdf")).toURI().toString(), "rm=file", "ru=" + ret);
		String b = Submitted("sqe2", "Queue", WriteJDF(new File(root, "in/b.jdf")).toURI().toString(), "rm=file", "ru=" + ret);

		assertEquals(0, Post("hqe", "Queue", a).getReturnCode());
		assertEquals("Held", Entry(a).getQueueEntryStatus().getName());
		assertEquals(113, Post("hqe", "Queue", a).getReturnCode());
		assertEquals(0, Post("rqe", "Queue", a).getReturnCode());
		assertEquals(0, Post("pqe", a, "90").getReturnCode());
		assertEquals(90, Entry(a).getPriority());
		assertEquals(0, Post("aqe", "Queue", a).getReturnCode());
		assertEquals("Aborted", Entry(a).getQueueEntryStatus().getName());
		assertEquals(114, Post("aqe", "Queue", a).getReturnCode());
		assertEquals(0, Post("dqe", "Queue", b).getReturnCode());
		assertEquals(null, Entry(b));
		assertEquals(105, Post("hqe", "Queue", "nosuchentry").getReturnCode());

		JDFResponse known = Post("lm");
		String services = known.toXML();
		assertTrue(services, services.contains("Type=\"SubmitQueueEntry\"") && services.contains("Type=\"QueueStatus\"")
			&& services.contains("Type=\"SetQueueEntryPriority\""));
		assertTrue(Post("lq").getDeviceList(0).toXML().contains("DeviceID=\"Queue\""));
	}

	@Test
	public void TelnetListsQueuesAndRunsTheQueueConsole() throws Exception
	{
		iServer = TestServer.Start();
		iJMF = iServer.GetJMFURL();
		String out = iServer.Telnet("ljmfque", "que", "help", "lqe Queue", "q");
		assertTrue(out, out.contains("Queue:Queue Status:Waiting BackEnd:Default"));
		assertTrue(out, out.contains("lqe que             : list entries of a queue"));
		assertTrue(out, out.contains("<Queue DeviceID=\"Queue\" Status=\"Waiting\"/>"));
		assertTrue(out, out.endsWith("JDFP/que>JDFP>"));
	}

	private JDF_TFW StartServer(TestServer aServer) throws Exception
	{
		JDF_TFW fw = JDF_TFW.Initialize(aServer.Args());
		fw.Start();
		iJMF = fw.GetJMFWebAddress();
		return fw;
	}

	@Test
	public void KeptEntriesOutliveARestartUntilDper() throws Exception
	{
		TestServer s = TestServer.MakeDataRoot();
		File outDir = new File(s.GetDataRoot(), "out");
		outDir.mkdirs();
		JDF_TFW fw = StartServer(s);
		try
		{
			Post("hq", "Queue");
			String a = Submitted("sqe2", "Queue", WriteJDF(new File(s.GetDataRoot(), "in/a.jdf")).toURI().toString(), "rm=file", "ru=" + outDir.toURI());
			String b = Submitted("sqe_q", "Queue", WriteJDF(new File(s.GetDataRoot(), "in/b.jdf")).toURI().toString(), outDir.toURI().toString());
			fw.Stop();
			fw.WaitUntilDone();

			fw = StartServer(s);
			assertNotNull(Entry(a));
			assertEquals("Held", Entry(b).getQueueEntryStatus().getName());
			s.Telnet("dper");
			fw.WaitUntilDone();

			fw = StartServer(s);
			assertEquals(null, Entry(a));
			assertEquals(null, Entry(b));
		}
		finally
		{
			fw.Stop();
			fw.WaitUntilDone();
		}
	}

	/**
	 * Just enough FTP for FTPClient in active mode: login, PWD, CWD, TYPE, PORT, RETR, STOR.
	 */
	private static final class TFtp extends Thread
	{
		private final ServerSocket iSo;
		private final File iDir;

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
				out.print("220 ready\r\n");
				out.flush();
				String host = null;
				int port = 0;
				for (String line; (line = in.readLine()) != null;)
				{
					String cmd = line.split(" ")[0].toUpperCase();
					String arg = line.length() > cmd.length() ? line.substring(cmd.length() + 1) : "";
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
						File f = new File(iDir, arg);
						if (cmd.equals("RETR") && !f.exists())
							reply = "550 no file";
						else
						{
							out.print("150 data\r\n");
							out.flush();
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
