/*
 * Tests the server's JMF subscription handling by sending JMF to the server and reading what
 * reaches a small HTTP receiver. Jobs 1 and 2 start the server inside this JVM. Jobs 3 and 4 start
 * JDF_TSA as a separate process through StartTSA, talk to it over HTTP, and end it with StopTSA,
 * which sends a telnet command and waits for the process to exit. Every message goes through Jmf,
 * which fails the test unless the HTTP status is 200. The receiver is shared across the class, so
 * each job reads from its own path to keep signals apart.
 */
package com.dorviza.jdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMF subscriptions through the server as JDF_TSA joins it, with a small HTTP receiver as the
 * subscriber. The jobs that need a JVM setting (jdf.subscr.maxsentfail) or that leave one behind
 * (Settings/Subscriptions/InMemory) run JDF_TSA in a JVM of its own.
 */
public class JMF_TSubscrHandlerTest
{
	/**
	 * %s takes one or more message elements, so Jmf can send several in a single envelope.
	 */
	private static final String sJMF = "<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" SenderID=\"Test\" Version=\"1.3\">%s</JMF>";
	private static final String sHoldQueue = "<Command ID=\"H1\" Type=\"HoldQueue\"><QueueFilter><Device DeviceID=\"Queue\"/></QueueFilter></Command>";
	private static final String sResumeQueue = "<Command ID=\"R1\" Type=\"ResumeQueue\"><QueueFilter><Device DeviceID=\"Queue\"/></QueueFilter></Command>";
	private static final String sKnownSubscriptions = "<Query ID=\"K1\" Type=\"KnownSubscriptions\"/>";

	/**
	 * Created once for the class and stopped after the last job. Jobs read from their own paths
	 * (/job1, /job2, /job4), so a late signal from one job cannot satisfy another job's Next.
	 */
	private static TestServer.TReceiver sReceiver;

	@BeforeClass
	public static void StartReceiver() throws Exception
	{
		sReceiver = new TestServer.TReceiver();
	}

	@AfterClass
	public static void StopReceiver()
	{
		sReceiver.Stop();
	}

	/**
	 * The channel ID is written as the Query ID. KnownSubscriptions lists it as ChannelID, and
	 * signals carry it as refID, which is what Job 1 checks.
	 */
	private static String Subscribe(String aType, String aChannelID, String aURL)
	{
		return "<Query ID=\"" + aChannelID + "\" Type=\"" + aType + "\"><Subscription URL=\"" + aURL + "\"/></Query>";
	}

	/** Posts aMessages in one JMF and returns the answer; the server must answer 200. */
	private static String Jmf(URL aJMFURL, String aMessages) throws Exception
	{
		// Send returns the status code in r[0] and the body in r[1]. The body is the assertion
		// message, so a non-200 answer shows what the server said.
		Object[] r = TestServer.Send(aJMFURL, "application/vnd.cip4-jmf+xml", String.format(sJMF, aMessages).getBytes(StandardCharsets.UTF_8));
		assertEquals(r[1].toString(), 200, r[0]);
		return r[1].toString();
	}

	private static Process StartTSA(TestServer aServer, String... aJVMArgs) throws Exception
	{
		// WaitForHttp makes the first post wait until the separate JVM is listening; otherwise
		// that post could reach a closed port.
		Process p = aServer.StartTSA(aJVMArgs);
		aServer.WaitForHttp();
		return p;
	}

	private static void StopTSA(TestServer aServer, Process aProcess) throws Exception
	{
		// The sd console command shuts JDF_TSA down. The assertion fails if the process has not
		// exited within 60 seconds.
		aServer.Telnet("sd");
		assertTrue("JDF_TSA still running", aProcess.waitFor(60, TimeUnit.SECONDS));
	}

	/** Job 1: an Events subscription gets the QueueStatus signals until StopPersistentChannel. */
	@Test
	public void SubscriptionGetsSignalsUntilStopped() throws Exception
	{
		TestServer s = TestServer.Start();
		try
		{
			URL jmf = s.GetJMFURL();
			String url = sReceiver.GetURL("/job1");
			// The answer to the subscribing query must say Subscribed="true" before the job relies
			// on signals.
			assertTrue(Jmf(jmf, Subscribe("Events", "E1", url)).contains("Subscribed=\"true\""));
			String known = Jmf(jmf, sKnownSubscriptions);
			// The known list must show both the channel ID and the receiver URL, so the
			// subscription has been stored with its target.
			assertTrue(known, known.contains("ChannelID=\"E1\"") && known.contains(url));

			// Holding the queue changes its status, and that change is what produces a QueueStatus
			// signal on channel E1.
			Jmf(jmf, sHoldQueue);
			// Waits up to 30 seconds; Next returns null when nothing has arrived in that time.
			String sig = sReceiver.Next("/job1", 30000);
			assertNotNull("no signal", sig);
			assertTrue(sig, sig.contains("Type=\"QueueStatus\"") && sig.contains("refID=\"E1\"") && sig.contains("Status=\"Held\""));

			Jmf(jmf, "<Command ID=\"S1\" Type=\"StopPersistentChannel\"><StopPersChParams ChannelID=\"E1\"/></Command>");
			// After StopPersistentChannel, E1 must no longer be listed.
			assertFalse(Jmf(jmf, sKnownSubscriptions).contains("ChannelID=\"E1\""));
			// Resuming the queue is a second status change. Because the channel was stopped,
			// nothing may reach /job1 within one second.
			Jmf(jmf, sResumeQueue);
			assertNull(sReceiver.Next("/job1", 1000));
		}
		finally
		{
			s.Stop();
		}
	}

	/** Job 2: a hard-wired Status subscription gets the booted signal at start and the shutdown signal at stop. */
	@Test
	public void HardWiredSubscriptionGetsBootedAndShutdownSignals() throws Exception
	{
		TestServer s = TestServer.Start("<Subscriptions><Subscription><JMF SenderID=\"Cfg\">"
			+ Subscribe("Status", "HW1", sReceiver.GetURL("/job2")) + "</JMF></Subscription></Subscriptions>");
		// Assigned inside try so the server is stopped even if reading the booted signal throws.
		String booted;
		try
		{
			// The booted signal arrives while the server runs. The shutdown signal is only sent by
			// s.Stop(), so it is read after the finally block.
			booted = sReceiver.Next("/job2", 30000);
		}
		finally
		{
			s.Stop();
		}
		assertNotNull("no booted signal", booted);
		// the queues are devices of the controller too
		assertTrue(booted, booted.contains("Type=\"Status\"") && booted.contains("DeviceStatus=\"Running\"") && booted.contains("DeviceID=\"Queue\""));
		String down = sReceiver.Next("/job2", 30000);
		assertNotNull("no shutdown signal", down);
		// The shutdown signal must report Down and must not also report a Running device.
		assertTrue(down, down.contains("DeviceStatus=\"Down\"") && !down.contains("DeviceStatus=\"Running\""));
	}

	/**
	 * Job 3: a subscriber that does not answer: its signals are kept in the channel's back-up folder
	 * while the server goes on answering; once jdf.subscr.maxsentfail are kept the channel is removed.
	 */
	@Test
	public void DeadSubscriberIsDroppedAfterMaxSentFail() throws Exception
	{
		// Nothing listens on this free port, so every delivery to the subscriber fails.
		int dead = TestServer.FreePort();
		TestServer s = TestServer.MakeDataRoot();
		// The limit reaches the separate JVM as a system property. A limit of 1 keeps this job
		// down to two signals.
		Process p = StartTSA(s, "-Djdf.subscr.maxsentfail=1");
		try
		{
			// The separate process is reached by its own URL, not through GetJMFURL.
			URL jmf = s.GetURL("/JDFP/JMF");
			assertTrue(Jmf(jmf, Subscribe("Events", "D1", "http://127.0.0.1:" + dead + "/job3")).contains("Subscribed=\"true\""));
			// The server is expected to keep undelivered signals here, one file per signal, under
			// the data root and named by channel ID.
			File kept = new File(s.GetDataRoot(), "temp/subscr/D1");

			// The hold must succeed (ReturnCode 0) even though the subscriber cannot be reached.
			assertTrue(Jmf(jmf, sHoldQueue).contains("ReturnCode=\"0\""));
			// Polls every 50 ms for up to 30 seconds until the folder holds exactly one file.
			// list() returns null while the folder does not yet exist, which the loop treats as
			// not yet.
			for (long end = System.currentTimeMillis() + 30000; !(kept.list() != null && kept.list().length == 1) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals(1, kept.list().length);
			// One kept signal is within the limit of 1, so the channel is still known.
			assertTrue(Jmf(jmf, sKnownSubscriptions).contains("ChannelID=\"D1\""));

			// Resuming the queue produces a second undeliverable signal, which takes the kept
			// count past the limit.
			assertTrue(Jmf(jmf, sResumeQueue).contains("ReturnCode=\"0\""));
			// Keeps asking for KnownSubscriptions for up to 30 seconds until D1 is gone.
			for (long end = System.currentTimeMillis() + 30000; Jmf(jmf, sKnownSubscriptions).contains("ChannelID=\"D1\"") && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertFalse(Jmf(jmf, sKnownSubscriptions).contains("ChannelID=\"D1\""));
			// Dropping the channel must also delete its back-up folder.
			assertFalse("back-up folder left", kept.exists());
			StopTSA(s, p);
		}
		finally
		{
			// Makes sure the process ends when an assertion fails before StopTSA. After a clean
			// stop the process has already exited.
			p.destroyForcibly();
		}
	}

	/** Job 4: Settings/Subscriptions/InMemory=1: a subscription is known but never reaches the database. */
	@Test
	public void InMemorySubscriptionsStayOutOfDatabase() throws Exception
	{
		// These settings are written into the fresh data root, so the separate JVM reads
		// InMemory=1 at start.
		TestServer s = TestServer.MakeDataRoot("<Settings><Subscriptions><InMemory>1</InMemory></Subscriptions></Settings>");
		// The process takes no extra JVM arguments; the setting comes from the data root alone.
		Process p = StartTSA(s);
		try
		{
			URL jmf = s.GetURL("/JDFP/JMF");
			assertTrue(Jmf(jmf, Subscribe("Events", "M1", sReceiver.GetURL("/job4"))).contains("Subscribed=\"true\""));
			assertTrue(Jmf(jmf, sKnownSubscriptions).contains("ChannelID=\"M1\""));
			StopTSA(s, p);
		}
		finally
		{
			p.destroyForcibly();
		}
		List<String> tables = new ArrayList<String>();
		// The H2 database under the data root is opened only after the process has exited, inside
		// try-with-resources so connection and result set are closed.
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + s.GetDataRoot() + "/db/jdfp", "jdfp", "jdfp");
			ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[] { "TABLE" }))
		{
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME").toUpperCase());
		}
		// QUEUEENTRIES shows the database was created and used; the missing SUBSCRIPTIONS table
		// shows the subscription never reached it.
		assertTrue(tables.toString(), tables.contains("QUEUEENTRIES") && !tables.contains("SUBSCRIPTIONS"));
	}
}
