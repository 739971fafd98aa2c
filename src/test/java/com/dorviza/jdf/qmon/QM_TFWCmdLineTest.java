/*
 * Runs QM_TFW's command-line entry point end to end against one shared test server. The class
 * setup starts the server and writes fixture files into a temporary directory. Each test calls
 * main with arguments and then checks the captured console text, the files written under -out, or
 * the queue status read back from the server. The tests share sDir and its fixtures, and each test
 * writes into its own subdirectory or file names so that they do not depend on the order JUnit
 * picks.
 */
package com.dorviza.jdf.qmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line modes of QM_TFW as the README gives them, against one server. -submit builds
 * the queue monitor's model, so it needs a display (xvfb-run).
 */
public class QM_TFWCmdLineTest
{
	/**
	 * Holds the namespace attributes used by every JMF and JDF document built here. The xsi prefix
	 * is needed so that Query and Command elements can carry xsi:type.
	 */
	private static final String sNS = "xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	/**
	 * Holds the content of data.pdf. MimePackAndUnpack compares the unpacked file with this exact
	 * string, so it must survive a pack and unpack round trip unchanged.
	 */
	private static final String sPDF = "%PDF-1.4 cli test";

	private static TestServer sServer;
	private static String sJMF;
	private static File sDir;
	/**
	 * Holds the root-logger appenders present before any test ran. Stop keeps these and removes
	 * any added later.
	 */
	private static List sAppenders;

	@BeforeClass
	public static void Start() throws Exception
	{
		// This snapshot must be taken before any main run so that only appenders added by QM_TFW
		// are counted as extra.
		sAppenders = Collections.list(Logger.getRootLogger().getAllAppenders());
		sServer = TestServer.Start();
		sJMF = sServer.GetJMFURL().toString();
		sDir = Files.createTempDirectory("qmcli").toFile();
		File pdf = Write("data.pdf", sPDF);
		// job.jdf points at data.pdf through a file URI, which gives -mimepack a data file to
		// bundle next to the JDF.
		Write("job.jdf", Jdf("CliJob", pdf.toURI().toString()));
		Write("known.jmf", "<JMF " + sNS + " SenderID=\"cli\" Version=\"1.3\"><Query ID=\"Q1\" Type=\"KnownDevices\" xsi:type=\"QueryKnownDevices\"/></JMF>");
		// sqe.jmf submits job.jdf, and the pack and post-mime tests both start from it.
		Write("sqe.jmf", "<JMF " + sNS + " SenderID=\"cli\" Version=\"1.3\"><Command ID=\"C1\" Type=\"SubmitQueueEntry\" xsi:type=\"CommandSubmitQueueEntry\">"
			+ "<QueueSubmissionParams URL=\"" + new File(sDir, "job.jdf").toURI() + "\" ReturnURL=\"" + new File(sDir, "ret").toURI() + "\"/></Command></JMF>");
	}

	@AfterClass
	public static void Stop()
	{
		// QM_TFW.main configures log4j's console for its run; drop what it added
		for (Object a : Collections.list(Logger.getRootLogger().getAllAppenders()))
			if (!sAppenders.contains(a))
				Logger.getRootLogger().removeAppender((Appender) a);
		// Start can fail before the server is assigned, and this check keeps Stop from throwing in
		// that case.
		if (sServer != null)
			sServer.Stop();
	}

	/**
	 * Builds a minimal ProcessGroup whose single RunList FileSpec points at aDataURL. Both
	 * arguments are inserted into attribute values without escaping, so they must not contain
	 * double quotes.
	 */
	private static String Jdf(String aJobID, String aDataURL)
	{
		return "<JDF " + sNS + " ID=\"n1\" JobID=\"" + aJobID + "\" JobPartID=\"P1\" Status=\"Waiting\" Type=\"ProcessGroup\" Version=\"1.3\">"
			+ "<ResourcePool><RunList Class=\"Parameter\" ID=\"r1\" Status=\"Available\"><LayoutElement><FileSpec URL=\"" + aDataURL
			+ "\"/></LayoutElement></RunList></ResourcePool></JDF>";
	}

	private static File Write(String aName, String aText) throws Exception
	{
		File f = new File(sDir, aName);
		// mkdirs lets names with a subfolder, such as "dir/a.jmf", create that folder first.
		f.getParentFile().mkdirs();
		// Files.writeString encodes as UTF-8.
		Files.writeString(f.toPath(), aText);
		return f;
	}

	/** QM_TFW.main with the arguments; what it printed (out and err). */
	private static String Run(String... aArgs) throws Exception
	{
		return TestServer.Printed(() -> QM_TFW.main(aArgs));
	}

	@Test
	public void PostPrintsResponse() throws Exception
	{
		String out = Run("-post=" + new File(sDir, "known.jmf"), "-jdfserver=" + sJMF);
		// Passing the printed text as the message shows the whole output when the check fails.
		assertTrue(out, out.contains("Type=\"KnownDevices\"") && out.contains("ReturnCode=\"0\""));
	}

	@Test
	public void PostDirSkipsNonJDF() throws Exception
	{
		String jmf = Files.readString(new File(sDir, "known.jmf").toPath());
		Write("dir/a.jmf", jmf);
		Write("dir/b.jmf", jmf);
		// The non-JMF file is expected to produce an "Ignoring " line rather than an exception.
		Write("dir/readme.txt", "not a JDF");
		String out = Run("-postdir=" + new File(sDir, "dir"), "-jdfserver=" + sJMF);
		assertTrue(out, out.contains("Posting a.jmf") && out.contains("Posting b.jmf") && out.contains("Ignoring ") && !out.contains("Exception:"));
	}

	@Test
	public void MimePackAndUnpack() throws Exception
	{
		File out = new File(sDir, "pack");
		out.mkdir();
		Run("-mimepack=" + new File(sDir, "sqe.jmf"), "-out=" + out);
		// Reading as ISO-8859-1 maps every byte to one char, so the content of binary or
		// differently encoded parts cannot break the read.
		String mime = Files.readString(new File(out, "sqe.mjm").toPath(), StandardCharsets.ISO_8859_1);
		// "URL=\"cid:" shows that the file URL was rewritten to a reference to a MIME part.
		assertTrue(mime, mime.contains("filename=job.jdf") && mime.contains(sPDF) && mime.contains("URL=\"cid:"));
		File un = new File(sDir, "unpack");
		un.mkdir();
		Run("-mimeunpack=" + new File(out, "sqe.mjm"), "-out=" + un);
		assertTrue(Files.readString(new File(un, "job.jdf").toPath()).contains("CliJob"));
		assertEquals(sPDF, Files.readString(new File(un, "data.pdf").toPath()));

		// a referenced .jdf that does not parse is packed as a data file
		Write("bad.jdf", "<JDF");
		// bad.jmf is sqe.jmf with its reference changed to the unparsable bad.jdf.
		Write("bad.jmf", Files.readString(new File(sDir, "sqe.jmf").toPath()).replace("job.jdf", "bad.jdf"));
		Run("-mimepack=" + new File(sDir, "bad.jmf"), "-out=" + out);
		mime = Files.readString(new File(out, "bad.mjm").toPath(), StandardCharsets.ISO_8859_1);
		// The absence of "cid:null" shows that no URL was rewritten to a part without a content
		// ID.
		assertTrue(mime, mime.contains("filename=bad.jdf") && !mime.contains("cid:null"));

		// a part that fails to decode fails the unpack and is not listed as unpacked
		File uu = Write("uu.mjm", "Content-Type: multipart/related; boundary=\"BB\"\r\n\r\n--BB\r\nContent-Disposition: attachment; filename=uu.pdf\r\n"
			+ "Content-Transfer-Encoding: uuencode\r\n\r\nnot uuencoded\r\n--BB--\r\n");
		String res = Run("-mimeunpack=" + uu, "-out=" + un);
		assertTrue(res, res.contains("decoding a part failed") && !res.contains(new File(un, "uu.pdf").getPath()));
	}

	@Test
	public void PostMimeSubmitsPackage() throws Exception
	{
		File out = new File(sDir, "postmime");
		out.mkdir();
		Run("-mimepack=" + new File(sDir, "sqe.jmf"), "-out=" + out);
		// The package is built inside this test so that the test does not depend on
		// MimePackAndUnpack having run first.
		String res = Run("-postmime=" + new File(out, "sqe.mjm"), "-jdfserver=" + sJMF);
		assertTrue(res, res.contains("ReturnCode=\"0\"") && res.contains("QueueEntryID="));
	}

	@Test
	public void SubmitQueuesEntry() throws Exception
	{
		File jdf = Write("sub.jdf", Jdf("CliSubmit", new File(sDir, "data.pdf").toURI().toString()));
		String out = Run("-submit=" + jdf, "-returnurl=" + new File(sDir, "ret").toURI(), "-jdfserver=" + sJMF);
		String qs = "<JMF " + sNS + " SenderID=\"cli\" Version=\"1.3\"><Query ID=\"Q2\" Type=\"QueueStatus\" xsi:type=\"QueryQueueStatus\">"
			+ "<QueueFilter><Device DeviceID=\"Queue\"/></QueueFilter></Query></JMF>";
		// Queries the queue directly after the submit. Element 1 of Send's result is taken as the
		// response text.
		String status = (String) TestServer.Send(sServer.GetJMFURL(), "application/vnd.cip4-jmf+xml", qs.getBytes(StandardCharsets.UTF_8))[1];
		// The CLI output and the status together form the failure message, so both are visible
		// when the job is missing.
		assertTrue(out + status, status.contains("JobID=\"CliSubmit\""));
	}
}
