package com.dorviza.utl.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.clt.JDF_TMimePacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.cip4.jdflib.core.JDFDoc;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartStreamTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	/**
	 * Packs a JMF and a data file with JDF_TMimePacker (base64 parts) and reads the packet back the
	 * way JDF_TMimeHandler.Parse does.
	 */
	@Test
	public void testReadsBackWhatThePackerWrites() throws Exception
	{
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (i * 7);
		}
		File dataFile = iTmp.newFile("data.bin");
		Files.write(dataFile.toPath(), data);
		JDFDoc jmf = new JDFDoc("JMF");
		JDF_TMimePacker packer = new JDF_TMimePacker();
		packer.SetTrfEncod(JDF_TMimePacker.sTrfEncod64);
		String jmfCid = packer.SetJMF(jmf, JDF_TMimePacker.sFat_None);
		String dataCid = packer.AddDataFile(dataFile, null);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packer.WriteTo(packet, true);

		InputStream in = new ByteArrayInputStream(packet.toByteArray());
		Hashtable outer = MultipartStream.ParseHeaderFields(ReadHeader(in));
		Hashtable ct = (Hashtable) outer.get("content-type");
		assertTrue(ct.containsKey("multipart/related"));
		MultipartStream mp = new MultipartStream(in, ((String) ct.get("boundary")).getBytes("UTF-8"));
		ArrayList parts = new ArrayList();
		for (boolean more = mp.skipPreamble(); more; more = mp.readBoundary())
		{
			Hashtable headers = MultipartStream.ParseHeaderFields(mp.ReadHeaderFields());
			assertEquals(Collections.singleton("base64"), ((Hashtable) headers.get("content-transfer-encoding")).keySet());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			OutputStream copyTo = new Base64.OutputStream(body, 0);
			mp.readBodyData(copyTo);
			copyTo.close();
			parts.add(new Object[] { headers, body.toByteArray() });
		}
		assertEquals(2, parts.size());

		Hashtable h = (Hashtable) ((Object[]) parts.get(0))[0];
		assertTrue(((Hashtable) h.get("content-type")).containsKey("application/vnd.cip4-jmf+xml"));
		assertEquals(jmfCid, MultipartStream.SkipOuterChar(SingleKey(h, "content-id"), '<', '>'));
		assertEquals(jmf.write2String(2), new String((byte[]) ((Object[]) parts.get(0))[1], "UTF-8"));

		h = (Hashtable) ((Object[]) parts.get(1))[0];
		assertTrue(((Hashtable) h.get("content-type")).containsKey("application/octet-stream"));
		assertEquals(dataCid, MultipartStream.SkipOuterChar(SingleKey(h, "content-id"), '<', '>'));
		assertEquals("data.bin", ((Hashtable) h.get("content-disposition")).get("filename"));
		assertArrayEquals(data, (byte[]) ((Object[]) parts.get(1))[1]);
	}

	private static String SingleKey(Hashtable aHeaders, String aName)
	{
		Hashtable h = (Hashtable) aHeaders.get(aName);
		assertEquals(1, h.size());
		return (String) h.keys().nextElement();
	}

	/**
	 * The outer header lines as JDF_TMimeHandler reads them: one char per byte, CR dropped, up to
	 * the first empty line.
	 */
	private static String[] ReadHeader(InputStream aIn) throws Exception
	{
		ArrayList lines = new ArrayList();
		StringBuffer line = new StringBuffer();
		for (int c = aIn.read(); c >= 0; c = aIn.read())
		{
			if (c == '\n')
			{
				if (line.length() == 0)
				{
					break;
				}
				lines.add(line.toString());
				line.setLength(0);
			}
			else if (c != '\r')
			{
				line.append((char) c);
			}
		}
		return (String[]) lines.toArray(new String[0]);
	}
}
