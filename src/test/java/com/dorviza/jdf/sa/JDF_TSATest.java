package com.dorviza.jdf.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * JDF_TSA as the README starts it, in a JVM of its own: JDF_TSA -d <data root> -d <conf>.
 */
public class JDF_TSATest
{
	@Test
	public void RunsFromShippedConfigAndStopsThroughTelnet() throws Exception
	{
		TestServer s = TestServer.MakeDataRoot();
		// a -d naming no directory is passed over
		List<String> args = new ArrayList<String>(List.of(s.Args()));
		args.addAll(List.of("-d", new File(s.GetDataRoot(), "none").getPath()));
		Process p = s.StartTSA(args);
		try
		{
			s.WaitForTelnet();
			// "sd" while JDF_TFW.Start still runs leaves workers it starts afterwards waiting
			s.WaitForHttp();
			// A further second for the workers Start launches after HTTP answers.
			Thread.sleep(1000);
			String lcfs = s.Telnet("lcfs");
			assertTrue(lcfs, lcfs.contains("JDFP_Settings.xml") && lcfs.contains("JDFP_Server.xml"));
			s.Telnet("sd");
			// False when the process has not exited within 60 s.
			assertTrue("JDF_TSA still running", p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		}
		finally
		{
			// In finally, so a JVM that hangs never outlives the test. After a normal exit it does
			// nothing.
			p.destroyForcibly();
		}
	}

	@Test
	public void RefusesWithOneConfigFile() throws Exception
	{
		TestServer s = TestServer.MakeDataRoot();
		// Leaves JDFP_Settings.xml as the only configuration file.
		for (File f : s.GetConfDir().listFiles())
			if (!f.getName().equals("JDFP_Settings.xml"))
				f.delete();
		Process p = s.StartTSA();
		try
		{
			assertTrue("JDF_TSA still running", p.waitFor(60, TimeUnit.SECONDS));
			String out = new String(Files.readAllBytes(new File(s.GetDataRoot(), "tsa.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(out, out.contains("Please configure the JDFP service."));
			assertTrue(p.exitValue() != 0);
		}
		finally
		{
			p.destroyForcibly();
		}
	}
}
