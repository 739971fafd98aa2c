package com.dorviza.jdf;

import com.dorviza.jdf.core.JDF_TFW;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the JDF server for a test the way JDF_TSA does (JDF_TFW.Initialize, Start), from the
 * shipped conf/ copied into a fresh data root with free telnet and http ports:
 * {@code JDF_TSA -d <root> -d <root>/conf}. Extra sections (top-level config elements as XML text,
 * e.g. "<Queues>...</Queues>") are added at the end of the copied JDFP_Server.xml, so they are
 * parsed after the shipped sections of that file.
 */
public final class TestServer
{
	/** A small JDF (JobID J1, JobPartID P1) for tests that submit one. */
	public static final String sJDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<JDF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" ID=\"n1\" Type=\"ConventionalPrinting\" JobID=\"J1\" JobPartID=\"P1\" Status=\"Ready\" Version=\"1.3\"/>";

	private final File iDataRoot;
	private final int iHttpPort;
	private final int iTelnetPort;
	private JDF_TFW iFW;

	/**
	 * Static, so the property is set before any server in this JVM starts.
	 */
	static
	{
		// the hot-folder engine looks at a folder no more often than every 10 s unless told otherwise (read once)
		System.setProperty("hf.minpollintv", "500");
	}

	private TestServer(File aDataRoot, int aHttpPort, int aTelnetPort)
	{
		iDataRoot = aDataRoot;
		iHttpPort = aHttpPort;
		iTelnetPort = aTelnetPort;
	}

	/** Makes the data root and starts the server in this JVM; ready when it returns. */
	public static TestServer Start(String... aExtraSections) throws Exception
	{
		return MakeDataRoot(aExtraSections).Restart();
	}

	/** Starts the server on this data root, e.g. again after Stop; ready when it returns. */
	public TestServer Restart() throws Exception
	{
		iFW = JDF_TFW.Initialize(Args());
		// Fewer than two files means the conf folder given with -d was not read; failing here
		// stops a test from running on defaults.
		if (iFW.GetConfigFiles().size() < 2)
			throw new IllegalStateException("config files not read: " + iFW.GetConfigFiles());
		iFW.Start();
		// "Ready" means the telnet console accepts connections.
		WaitForTelnet();
		return this;
	}

	/** Makes a data root with the shipped config in <root>/conf, ports replaced, server not started. */
	public static TestServer MakeDataRoot(String... aExtraSections) throws Exception
	{
		// Canonical, so the paths in Args() carry no symbolic links or relative parts.
		File root = Files.createTempDirectory("jdfp").toFile().getCanonicalFile();
		File conf = new File(root, "conf");
		conf.mkdirs();
		TestServer s = new TestServer(root, FreePort(), FreePort());
		// The shipped conf/ is looked up from the working folder. Without it listFiles gives null
		// and the loop fails.
		File[] shipped = new File("conf").listFiles((d, n) -> n.matches("JDFP.*\\.xml"));
		for (File f : shipped)
		{
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// \d* also fills an empty <Telnet></Telnet>; \s* below allows a line break between the
			// tags.
			xml = xml.replaceAll("<Telnet>\\d*</Telnet>", "<Telnet>" + s.iTelnetPort + "</Telnet>");
			xml = xml.replaceAll("(<httpServer>\\s*<Port>)\\d*(</Port>)", "$1" + s.iHttpPort + "$2");
			if (f.getName().equals("JDFP_Server.xml") && aExtraSections.length > 0)
			{
				// The last "</" is taken as the root end tag, so the sections become its last
				// children.
				int end = xml.lastIndexOf("</");
				xml = xml.substring(0, end) + String.join("\n", aExtraSections) + "\n" + xml.substring(end);
			}
			Files.write(new File(conf, f.getName()).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		return s;
	}

	/**
	 * Starts JDF_TSA on this data root in a JVM of its own (this JVM's class path), its output in
	 * <root>/tsa.log; does not wait for it.
	 */
	public Process StartTSA(String... aJVMArgs) throws Exception
	{
		return StartTSA(Arrays.asList(Args()), aJVMArgs);
	}

	/** As StartTSA(), with these arguments to JDF_TSA instead of Args(). */
	public Process StartTSA(List<String> aArgs, String... aJVMArgs) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(aJVMArgs));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "com.dorviza.jdf.sa.JDF_TSA"));
		cmd.addAll(aArgs);
		// stderr is merged into tsa.log. The caller has to end the process.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(iDataRoot, "tsa.log")).start();
	}

	public String[] Args()
	{
		return new String[] { "-d", iDataRoot.getPath(), "-d", GetConfDir().getPath() };
	}

	public File GetDataRoot()
	{
		return iDataRoot;
	}

	public File GetConfDir()
	{
		return new File(iDataRoot, "conf");
	}

	public int GetHttpPort()
	{
		return iHttpPort;
	}

	public int GetTelnetPort()
	{
		return iTelnetPort;
	}

	public JDF_TFW GetFW()
	{
		return iFW;
	}

	/** The server's own JMF address, http://<host>:<port>/JDFP/JMF. */
	public URL GetJMFURL()
	{
		return iFW.GetJMFWebAddress();
	}

	/** URL of a servlet or resource on this server: "/JDFP/ReturnURL?dir=a&fil=b". */
	public URL GetURL(String aPath) throws Exception
	{
		// Always localhost, whatever host the JMF address names.
		return new URL("http://localhost:" + iHttpPort + aPath);
	}

	public void Stop()
	{
		if (iFW != null)
		{
			iFW.Stop();
			iFW.WaitUntilDone();
			iFW = null;
		}
	}

	/**
	 * POSTs (or GETs when aBody is null) and returns {Integer status, String body}; the body of an
	 * error answer is its error page.
	 */
	public static Object[] Send(URL aURL, String aContentType, byte[] aBody) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
		if (aBody != null)
		{
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			if (aContentType != null)
				con.setRequestProperty("Content-Type", aContentType);
			OutputStream out = con.getOutputStream();
			out.write(aBody);
			out.close();
		}
		int code = con.getResponseCode();
		// HttpURLConnection throws from getInputStream for status 400 and above, so the error
		// stream is read instead. That stream may be null when there is no body, which leaves "".
		InputStream in = (code < 400) ? con.getInputStream() : con.getErrorStream();
		String body = "";
		if (in != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			in.close();
			// Decoded as UTF-8 whatever charset the answer declares.
			body = bytes.toString(StandardCharsets.UTF_8);
		}
		con.disconnect();
		// The status is boxed to Integer; compare it with equals, as WaitForHttp does.
		return new Object[] { code, body };
	}

	/** Sends each line to the telnet console, then "q"; returns all the console wrote. */
	public static String Telnet(int aPort, String... aLines) throws Exception
	{
		try (Socket so = new Socket("localhost", aPort))
		{
			// A console that never closes makes read fail after 60 s instead of hanging.
			so.setSoTimeout(60000);
			PrintWriter out = new PrintWriter(so.getOutputStream(), true);
			for (String line : aLines)
				out.print(line + "\r\n");
			out.print("q\r\n");
			out.flush();
			StringBuilder res = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.US_ASCII));
			// Reads until the server closes the connection after "q".
			for (int c; (c = in.read()) >= 0;)
				res.append((char) c);
			return res.toString();
		}
	}

	public String Telnet(String... aLines) throws Exception
	{
		return Telnet(iTelnetPort, aLines);
	}

	/** Waits up to 30 s until the telnet console accepts connections. */
	public void WaitForTelnet() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket so = new Socket("localhost", iTelnetPort))
			{
				// "q" ends the session this probe opened at once.
				so.getOutputStream().write("q\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			catch (java.io.IOException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Waits up to 60 s until GET /JDFP/JMF answers 200: the server has got through its start. */
	public void WaitForHttp() throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			try
			{
				// Connection failures and other status codes are both retried until the deadline.
				if (Integer.valueOf(200).equals(Send(GetURL("/JDFP/JMF"), null, null)[0]))
					return;
			}
			catch (java.io.IOException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
			}
			// Needed for a server that answers, but not with 200.
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("no answer from " + GetURL("/JDFP/JMF"));
			Thread.sleep(100);
		}
	}

	public static int FreePort() throws Exception
	{
		try (ServerSocket so = new ServerSocket(0))
		{
			return so.getLocalPort();
		}
	}

	/** Writes sJDF to aFile, making its folder. */
	public static File WriteJDF(File aFile) throws Exception
	{
		aFile.getParentFile().mkdirs();
		Files.write(aFile.toPath(), sJDF.getBytes(StandardCharsets.UTF_8));
		return aFile;
	}

	/** aFile once something has been written to it (up to 30 s). */
	public static File WaitFor(File aFile) throws Exception
	{
		// This waits for content, not just existence. After 300 × 100 ms only existence is
		// asserted, so an empty file passes then.
		for (int i = 0; i < 300 && aFile.length() == 0; i++)
			Thread.sleep(100);
		org.junit.Assert.assertTrue("missing: " + aFile, aFile.exists());
		return aFile;
	}

	public interface IRun
	{
		void Run() throws Exception;
	}

	/** What aRun printed to System.out and System.err; both are set back afterwards. */
	public static String Printed(IRun aRun) throws Exception
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// One buffer for both streams keeps their output in order; autoflush so nothing is left in
		// the PrintStream.
		PrintStream ps = new PrintStream(buf, true);
		System.setOut(ps);
		System.setErr(ps);
		try
		{
			aRun.Run();
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/** Local HTTP peer on a free port: a GET gets sJDF, every other request's body is kept by its path. */
	public static final class TReceiver
	{
		private final HttpServer iServer;
		private final ConcurrentHashMap<String, LinkedBlockingQueue<String>> iGot = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();

		public TReceiver() throws Exception
		{
			// Loopback only; port 0 lets the system pick a free port, and backlog 0 means the
			// system default.
			iServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			iServer.createContext("/", aEx -> {
				// The body is read for every method, GET included, before answering.
				byte[] body = aEx.getRequestBody().readAllBytes();
				if ("GET".equals(aEx.getRequestMethod()))
					body = sJDF.getBytes(StandardCharsets.UTF_8);
				else
				{
					Got(aEx.getRequestURI().getPath()).add(new String(body, StandardCharsets.UTF_8));
					body = new byte[0];
				}
				// -1 tells HttpServer there is no body; 0 would mean chunked.
				aEx.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				aEx.getResponseBody().write(body);
				aEx.close();
			});
			iServer.start();
		}

		private LinkedBlockingQueue<String> Got(String aPath)
		{
			// computeIfAbsent lets a Next call made before the post and the handler share one
			// queue.
			return iGot.computeIfAbsent(aPath, k -> new LinkedBlockingQueue<String>());
		}

		/** http://127.0.0.1:<port><aPath> */
		public String GetURL(String aPath)
		{
			return "http://127.0.0.1:" + iServer.getAddress().getPort() + aPath;
		}

		/** The next body posted to aPath, null when none came within aMillis. */
		public String Next(String aPath, long aMillis) throws Exception
		{
			// Each body is handed out only once.
			return Got(aPath).poll(aMillis, TimeUnit.MILLISECONDS);
		}

		public void Stop()
		{
			// 0: stops without waiting for open exchanges.
			iServer.stop(0);
		}
	}

	@Override
	public String toString()
	{
		return "TestServer " + iDataRoot + " http:" + iHttpPort + " telnet:" + iTelnetPort + " " + Arrays.toString(Args());
	}
}
