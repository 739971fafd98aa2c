/*
 * Receives JMF messages by HTTP POST, parses them into a JDF document, passes them to the JMF
 * controller and writes the controller's reply back as JMF. doPost reads either a single body or a
 * multipart body: form-data goes through the /FileUpload dispatcher, and related is unpacked into
 * a temporary directory by a MIME handler. In both multipart cases the first part is parsed as the
 * message. In debug mode the raw body is first dumped through /DumpFile into counter-numbered
 * files under a jmf_inout directory, and the parsed request and the reply are saved beside it.
 * Uploaded part files are deleted when parsing or processing fails.
 */
package com.dorviza.jdf.jmf.servlet;

import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JDF_TMimeHandler;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_IController;
import com.dorviza.jdf.core.JMF_TReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;

public class JMF_TServlet extends JMF_TBaseServlet {
	private static Logger sLogger = Logger.getLogger(JMF_TServlet.class);
	/**
	 * Zero means the reply is buffered so its length can be sent, and any other value streams it
	 * directly. Integer.getInteger yields the default 1 when the property is absent or not a
	 * number. If reading the property throws, the value stays 0.
	 */
	private static int sChunkedStreaming = 0;
	static
	{
		try
		{
			sChunkedStreaming=Integer.getInteger("http.chunkedstreaming", 1);
		}
		catch  (final Throwable e)
		{
		}
	}
	private static String sContentType = "application/vnd.cip4-jmf+xml";
	private static String sMPFormData = "form-data";
	private static String sMPRelated = "related";
	private static String[] sMPRelatedExt = { ".jmf", ".jdf", ".data" };

	// Zero-padded sequence number used in the names of the debug log files.
	private synchronized String GetNxtCounter() {
		// Pads to three digits: 7 becomes "007", 42 becomes "042", 123 stays "123", and values
		// past 999 grow unpadded.
		sCounter++;
		String r = "" + sCounter;
		if (r.length() < 2)
			r = "00" + r;
		else if (r.length() < 3)
			r = "0" + r;
		return r;
	}

	private static int sCounter = 0;
	private File iLogInOutDir;

	public JMF_TServlet() {
		super();
	}

	@Override
	public String getServletInfo() {
		return "JMF";
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		// A form for posting is offered only when debug logging is on.
		if (sLogger.isDebugEnabled())
			ProposePost(req, resp);
		else
			SayUsePost(resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		final String mult_ar_type = MultipartContentType(req);
		sLogger
				.debug("JMF_TServlet:Message received:"
						+ ((mult_ar_type != null ? "multipart/"
								+ mult_ar_type : "1 file")));

		JDFDoc d = null;
		Object[] ar_files = null;
		JMF_TReq inMsg = null;
		final JMF_IController jmfc = getJMFController();
		File updir = null;
		File logOutFile = null;
		File logCmpoutFile = null;
		File logInFile = null;
		File origFile = null;
		try {
			{
				InputStream mjmIS = null;
				if (sLogger.isDebugEnabled()) {
					// In debug mode the raw request body is dumped to a file first and read back from there.
					final String ctNumber = GetNxtCounter();
					origFile = CalcFileForLog(ctNumber, "_in", ".mjm");
					// The dump target is passed to the included dispatcher as a request attribute
					// before the include runs.
					req.setAttribute("TargetFile", origFile);

					final RequestDispatcher rd = getServletContext()
							.getRequestDispatcher("/DumpFile/*");
					if (rd != null) {
						logInFile = CalcFileForLog(ctNumber, "_in", ".jmf");
						logOutFile = CalcFileForLog(ctNumber, "_out", ".jmf");

						sLogger.debug("Writing incoming:" + origFile);
						rd.include(req, resp);
						mjmIS = new FileInputStream(origFile);
					} else {
						sLogger.error("Problem getRequestDispatcher.");
						// Clearing origFile keeps the close step below from closing the
						// container's request stream.
						origFile = null;
						mjmIS = req.getInputStream();
					}
				} else
					mjmIS = req.getInputStream();

				if (mult_ar_type == null) {
					final JDFParser p = getJDFParser();
					// The parser is shared, so the parse and the read of m_lastExcept happen under
					// one lock to get this request's error.
					synchronized (p) {
						d = p.parseStream(mjmIS);
						if (d == null && p.m_lastExcept != null)
							throw p.m_lastExcept;
						inMsg = new JMF_TReq(d);
					}
				} else {
					if (sMPFormData.equals(mult_ar_type)) {
						getServletContext().getRequestDispatcher(
								"/FileUpload/*").include(req, resp);
						// The uploaded parts come back as a request attribute named with
						// sAttPrefix.
						ar_files = (Object[]) req.getAttribute(sAttPrefix
								+ "UploadedFiles");
					} else if (sMPRelated.equals(mult_ar_type)) {
						updir = GetTempDir("JMFUpload", false);
						final JDF_TMimeHandler h = new JDF_TMimeHandler();
						h.SetUnPackDir(updir);
						ar_files = h.Parse(mjmIS, sMPRelatedExt);
					} else
						throw new Exception("unsupported multipart/"
								+ mult_ar_type);

					if (ar_files != null && ar_files.length > 0) {
						// The first part holds the JMF message itself.
						final Object ar_elem[] = (Object[]) ar_files[0];
						final File tmpF = (File) ar_elem[0];
						final FileInputStream fis = new FileInputStream(tmpF);
						final JDFParser p = getJDFParser();
						synchronized (p) {
							d = p.parseStream(fis);
						}
						fis.close();
						// The first part's temporary file is deleted once parsed, so the cleanup
						// in OmitUploadedFiles only meets the other parts.
						JDF_TUtl.DeleteFile(tmpF);
						if (d == null && p.m_lastExcept != null)
							throw p.m_lastExcept;
						inMsg = new JMF_TReq(d, ar_files, 1);
					} else {
						sLogger.error("JMF_TServlet:failed on multipart.");
					}
				}
				// Only the dumped-file stream opened here is closed.
				if (origFile != null) {
					try {
						mjmIS.close();
					} catch (final Throwable ex) {
					}
				}
			}

		} catch (final Throwable t) {
			// Any read, dispatch or parse failure ends the request with 400 and the failure's
			// message.
			sLogger.error(this, t);
			OmitUploadedFiles(ar_files);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, t.getMessage());
			return;
		}

		// A null document without an exception, for example a multipart body with no parts, is
		// reported as a servlet error rather than 400.
		if (d == null) {
			OmitUploadedFiles(ar_files);
			throw new ServletException(
					"JMF_TServlet:Failed to parse posted content (as JDF).");
		} else if (sLogger.isDebugEnabled())
			LogJDFDoc(logInFile, d, "Writing incoming jmf:");
		if (d.getJMFRoot() == null) {
			OmitUploadedFiles(ar_files);
			throw new ServletException("JMF_TServlet:no JMF in Doc.");
		}

		JDFDoc outMsg = null;
		try {
			// These entries expose the HTTP parameters, path and query to the controller.
			inMsg.AddContextObj("Http.ParameterMap", req.getParameterMap());
			inMsg.AddContextObj("Http.PathInfo", req.getPathInfo());
			inMsg.AddContextObj("Http.QueryString", req.getQueryString());
			outMsg = jmfc.ProcessJMF(inMsg);
		} catch (final JDF_ENotSupportedException nse) {
			sLogger.debug("", nse);
			OmitUploadedFiles(ar_files);
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, nse
					.getMessage());
			outMsg = null;
		} catch (final Throwable t) {
			sLogger.error("", t);
			OmitUploadedFiles(ar_files);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, t.getMessage());
			outMsg = null;
		}
		if (outMsg != null) {
			if (sLogger.isDebugEnabled())
				LogJDFDoc(logOutFile, outMsg, "Writing outgoing jmf:");
			resp.setContentType(sContentType);
			if (sChunkedStreaming==0)
			{
				// Buffer the reply so the content length can be set.
				ByteArrayOutputStream out=new ByteArrayOutputStream(2048);
				outMsg.write2Stream(out, 2, true);
				resp.setContentLength(out.size());
				out.writeTo(resp.getOutputStream());
			}
			else
				outMsg.write2Stream(resp.getOutputStream(), 2, true);
		}

		if (updir != null) {
			// Only empty directories left under the multipart/related unpack directory are
			// removed.
			JDF_TUtl.DeleteEmptyDirs(updir);
		}

	}

	// Returns the multipart subtype in lower case, "" if it has none, or null if the request is not multipart.
	static String MultipartContentType(final HttpServletRequest req) {
		String type = null;
		final String ct = req.getHeader("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart")) {
			final int idxSlash = ct.indexOf('/');
			if (idxSlash > 0) {
				// For "multipart/related; type=x" the slash is at 9, ';' at 17 and the space at
				// 18. The earlier ';' wins, so the result is "related". Without a space or ';',
				// the rest of the header is taken.
				int idx1 = ct.indexOf(' ', idxSlash);
				final int idx2 = ct.indexOf(';', idxSlash);
				if (idx1 > 0) {
					if (idx2 > 0 && idx2 < idx1)
						idx1 = idx2;
				} else
					idx1 = idx2;
				if (idx1 > 0)
					type = ct.substring(idxSlash + 1, idx1);
				else
					type = ct.substring(idxSlash + 1);
				type = type.toLowerCase();
			} else
				type = "";
		}
		return type;
	}

	/**
	 * Deletes every part that is a File, then tries to delete the first part's parent directory;
	 * File.delete leaves the directory in place if other files remain there.
	 */
	private static void OmitUploadedFiles(final Object[] ar_files) {
		if (ar_files == null)
			return;
		File upDir = null;
		for (int idxFile = 0; idxFile < ar_files.length; idxFile++) {
			final Object[] att = (Object[]) ar_files[idxFile];
			if (att[0] != null && att[0] instanceof File) {
				if (upDir == null)
					upDir = ((File) att[0]).getParentFile();
				((File) att[0]).delete();
			}
		}
		if (upDir != null)
			upDir.delete();
	}

	private File LogInOutDir() {
		// Created on first use and cached for this servlet instance.
		if (iLogInOutDir == null) {
			iLogInOutDir = new File(getJMFController().GetTempDir(),
					"jmf_inout");
			if (!iLogInOutDir.exists())
				iLogInOutDir.mkdirs();
		}
		return iLogInOutDir;
	}

	private File CalcFileForLog(final String ctNumber, final String dir,
			final String ext) {
		return new File(LogInOutDir(), "jmf_" + ctNumber + dir + ext);
	}

	private void LogJDFDoc(final File t, final JDFDoc d, final String msg) {
		// A null target means the debug dispatcher was unavailable, so nothing is saved. Write
		// failures are swallowed, so saving the log never changes the reply.
		if (t == null)
			return;
		sLogger.debug(msg + t);

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(t);
			d.write2Stream(os, 2, true);
			os.flush();
			os.close();
			os = null;
		} catch (final Throwable ex) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (final Exception e) {
				}
			}
		}
	}
}
