package com.dorviza.utl.xmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XMPExtracter file [-raw] [-outf f] [-parsexml] [-xpath e] on a file holding two XMP packets.
 */
public class XMPExtracterTest
{
	private static File sDir;
	private static File sFile;

	private static String Packet(String aDate, String aMore)
	{
		return "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?><x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
			+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
			+ " xmlns:xap=\"http://ns.adobe.com/xap/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><xap:ModifyDate>" + aDate
			+ "</xap:ModifyDate>" + aMore + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
	}

	@BeforeClass
	public static void MakeFile() throws Exception
	{
		sDir = Files.createTempDirectory("xmp").toFile();
		sFile = new File(sDir, "two.pdf");
		Files.writeString(sFile.toPath(), "%PDF-1.4\n" + Packet("2020-01-01", "<dc:format>application/pdf</dc:format>")
			+ "\nstream\u0001 junk\nendstream\n" + Packet("2021-06-01", "<xap:CreatorTool>Maker 2</xap:CreatorTool>") + "\n%%EOF\n");
	}

	@AfterClass
	public static void Clean()
	{
		for (File f : sDir.listFiles())
			f.delete();
		sDir.delete();
	}

	private static String Run(String... aArgs)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try
		{
			XMPExtracter.main(aArgs);
		}
		finally
		{
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void XPathAsksEveryPacket()
	{
		assertTrue(Run(sFile.getPath(), "-xpath", "//dc:format").contains("evaluated to <application/pdf>"));
		assertTrue(Run(sFile.getPath(), "-xpath", "//xap:CreatorTool").contains("evaluated to <Maker 2>"));
		// both packets have one: the newest wins
		assertTrue(Run(sFile.getPath(), "-xpath", "//xap:ModifyDate").contains("evaluated to <2021-06-01>"));
	}

	@Test
	public void WritesPackets() throws Exception
	{
		String printed = Run(sFile.getPath());
		assertTrue(printed, printed.contains("application/pdf") && printed.contains("Maker 2"));
		File raw = new File(sDir, "raw.xmp");
		Run(sFile.getPath(), "-raw", "-outf", raw.getPath());
		String first = Packet("2020-01-01", "<dc:format>application/pdf</dc:format>");
		assertEquals(first + Packet("2021-06-01", "<xap:CreatorTool>Maker 2</xap:CreatorTool>"), Files.readString(raw.toPath()));
		File one = new File(sDir, "one.xmp");
		Files.writeString(one.toPath(), first);
		assertTrue(Run(one.getPath(), "-parsexml", "-xpath", "//dc:format").contains("evaluated to <application/pdf>"));
	}
}
