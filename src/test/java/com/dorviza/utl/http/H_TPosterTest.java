/*
 * Runs H_TPoster.main twice against a loopback HttpServer, first with the chunked-streaming field
 * as loaded and then with it forced to 0 by reflection, and checks both the printed answers and
 * what the receiver got.
 */
package com.dorviza.utl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * H_TPoster -f file -p url against a small receiver, streamed (default) and with
 * -Dhttp.chunkedstreaming=0 (the property is read once when the class loads, so the test sets
 * the field it fills).
 */
public class H_TPosterTest
{
	@Test
	public void PostsFileAndPrintsAnswer() throws Exception
	{
		List<String> received = new ArrayList<String>();
		HttpServer rec = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rec.createContext("/in", ex -> {
			// Each post is recorded as its Content-Length header and body, so "6:<JMF/>" requires
			// both modes to send the 6-byte length.
			received.add(ex.getRequestHeaders().getFirst("Content-Length") + ":" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "<Answer/>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(answer);
			}
		});
		rec.start();
		File f = File.createTempFile("hposter", ".jmf");
		Files.writeString(f.toPath(), "<JMF/>");
		// The mode is read once at class load, so setting this static field is the only way to
		// switch it inside one JVM.
		Field mode = H_TPoster.class.getDeclaredField("sChunkedStreaming");
		mode.setAccessible(true);
		int old = mode.getInt(null);
		String url = "http://localhost:" + rec.getAddress().getPort() + "/in";
		String printed;
		try
		{
			printed = TestServer.Printed(() -> {
				H_TPoster.main(new String[] { "-f", f.getPath(), "-p", url });
				mode.setInt(null, 0);
				H_TPoster.main(new String[] { "-f", f.getPath(), "-p", url });
			});
		}
		finally
		{
			// Restored so later tests see the loaded value.
			mode.setInt(null, old);
			rec.stop(0);
			f.delete();
		}
		// Removing "\r" makes the check independent of the platform line separator.
		assertEquals(printed, "<Answer/>\n<Answer/>\n", printed.replace("\r", ""));
		assertEquals(List.of("6:<JMF/>", "6:<JMF/>"), received);
	}
}
