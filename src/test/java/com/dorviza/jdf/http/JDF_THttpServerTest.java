/*
 * Tests the JMF servlet over HTTP on one server shared by every test. StartServer registers
 * TListener, by class name, as a ReturnQueueEntry listener. MimePackageIsHandledWithItsJDF then
 * waits on TListener's static queue for the JDF that the server handed to it. The other tests post
 * raw JMF, form uploads, or ReturnURL requests and check HTTP status codes and body text.
 * FormUploadAndDebugDumps changes the servlet logger's level and puts it back afterwards, so the
 * other tests keep its usual behaviour.
 */
package com.dorviza.jdf.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;
import com.dorviza.jdf.clt.JDF_TMimePacker;
import com.dorviza.jdf.clt.JMF_TMimePoster;
import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JDF_TRFil;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.jmf.servlet.JMF_TServlet;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMF jobs over HTTP, on one server started from the shipped config.
 */
public class JDF_THttpServerTest
{
	private static final String sJMF = "application/vnd.cip4-jmf+xml";
	/**
	 * Set in StartServer and stopped in StopServer. The null check covers a server that failed to
	 * start.
	 */
	private static TestServer sServer;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		// The listener is named by class, so the server creates its own TListener. Results come
		// back only through the static sHandled queue.
		sServer = TestServer.Start("<ReturnQueueEntryListeners><ReturnQueueEntryListener><Name>T</Name><Class>"
			+ TListener.class.getName() + "</Class></ReturnQueueEntryListener></ReturnQueueEntryListeners>");
	}

	@AfterClass
	public static void StopServer()
	{
		if (sServer != null)
			sServer.Stop();
	}

	/**
	 * Builds a JMF holding one message of the given family and type; aInner becomes its child
	 * elements. Every message gets ID m1.
	 */
	private static String Jmf(String aFamily, String aType, String aInner)
	{
		return "<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" SenderID=\"test\" TimeStamp=\"2024-01-01T00:00:00Z\" Version=\"1.3\">"
			+ "<" + aFamily + " ID=\"m1\" Type=\"" + aType + "\">" + aInner + "</" + aFamily + "></JMF>";
	}

	private static Object[] PostJmf(String aXml) throws Exception
	{
		return TestServer.Send(sServer.GetJMFURL(), sJMF, aXml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void QueriesAreAnswered() throws Exception
	{
		URL jmfUrl = sServer.GetJMFURL();
		// The URL the server reports must end with its HTTP port and the /JDFP/JMF path.
		assertTrue(jmfUrl.toString(), jmfUrl.toString().endsWith(":" + sServer.GetHttpPort() + "/JDFP/JMF"));

		Object[] r = PostJmf(Jmf("Query", "KnownMessages", ""));
		assertEquals(200, r[0]);
		// KnownMessages must list each of these seven types by its Type attribute.
		for (String type : new String[] { "KnownDevices", "SubmissionMethods", "Status", "KnownSubscriptions", "Events", "StopPersistentChannel", "ReturnQueueEntry" })
			assertTrue(type + " in " + r[1], ((String) r[1]).contains("Type=\"" + type + "\""));

		r = PostJmf(Jmf("Query", "KnownDevices", "<DeviceFilter DeviceDetails=\"Details\"/>"));
		assertEquals(200, r[0]);
		// With DeviceDetails="Details", the device list must give the same JMF URL that the test
		// posts to.
		assertTrue((String) r[1], ((String) r[1]).contains("JMFURL=\"" + jmfUrl + "\""));

		r = PostJmf(Jmf("Query", "SubmissionMethods", ""));
		assertTrue((String) r[1], ((String) r[1]).contains("<SubmissionMethods"));

		r = PostJmf(Jmf("Query", "Status", ""));
		assertTrue((String) r[1], ((String) r[1]).contains("<DeviceInfo"));

		// An unknown query type gets HTTP 501, and a body that is not XML gets HTTP 400.
		assertEquals(501, PostJmf(Jmf("Query", "NoSuchQuery", ""))[0]);
		assertEquals(400, TestServer.Send(jmfUrl, sJMF, "no xml".getBytes())[0]);
	}

	@Test
	public void FormUploadAndDebugDumps() throws Exception
	{
		URL jmfUrl = sServer.GetJMFURL();
		Logger log = Logger.getLogger(JMF_TServlet.class);
		// The current level is saved so the finally block can restore it, even when it is null
		// (inherited).
		Level lvl = log.getLevel();
		try
		{
			log.setLevel(Level.INFO);
			// A GET with no content type or body is expected to give a hint at INFO level and an
			// upload form at DEBUG level.
			assertTrue(((String) TestServer.Send(jmfUrl, null, null)[1]).contains("Use the Post-method"));
			log.setLevel(Level.DEBUG);
			assertTrue(((String) TestServer.Send(jmfUrl, null, null)[1]).contains("multipart/form-data"));

			String b = "XyZbound";
			// Multipart body with two file parts. The second part has an empty file name and
			// content, so the upload must cope with an empty part next to the real query.
			String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"q.jmf\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + Jmf("Query", "KnownDevices", "") + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file2\"; filename=\"\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n\r\n--" + b + "--\r\n";
			Object[] r = TestServer.Send(jmfUrl, "multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8));
			assertEquals(200, r[0]);
			assertTrue((String) r[1], ((String) r[1]).contains("<DeviceList"));

			// The dump folder lies under the JMF controller's temp dir. The test expects an
			// _in.mjm dump of the raw upload, plus _in.jmf and _out.jmf dumps, after the DEBUG
			// posts.
			File dumps = new File(sServer.GetFW().GetJMFController().GetTempDir(), "jmf_inout");
			String[] names = dumps.list();
			assertNotNull(names);
			String all = String.join(" ", names);
			assertTrue(all, all.contains("_in.mjm") && all.contains("_in.jmf") && all.contains("_out.jmf"));
		}
		finally
		{
			// Restored in finally so a failed assertion cannot leave the shared servlet at DEBUG.
			log.setLevel(lvl);
		}
	}

	@Test
	public void MimePackageIsHandledWithItsJDF() throws Exception
	{
		// The JMF's URL is the packer's to resolve against the JDF packed alongside it; the
		// listener reads the related file, not this URL.
		JDFDoc jmf = new JDFParser().parseString(Jmf("Command", "ReturnQueueEntry",
			"<ReturnQueueEntryParams QueueEntryID=\"qe1\" URL=\"file:placeholder.jdf\"/>"));
		JDFDoc jdf = new JDFParser().parseString("<JDF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" ID=\"n1\" JobID=\"job42\" Type=\"ProcessGroup\" Status=\"Completed\" Version=\"1.3\"/>");
		JDF_TMimePacker packer = new JDF_TMimePacker(jmf, jdf, false);
		// The parts are sent base64 transfer-encoded, so the server has to decode them before the
		// listener can read the JDF.
		packer.SetTrfEncod(JDF_TMimePacker.sTrfEncod64);
		Object[] r = new JMF_TMimePoster(sServer.GetJMFURL()).PostRequest(packer);
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("ReturnCode=\"0\""));

		// Waits up to 30 seconds for the listener. job42 only occurs in the packed JDF, so finding
		// it proves the JDF reached the handler.
		String handled = TListener.sHandled.poll(30, TimeUnit.SECONDS);
		assertNotNull(handled);
		assertTrue(handled, handled.contains("job42"));
	}

	@Test
	public void ReturnURLStoresAndDeliversOnce() throws Exception
	{
		URL url = sServer.GetURL("/JDFP/ReturnURL?dir=ret&fil=r1.jmf");
		// A POST stores the body as file r1.jmf in folder ret.
		assertEquals(200, TestServer.Send(url, sJMF, "<JMF/>".getBytes())[0]);
		Object[] r = TestServer.Send(url, null, null);
		assertEquals(200, r[0]);
		// The first GET returns exactly what was stored.
		assertEquals("<JMF/>", r[1]);
		// A second GET gives 400, so a stored body is delivered only once.
		assertEquals(400, TestServer.Send(url, null, null)[0]);
		// A dir of .. is refused with 400, and no out.jmf may appear at the data root.
		assertEquals(400, TestServer.Send(sServer.GetURL("/JDFP/ReturnURL?dir=..&fil=out.jmf"), sJMF, "x".getBytes())[0]);
		assertTrue(!new File(sServer.GetDataRoot(), "out.jmf").exists());
	}

	/**
	 * ReturnQueueEntry listener: hands the text of the related JDF of each message to the test.
	 */
	public static class TListener implements JMF_IMessageHandlerFactory
	{
		/**
		 * Static because the server creates its own TListener instance. Each handled message adds
		 * one string here.
		 */
		static final BlockingQueue<String> sHandled = new LinkedBlockingQueue<String>();

		/**
		 * Both setters are empty because this test listener needs neither the device manager nor
		 * the proxy.
		 */
		public void setDeviceManagerFactory(DeviceManagerFactory aDM)
		{
		}

		public void setProxyProvider(JDF_TProxyProvider aPP)
		{
		}

		public JMF_IMessageHandler GetHandler(JDFPMessage aMess)
		{
			return new JMF_IMessageHandler()
			{
				public JDFPResponse handle()
				{
					try
					{
						// Only the first related file is read; for the MIME test that is the
						// packed JDF.
						JDF_TRFil[] files = getRelatedFiles();
						sHandled.add(new String(Files.readAllBytes(files[0].getFile().toPath()), StandardCharsets.UTF_8));
					}
					catch (Exception e)
					{
						// On failure the exception text is queued instead, so the test's assertion
						// shows the error at once rather than waiting out its 30 seconds.
						sHandled.add(e.toString());
					}
					// Returns null instead of building a response object.
					return null;
				}
			};
		}
	}
}
