/*
 * Tests the JMFSender client calls against one server that both tests share. Messages are built
 * from raw XML with the JDF schema namespace and an xsi:type of family plus type, and the first
 * Response of each answer is checked. SubmitAndAbortQueueEntry holds the queue and resumes it in
 * finally, so PostMimeSubmitsJDF always finds the queue running, whichever order the tests run in.
 */
package com.dorviza.jdf.jmf.sender;

import static org.junit.Assert.assertEquals;

import com.dorviza.jdf.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.jmf.JDFResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMFSender calls against the server from the shipped config (queue "Queue").
 */
public class JMFSenderTest
{
	private static final String sNS = "xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	/**
	 * A single JDF node whose JobID SenderJob is the value PostMimeSubmitsJDF expects to find in
	 * the queue entry.
	 */
	private static final String sJDF = "<JDF " + sNS + " ID=\"n1\" JobID=\"SenderJob\" JobPartID=\"P1\" Status=\"Waiting\" Type=\"ProcessGroup\" Version=\"1.3\"/>";

	private static TestServer sServer;
	private static JMFSender sSender;

	@BeforeClass
	public static void Start() throws Exception
	{
		sServer = TestServer.Start();
		sSender = new JMFSender(sServer.GetJMFURL());
	}

	@AfterClass
	public static void Stop()
	{
		if (sServer != null)
			sServer.Stop();
	}

	private static JDFDoc Jmf(String aType, String aFamily, String aBody)
	{
		// The xsi:type is the family followed by the type, for example CommandHoldQueue for a
		// HoldQueue command.
		return new JDFParser().parseString("<JMF " + sNS + " DeviceID=\"Queue\" SenderID=\"test\" Version=\"1.3\"><" + aFamily + " ID=\"M1\" Type=\"" + aType
			+ "\" xsi:type=\"" + aFamily + aType + "\">" + aBody + "</" + aFamily + "></JMF>");
	}

	private static JDFResponse Response(JDFDoc aDoc)
	{
		return aDoc.getJMFRoot().getResponse(0);
	}

	@Test
	public void SubmitAndAbortQueueEntry() throws Exception
	{
		// held, so the entry is still there to abort
		assertEquals(0, Response(sSender.post(Jmf("HoldQueue", "Command", ""))).getReturnCode());
		try
		{
			// The JDF is written to a temporary file because SubmitQueueEntry takes the JDF as a
			// File.
			File jdf = File.createTempFile("sender", ".jdf");
			Files.writeString(jdf.toPath(), sJDF);
			JDFResponse sub = Response(sSender.SubmitQueueEntry("Queue", jdf, sServer.GetJMFURL()));
			assertEquals(sub.toXML(), 0, sub.getReturnCode());
			String qeId = sub.getQueueEntry(0).getQueueEntryID();
			JDFResponse abort = Response(sSender.AbortQueueEntry("Queue", qeId));
			assertEquals(abort.toXML(), 0, abort.getReturnCode());
			// The abort answer itself must list the entry with status Aborted, so no separate
			// listing is needed.
			assertEquals("Aborted", abort.getQueue(0).getQueueEntry(qeId).getStatus().getName());
		}
		finally
		{
			// Resumes the shared queue even when an assertion failed, so the other test is not
			// left with a held queue.
			sSender.post(Jmf("ResumeQueue", "Command", ""));
		}
	}

	@Test
	public void PostMimeSubmitsJDF() throws Exception
	{
		// The submission names job.jdf; postMime packs sJDF next to it, and the answer's JobID
		// shows the server read that packed JDF.
		JDFDoc jmf = Jmf("SubmitQueueEntry", "Command", "<QueueSubmissionParams URL=\"job.jdf\" ReturnJMF=\"" + sServer.GetJMFURL() + "\"/>");
		JDFResponse r = Response(sSender.postMime(new JDFParser().parseString(sJDF), jmf, false));
		assertEquals(r.toXML(), 0, r.getReturnCode());
		assertEquals("SenderJob", r.getQueueEntry(0).getJobID());
	}
}
