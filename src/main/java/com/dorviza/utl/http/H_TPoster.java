/*
 * Posts data over HTTP to one URL and reports any failure as text. Each Send overload builds a
 * POST connection through GetConnForPost, which uses PrepareConnect for proxy authentication taken
 * from system properties. DoSend then writes the body through SendData and reads the status. On
 * 200 it drains the body, printing it when echo is on, and returns null; any other status gives
 * "Http response:<code>:<message>". The connection is always disconnected afterwards. The
 * http.chunkedstreaming property is read once at class load: 0 forbids chunked mode and spools
 * stream uploads to a temp file, and 2 or more makes chunked the default. main posts a file from
 * the command line.
 */
package com.dorviza.utl.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.mail.internet.MimeUtility;

public class H_TPoster  {

	/**
	 * Chunk size in bytes passed to setChunkedStreamingMode when chunked mode is on.
	 */
	private static final Integer sChunkedTransferSize			= new Integer(131072);  // 128 kb

	private static final String sContentTypeHdr					= "Content-Type";
	public  static final String sContentTypeJDF 				= "application/vnd.cip4-jdf+xml; charset=UTF-8";
	public  static final String sContentTypeJMF 				= "application/vnd.cip4-jmf+xml; charset=UTF-8";

	private URL iDestination;
	private boolean iEchoResponse;
	private boolean iChunkedStreaming						= false;

	private static int sChunkedStreaming;
	static {
		// Integer.getInteger falls back to 1 when the property is absent or not a number, so by
		// default chunking is off but may be switched on.
		try { sChunkedStreaming = Integer.getInteger("http.chunkedstreaming", 1).intValue(); }
		catch (Throwable t) { }
	}
	
	

	public H_TPoster(URL pdestination) {
		this(pdestination, false);
	}

	public H_TPoster(URL pdestination, boolean pechoresponse) {
		super();
		iDestination = pdestination;
		iEchoResponse =	pechoresponse;
		// Example: with the property at 2, every new poster starts in chunked mode.
		iChunkedStreaming = sChunkedStreaming >= 2;
	}


	/**
	 * Returns false and leaves the setting unchanged when the property forbids the request. With
	 * the property at 0, asking for chunked returns false; with it at 2, asking for non-chunked
	 * returns false.
	 */
	public boolean setChunkedStreaming(boolean pchunked) {
		boolean lret = true;
		if( pchunked ) {
			if( sChunkedStreaming == 0 )
				lret = false;
			}
		else {
			if( sChunkedStreaming == 2 )
				lret = false;
			}
		if( lret )
			iChunkedStreaming = pchunked;
		return lret;	
	}


	
	public HttpURLConnection PrepareConnect()
	throws java.io.IOException {
		HttpURLConnection hurlc = (HttpURLConnection)iDestination.openConnection();
		hurlc.setUseCaches(false);
		hurlc.setDoInput(true);

		// A user name alone is encoded without a colon. User "u" with password "p" gives the
		// prefix, which defaults to "Basic " with its trailing space, plus base64 of "u:p".
		String puser = System.getProperty("http.proxyUser");
		if( puser != null && puser.length() > 0 ) {
			String uapass = puser;
			String ppass = System.getProperty("http.proxyPassword");
			if( ppass != null && ppass.length() > 0 ) {
				uapass += ":" + ppass;
				}
			String a64 = base64Encode(uapass);
			String header = System.getProperty("http.proxyAuth", "Basic ");
			hurlc.setRequestProperty("Proxy-Authorization", header + a64);
			}

		return hurlc;
	}

	public String Send(byte[] pdata, String pcontenttype)
	throws java.io.IOException {
		return Send(pdata, pdata.length, pcontenttype);
	}


	
	public String Send(byte[] pdata, int plengte, String pcontenttype)
	throws java.io.IOException {
		HttpURLConnection hurlc = GetConnForPost(false, pcontenttype);
		// Only the first plengte bytes of the array are sent. Connecting here fixes the headers
		// before DoSend writes the body.
		hurlc.setRequestProperty("Content-Length", "" + plengte);
		hurlc.connect();
		String lret = DoSend(hurlc, pdata, plengte, null);
		return lret;
	}




	public String Send(InputStream pdata, String pcontenttype)
			throws java.io.IOException {
		// No Content-Length is set here; SendData adds one only in temp-file mode.
		String lret = DoSend(GetConnForPost(false, pcontenttype), null, 0, pdata);	
		return lret;
	}

	
	
	public HttpURLConnection GetConnForPost(boolean pdoconnect, String pcontenttype)
	throws java.io.IOException {
		HttpURLConnection hurlc = PrepareConnect();
		hurlc.setRequestMethod("POST");
		hurlc.setDoOutput(true);
		if( pcontenttype != null)
			hurlc.addRequestProperty(sContentTypeHdr, pcontenttype);
		if( iChunkedStreaming ) {
			// Streaming mode must be set before the connection is opened, which is why the
			// optional connect comes last.
			hurlc.setChunkedStreamingMode(sChunkedTransferSize.intValue());
			}
		if( pdoconnect ) hurlc.connect();
		return hurlc;
	}


	
	public HttpURLConnection GetConnForGet(boolean pdoconnect)
	throws java.io.IOException {
		HttpURLConnection hurlc = PrepareConnect();
		hurlc.setRequestMethod("GET");
		if( pdoconnect ) hurlc.connect();
		return hurlc;
	}



/**
 * Returns null on status 200 and error text otherwise. On 200 the response body is always drained.
 * When echo is on it is also collected, decoded with the platform charset and printed. Read errors
 * there are printed, not thrown.
 */
private String DoSend(HttpURLConnection pconn, byte[] pdata, int plengte, InputStream pdatastream) throws IOException {
		String lret = null;
		try {
			int lstatus = SendData(pconn, pdata, plengte, pdatastream );
	
			if( lstatus == 200 ) {
				String jmfresponse = null;
				try {
					byte[] iImbue = ReadResponse(pconn, iEchoResponse );
					if ( iImbue != null )
						jmfresponse = new String( iImbue );
				}
				catch (Throwable e) { e.printStackTrace(); }
				if( jmfresponse != null ) {
					System.out.println(jmfresponse);
					}
			}
			else {
				// Example: status 404 with message "Not Found" gives "Http response:404:Not
				// Found".
				lret = "Http response:"+lstatus;
				String err = pconn.getResponseMessage();
				if( err != null )
					lret +=  ":"+err;
			}
		}
		finally {
			if( pconn != null ) pconn.disconnect();
		}
		return lret;
	}


	
	/**
	 * A non-null byte array wins; otherwise the body is copied from the stream, so one of the two
	 * must be non-null.
	 */
	private int SendData(HttpURLConnection pconn, byte[] pdata, int plengte, InputStream pdatastream) throws IOException {
		OutputStream out = null;
		if( pdata != null ) {
			// easy routine to send a byte[]
			out = pconn.getOutputStream();
			out.write( pdata, 0, plengte );
		}
		else {
			// more obscure transmission: from an input stream
			byte[] byteBuf = new byte[512];
			int len = 1;
			// With chunking forbidden the total length must be known first, so the stream is
			// spooled to a temp file. Content-Length is set before getOutputStream because headers
			// cannot change once the body stream is open.
			if( sChunkedStreaming == 0 ) {
				// First write to a temporary file
				File tmp = File.createTempFile("hposter_", ".post");
				FileOutputStream fos = new FileOutputStream(tmp);
				// read returns -1 at end of stream, which ends the loop; zero-length reads write
				// nothing.
				while ( len >= 0 ) {
					len = pdatastream.read(byteBuf);
					if (len > 0) fos.write(byteBuf, 0, len);
					}
				fos.flush();
				fos.close();
				fos = null;
				// and use the temporary file's length as Content-Length
				pconn.setRequestProperty("Content-Length", ""+tmp.length());
				out = pconn.getOutputStream();
				Pump(tmp, out);
				tmp.delete();
			}
			else {
				// all other: chunked streaming/buffered streaming/fixed length streaming
				out = pconn.getOutputStream();
				while ( len >= 0 ) {
					len = pdatastream.read(byteBuf);
					if (len > 0) out.write(byteBuf, 0, len);
				}
			}
		}
		out.flush();
		// getResponseCode completes the request and blocks until the status line arrives.
		int lret = pconn.getResponseCode();
		return lret;
	}



	
	/**
	 * Public form always collects and returns the body bytes.
	 */
	public byte[] ReadResponse(HttpURLConnection pconn)
			throws java.io.IOException {
		return ReadResponse(pconn,true);
	}

	/**
	 * With wantbytes false the body is read and discarded, and null is returned.
	 */
	private static byte[] ReadResponse(HttpURLConnection pconn, boolean wantbytes)
			throws java.io.IOException {
		byte[] jmfresponse = null;
		InputStream datastream = pconn.getInputStream();
		BufferedInputStream instream = new BufferedInputStream(datastream);
		ByteArrayOutputStream out = null;
		if (wantbytes)
			out = new ByteArrayOutputStream(1024);
		while (true) {
			int c = instream.read();
			if (c < 0) break;
			if (out != null)
				out.write(c);
		}
		instream.close();
		datastream.close();
		if (out != null)
			jmfresponse = out.toByteArray();

		return jmfresponse;
	}

	/**
	 * Copies the body byte by byte into pfile, replacing its content. It returns true on every
	 * path that finishes; read or write errors come out as IOException.
	 */
	public boolean ReadResponse(final HttpURLConnection pconn, File pfile)
	throws java.io.IOException {
		boolean lret = true;

		InputStream datastream = pconn.getInputStream();
		BufferedInputStream instream = new BufferedInputStream(datastream);

		FileOutputStream fos = new FileOutputStream(pfile);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		while (true) {
			int c = instream.read();
			if (c < 0) break;
			bos.write(c);
		}
		instream.close();
		datastream.close();
		
		bos.flush();
		fos.flush();
		bos.close();
		
		return lret;
	}

	/**
	 * Copies the file into pstream in 512-byte blocks and leaves pstream open. Errors are printed
	 * instead of thrown, so the caller cannot tell a partial copy from a full one.
	 */
	public static void Pump(File pbestand, OutputStream pstream)  {
		FileInputStream instream0 = null;
		try {
			instream0 = new FileInputStream(pbestand);
			int len = 1;
			byte[] byteBuf = new byte[512];
			while (len > 0) {
				len = instream0.read(byteBuf);
				if (len > 0) pstream.write(byteBuf, 0, len);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		finally {
			try {
				if( instream0 != null ) {
					instream0.close();
					instream0 = null;
				}
			}
			catch (Throwable e) { }
		}		
	}	




	// UAPass i.c.m. base64 encodering
	private static String base64Encode(String ppass) {
		// If encoding fails the unencoded input is returned.
		String ret = ppass;
		try {
			final String CHARSET = "UTF-8";
			ByteArrayOutputStream bout = new ByteArrayOutputStream( (ppass.length() * 4) );
			OutputStream base64encoder = MimeUtility.encode(bout, "base64");
			base64encoder.write(ppass.getBytes(CHARSET));
			// The flush pushes the encoder's pending output into bout before it is turned into
			// text.
			base64encoder.flush();
			ret = (bout.toString(CHARSET));
		}
		catch (Throwable e) { e.printStackTrace(); }
		return ret;
	}



	/**
	 * Exits the JVM, so the continue statements after calls in main are never reached.
	 */
	private static void PrintUsage()
	{
		System.out.println("Usage: options");
		System.out.println("options:");
		System.out.println("  -f  file");
		System.out.println("  -p  httpadres");
		System.out.println("  -help       ");
		System.exit(0);
	}



   /**
    * Takes "-f path" and "-p url" and skips any other option. Without -f it prints usage and
    * exits. Echo is on, so a 200 response body is printed, and for other statuses the returned
    * error text is printed.
    */
   public static void main(String[] args)
   {
      String fileToPostStr = null;
      String url = null;
			String modus = null;
			
			int argc = 0;
      while (argc < args.length)
      {
         String option = args[argc++];

         if (option.compareTo("-help") == 0)
         {
            PrintUsage();
            continue;
         }

         if (option.compareTo("-f") == 0)
         {
            if (argc >= args.length) PrintUsage();
            fileToPostStr = args[argc++];
						modus = "post";
            continue;
         }

         if (option.compareTo("-p") == 0)
         {
            if (argc >= args.length) PrintUsage();
            url = args[argc++];
            continue;
         }
      }

			if( modus == null )
				PrintUsage();

      try {
				if( modus.compareTo("post") == 0 ) {
					H_TPoster poster = new H_TPoster(new URL(url), true);
					FileInputStream fis = new FileInputStream(fileToPostStr);
					// A null content type means no Content-Type header is added.
					String response = poster.Send (fis, null);
					fis.close();
					if( response != null ) {
						System.out.println(response);
					}
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
   }


}
