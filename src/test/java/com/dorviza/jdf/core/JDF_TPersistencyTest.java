/*
 * Checks what the server keeps in its database across a stop and a start on the same data root:
 * subscriptions, triggers and the device ID. It also checks that the telnet commands das and dper
 * clear that data, that BackupDB writes a file, and that an unreachable database leaves the server
 * running with in-memory storage. All tests share one server in sServer. Query posts a JMF query
 * to it, and Subscribe and DeviceID build on Query, so swapping sServer redirects them. Restart
 * stops and starts that same data root, so only what was persisted can reappear afterwards.
 */
package com.dorviza.jdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.jdf.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the server keeps in its database (shipped config: H2 under the data root) across a stop
 * and a start on the same data root.
 */
public class JDF_TPersistencyTest
{
	/**
	 * Content type sent with every JMF post made by Query.
	 */
	private static final String sJMF = "application/vnd.cip4-jmf+xml";
	private static TestServer sServer;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		sServer = TestServer.Start();
	}

	@AfterClass
	public static void StopServer()
	{
		if (sServer != null)
			sServer.Stop();
	}

	/**
	 * The stop comes first so that the following start reads the same data root afresh.
	 * Subscriptions, triggers and IDs that are still seen after this must have come from storage.
	 */
	private static void Restart() throws Exception
	{
		sServer.Stop();
		sServer.Restart();
	}

	/**
	 * Wraps aInner in one Query of aType inside a JMF envelope and posts it to the server's JMF
	 * URL. r[0] is the HTTP status and r[1] the response body; the body is used as the assertion
	 * message, so a non-200 answer shows what came back.
	 */
	private static String Query(String aId, String aType, String aInner) throws Exception
	{
		String xml = "<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" SenderID=\"test\" TimeStamp=\"2024-01-01T00:00:00Z\" Version=\"1.3\">"
			+ "<Query ID=\"" + aId + "\" Type=\"" + aType + "\">" + aInner + "</Query></JMF>";
		Object[] r = TestServer.Send(sServer.GetJMFURL(), sJMF, xml.getBytes(StandardCharsets.UTF_8));
		assertEquals(r[1].toString(), 200, r[0]);
		return (String) r[1];
	}

	/** Subscribes channel aId to a file URL in the data root (a query no signal is sent for). */
	private static String Subscribe(String aId) throws Exception
	{
		// The subscription URL is a file URL under the data root, so the subscription needs no
		// network listener.
		String url = "file:" + new File(sServer.GetDataRoot(), "sink").getPath();
		return Query(aId, "KnownDevices", "<Subscription URL=\"" + url + "\"/>");
	}

	private static int Count(String aText, String aPart)
	{
		// Counts literal occurrences of aPart. Pattern.quote stops characters such as quotes or
		// dots acting as regex syntax, and the limit -1 keeps trailing empty pieces, so a match at
		// the very end still counts. Example: "aXbX" split on "X" gives ["a","b",""], and 3 - 1 =
		// 2.
		return aText.split(Pattern.quote(aPart), -1).length - 1;
	}

	@Test
	public void SubscriptionAndTriggerSurviveRestart() throws Exception
	{
		assertTrue(Subscribe("persist-ch1").contains("Subscribed=\"true\""));
		JDF_TTriggerHandler th = sServer.GetFW().GetTriggerHandler();
		th.RegisterTrigger("task-77", JDF_TTriggerHandler.sAcRFHF, new File(sServer.GetDataRoot(), "wait/a.jdf").getPath(), null, false);
		th.CountTriggers(null); // runs after the registration on the trigger worker

		Restart();

		String known = Query("k1", "KnownSubscriptions", "");
		// Exactly one match means the channel came back from storage once, not twice.
		assertEquals(known, 1, Count(known, "ChannelID=\"persist-ch1\""));
		assertEquals(1, Count(sServer.Telnet("lsubscr"), "ID=\"persist-ch1\""));
		assertTrue(sServer.Telnet("ltriggers").contains("task-77 - hf - "));

		// the same channel again: updated in place, not a second row
		assertTrue(Subscribe("persist-ch1").contains("Subscribed=\"true\""));
		known = Query("k2", "KnownSubscriptions", "");
		assertEquals(known, 1, Count(known, "ChannelID=\"persist-ch1\""));
	}

	private static String DeviceID() throws Exception
	{
		// Takes the DeviceID attribute that directly follows DescriptiveName="JDF Processor" in
		// the KnownDevices answer, with only whitespace between the two; the test fails if there
		// is none.
		Matcher m = Pattern.compile("DescriptiveName=\"JDF Processor\"\\s+DeviceID=\"([^\"]+)\"").matcher(Query("d1", "KnownDevices", ""));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void DeviceIDKeptAcrossRestart() throws Exception
	{
		String id = DeviceID();
		Restart();
		assertEquals(id, DeviceID());
	}

	@Test
	public void DasDeletesSubscriptionsDperClearsAll() throws Exception
	{
		Subscribe("persist-das");
		assertTrue(sServer.Telnet("lsubscr").contains("persist-das"));
		sServer.Telnet("das");
		// After das, lsubscr lists no subscription line at all.
		assertFalse(sServer.Telnet("lsubscr").contains("Subscription:"));

		Subscribe("persist-dper");
		String id = DeviceID();
		JDF_TTriggerHandler th = sServer.GetFW().GetTriggerHandler();
		th.RegisterTrigger("task-dper", JDF_TTriggerHandler.sAcRFHF, "x.jdf", null, false);
		assertTrue(th.CountTriggers(null) > 0);
		sServer.Telnet("dper"); // clears the persistent data and stops the server
		Restart();
		assertFalse(sServer.Telnet("lsubscr").contains("Subscription:"));
		assertFalse(sServer.Telnet("ltriggers").contains("task-dper"));
		// After dper the device ID is regenerated, so it differs from the one read before.
		assertNotEquals(id, DeviceID());
	}

	@Test
	public void BackupDBWritesBackup() throws Exception
	{
		File f = new File(sServer.GetDataRoot(), "backup.zip");
		// BackupDB returns a Boolean object, so it is compared with Boolean.TRUE rather than as a
		// primitive.
		assertEquals(Boolean.TRUE, sServer.GetFW().BackupDB(f));
		assertTrue(f.length() > 0);
	}

	@Test
	public void UnreachableDBRunsInMemory() throws Exception
	{
		// The JDBC URL below points at this freshly chosen port on localhost, where no database is
		// expected, so the connection fails at start.
		int port = TestServer.FreePort();
		TestServer s = TestServer.MakeDataRoot();
		File settings = new File(s.GetConfDir(), "JDFP_Settings.xml");
		String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		xml = xml.replaceAll("<jdbc-url>[^<]*</jdbc-url>", "<jdbc-url>jdbc:h2:tcp://localhost:" + port + "/nodb</jdbc-url>");
		Files.write(settings.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// Collects the rendered text of each log event at ERROR level or above while the appender
		// is attached.
		final StringBuffer errors = new StringBuffer();
		AppenderSkeleton log = new AppenderSkeleton()
		{
			protected void append(LoggingEvent aEv)
			{
				if (aEv.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.append(aEv.getRenderedMessage()).append('\n');
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		// sServer is switched because Subscribe and Query always talk to sServer; the finally
		// block puts the shared server back.
		TestServer prev = sServer;
		sServer = s;
		Logger.getRootLogger().addAppender(log);
		try
		{
			s.Restart();
			assertTrue(errors.toString(), errors.toString().contains("Database not reachable: JDF(P): jdbc:h2:tcp://localhost:" + port));
			try
			{
				// The sanity check must throw here; any Exception is accepted, and passing without
				// one fails the test.
				s.GetFW().PersistenceSanityCheck();
				fail("no database, yet the sanity check passed");
			}
			catch (Exception e)
			{
			}
			assertTrue(Subscribe("persist-mem").contains("Subscribed=\"true\""));
			// lsubscr2 reports that subscriptions are held in memory instead of in the database.
			assertTrue(s.Telnet("lsubscr2").contains("in-memory"));
			assertEquals(1, Count(Query("k3", "KnownSubscriptions", ""), "ChannelID=\"persist-mem\""));
		}
		finally
		{
			Logger.getRootLogger().removeAppender(log);
			s.Stop();
			sServer = prev;
		}
	}
}
