/*
 * Drives the telnet console of a running server by sending lines of commands and checking each
 * answer. The shared server is configured with proxy settings, a return JMF URL, a processor, a
 * message listener, a hot folder with an idle interval and a stored subscription, so that the list
 * commands have something to print. TestServer.Telnet returns the whole session output, and
 * Answers cuts it at the "JDFP>" prompt so that answer i belongs to the i-th line typed.
 * ControlCommands uses a server of its own because it shuts that server down with sd. It also
 * saves and restores the log levels that dbglvl changes.
 */
package com.dorviza.jdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.jdf.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The telnet console (JDF_TTelnetSession) of a running server, typed at as a user would.
 */
public class JDF_TTelnetSessionTest
{
	private static TestServer sServer;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		// The ports of localhost:1 in the return JMF and subscription URLs are only printed back
		// by the list commands here.
		sServer = TestServer.Start(
			"<Settings><ftpProxy><proxyHost>proxy.invalid</proxyHost><proxyPassword>secret</proxyPassword></ftpProxy>"
				+ "<ReturnJMF><http>http://localhost:1/ret</http></ReturnJMF></Settings>",
			"<JDFProcessor name=\"Test\"><ProductHandlers><ProductHandler><Name>PH</Name><Class>test.PHClass</Class></ProductHandler></ProductHandlers>"
				+ "<SupportedProcesses><Process><Name>Imposition</Name><Class>test.ImpClass</Class></Process></SupportedProcesses>"
				+ "<SupportedJobParams><JobParam><Name>Paper</Name><Types>Media</Types><Task>T1</Task><Resource>Media</Resource></JobParam></SupportedJobParams></JDFProcessor>",
			"<MessageListeners><MessageListener><Name>FinishedTasks</Name><Class>com.dorviza.jdf.core.JDF_TFinishedTasksHandler</Class></MessageListener></MessageListeners>",
			"<HotFolderBackEnds><HotFolderBackEnd><Name>Default</Name><Class>com.dorviza.jdf.core.HF_TDefaultBackEndFactory</Class></HotFolderBackEnd></HotFolderBackEnds>",
			"<HotFolders><HotFolder JDFProcessor=\"Test\"><Input>&lt;dataroot/&gt;/hf/in</Input><Output>&lt;dataroot/&gt;/hf/out</Output><Work>&lt;dataroot/&gt;/hf/work</Work>"
				+ "<PollIntervalMs>1000</PollIntervalMs><IdleTimes><Interval><Beg>22:00</Beg><End>23:00</End></Interval></IdleTimes></HotFolder></HotFolders>",
			"<Subscriptions><Subscription><JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" SenderID=\"T\" Version=\"1.3\"><Query ID=\"tel-hw\" Type=\"Status\">"
				+ "<Subscription URL=\"http://localhost:1/sig\" RepeatTime=\"600\"/></Query></JMF></Subscription></Subscriptions>");
	}

	@AfterClass
	public static void StopServer()
	{
		// Removes the ftp proxy system properties that lproxy lists, so they do not carry over
		// into other tests in the same JVM.
		System.clearProperty("ftp.proxyHost");
		System.clearProperty("ftp.proxyPassword");
		if (sServer != null)
			sServer.Stop();
	}

	/** The console's answers: [0] its greeting, [i] the answer to the i-th line typed. */
	private static String[] Answers(String aOut)
	{
		// The limit -1 keeps the piece after the last prompt. Example: two commands give "greeting
		// JDFP> a1 JDFP> a2 JDFP> ", which splits into 4 pieces, hence the count lines.length + 2.
		return aOut.split("JDFP>", -1);
	}

	private static void Check(String[] aLines, String[] aAnswers, String aCmd, String... aParts)
	{
		// The answer index is one past the command's position because [0] is the greeting. A
		// command absent from aLines gives indexOf -1 and so checks the greeting.
		String answer = aAnswers[Arrays.asList(aLines).indexOf(aCmd) + 1];
		for (String part : aParts)
			assertTrue(aCmd + " answered:\n" + answer, answer.contains(part));
	}

	@Test
	public void InspectCommandsPrintWhatTheyName() throws Exception
	{
		JDF_TFW fw = sServer.GetFW();
		File root = sServer.GetDataRoot();
		JDF_TTriggerHandler th = fw.GetTriggerHandler();
		th.RegisterTrigger("task-tel", JDF_TTriggerHandler.sAcRFHF, "wait.jdf", null, true);
		th.CountTriggers(null); // runs after the registration on the trigger worker

		String[] lines = { "help", "lhttp", "lproxy", "ldbg", "lper", "lsubscr", "lsubscr2", "lhf", "lml", "lprocessor", "ljmfmsg",
			"ljmfque", "ljc", "lpag", "ltriggers", "ltemp", "lretjmf", "lid", "lcf", "lcfs", "bs", "lsysprops", "dt" };
		String[] a = Answers(sServer.Telnet(lines));
		assertEquals(lines.length + 2, a.length);
		// Starts at 1 to skip help itself; each other command must be listed in help's answer as "
		// name " with spaces on both sides.
		for (int i = 1; i < lines.length; i++)
			Check(lines, a, "help", "  " + lines[i] + " ");

		Check(lines, a, "lhttp", "HttpServer running on port " + sServer.GetHttpPort(), "context: JDFP", "JMF_TServlet");
		// The proxy host is shown as configured, but the password is masked.
		Check(lines, a, "lproxy", "ftp.proxyHost:proxy.invalid", "ftp.proxyPassword:******");
		Check(lines, a, "ldbg", "JDF_TMiscEventBus:");
		Check(lines, a, "lper", "Persistency:", "jdbc:h2:");
		Check(lines, a, "lsubscr", "Subscription:", "ID=\"tel-hw\"", "http://localhost:1/sig");
		Check(lines, a, "lsubscr2", "Storage for subscriptions:jdbc:h2:", "ChannelID=tel-hw");
		Check(lines, a, "lhf", "Input:" + new File(root, "hf/in").getPath(), "hot:true", "22:00 till 23:00");
		Check(lines, a, "lml", "com.dorviza.jdf.core.JDF_TFinishedTasksHandler");
		Check(lines, a, "lprocessor", "JDFProcessor:Test", "Class:test.PHClass", "test.ImpClass", "Name:Paper", "Resources:Media");
		Check(lines, a, "ljmfmsg", "Family:Query", "KnownMessages", "Family:Command", "SubmitQueueEntry");
		Check(lines, a, "ljmfque", "Queue");
		Check(lines, a, "ljc", "Depth:", "Templ:");
		Check(lines, a, "lpag", "Dir:", "Delete:");
		Check(lines, a, "ltriggers", "task-tel - hf - wait.jdf");
		Check(lines, a, "ltemp", "Dir:" + new File(root, "temp").getPath(), "exists:true");
		Check(lines, a, "lretjmf", "http:http://localhost:1/ret");
		Check(lines, a, "lid", "Server process id:" + ProcessHandle.current().pid());
		Check(lines, a, "lcf", "User Configuration file:" + sServer.GetConfDir().getPath());
		Check(lines, a, "lcfs", new File(sServer.GetConfDir(), "JDFP_Server.xml").toURI().toString(),
			new File(sServer.GetConfDir(), "JDFP_Settings.xml").toURI().toString());
		Check(lines, a, "bs", "BS:" + fw.GetBSServer() + (fw.IsStandAlone() ? "-StandAlone" : "-Server"));
		Check(lines, a, "lsysprops", "-- listing properties --", "java.version=");
		Check(lines, a, "dt", "DumpThreads", "TelnetHandler_");
		// The configured password text must not appear anywhere in the lproxy answer.
		assertFalse(a[Arrays.asList(lines).indexOf("lproxy") + 1].contains("secret"));
	}

	@Test
	public void ControlCommands() throws Exception
	{
		// das and dper (with what they clear) are tried in JDF_TPersistencyTest
		TestServer s = TestServer.Start();
		// dbglvl changes both the root logger and the package logger, so their levels are saved
		// here and restored in finally.
		Level root = Logger.getRootLogger().getLevel();
		Level pkg = Logger.getLogger("com.dorviza.jdf").getLevel();
		try
		{
			File more = new File(s.GetDataRoot(), "more.xml");
			Files.write(more.toPath(), ("<JDFP><JDFProcessor name=\"Extra\"><SupportedProcesses><Process><Name>Trimming</Name>"
				+ "<Class>test.TrimClass</Class></Process></SupportedProcesses></JDFProcessor></JDFP>").getBytes(StandardCharsets.UTF_8));
			// dbglvl takes its level from the next line without a prompt of its own, so "dbglvl"
			// and "1" share a[2]. pcf's answer is therefore a[3], lcfs a[4] and lprocessor a[5].
			String[] a = Answers(s.Telnet("nonsense", "dbglvl", "1", "pcf " + more.toURI(), "lcfs", "lprocessor"));
			assertEquals("watte?", a[1].trim());
			// Level 1 sets both loggers to WARN.
			assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
			assertEquals(Level.WARN, Logger.getLogger("com.dorviza.jdf").getLevel());
			assertTrue(a[3], a[3].contains("Parsing Configuration file: <" + more.toURI() + ">"));
			assertTrue(a[4], a[4].contains(more.toURI().toString()));
			assertTrue(a[5], a[5].contains("JDFProcessor:Extra") && a[5].contains("test.TrimClass"));

			// q ends the session: what follows it is not read
			assertFalse(s.Telnet("q", "bs").contains("BS:"));

			s.Telnet("sd");
			// After sd, connecting must throw ConnectException; a successful connect means the
			// port is still open and fails the test.
			try (Socket so = new Socket("localhost", s.GetTelnetPort()))
			{
				fail("telnet still listening after sd");
			}
			catch (ConnectException e)
			{
			}
			try (Socket so = new Socket("localhost", s.GetHttpPort()))
			{
				fail("http still listening after sd");
			}
			catch (ConnectException e)
			{
			}
		}
		finally
		{
			Logger.getRootLogger().setLevel(root);
			Logger.getLogger("com.dorviza.jdf").setLevel(pkg);
			s.Stop();
		}
	}

	@Test
	public void StopAndLServiceStandaloneThenServer() throws Exception
	{
		// standalone (no BackStage server): "stop" is not a command; "lservice" runs "reg query"
		assertEquals("euh?", Answers(sServer.Telnet("stop"))[1].trim());
		assertFalse(sServer.Telnet("lservice").contains("watte?"));
		assertEquals("BS:null-StandAlone", Answers(sServer.Telnet("bs"))[1].trim());

		// with a BackStage server (as the outside product sets it), "stop" asks that server
		sServer.GetFW().SetBSServer("bs.invalid");
		PrintStream err = System.err;
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		String[] a;
		// System.err is captured because the unreachable-server message is printed there rather
		// than in the console answer; the finally block restores the original stream.
		System.setErr(new PrintStream(errBytes, true));
		try
		{
			// With a BackStage server set, stop only tries to reach that server. sd is answered
			// "euh?" and lservice "watte?", and the check after it shows the HTTP server is still
			// running.
			a = Answers(sServer.Telnet("stop", "bs", "sd", "lservice"));
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(a[1], a[1].contains("trying to stop JDFServer on bs.invalid"));
		assertTrue(errBytes.toString(), errBytes.toString().contains("JDFServer on bs.invalid could not be reached (call StopIt)"));
		assertEquals("BS:bs.invalid-Server", a[2].trim());
		assertEquals("euh?", a[3].trim());
		assertEquals("watte?", a[4].trim());
		assertTrue(sServer.Telnet("lhttp").contains("HttpServer running"));
	}
}
