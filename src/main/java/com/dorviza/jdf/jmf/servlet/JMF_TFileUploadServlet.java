package com.dorviza.jdf.jmf.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.log4j.Logger;

/**
 * Forwarded to by JMF_TServlet for multipart/form-data: stores each uploaded file in a folder of
 * its own and leaves the request attribute EGJDF_UploadedFiles, an Object[] of
 * Object[]{File, String name} in form order, so the first file is taken as the JMF. Nothing is
 * written to the response.
 */
public class JMF_TFileUploadServlet extends JMF_TBaseServlet {
	static private Logger sLogger = Logger.getLogger(JMF_TFileUploadServlet.class);

	public JMF_TFileUploadServlet() {
	}

	public String getServletInfo() {
		return "JMF_TFileUploadServlet";
	}

	/**
	 * In debug mode the body was already dumped to the File in the request attribute TargetFile
	 * and is read from there; otherwise from the request. Form fields and empty file fields are
	 * skipped. A failure is thrown to the forwarding servlet.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		File dumped = (File) request.getAttribute("TargetFile");
		// Only the dumped file is opened here, so only it is closed in the finally block; the
		// request stream stays with the container.
		InputStream input = (dumped != null) ? new FileInputStream(dumped) : request.getInputStream();
		File updir = GetTempDir("FileUpload", false);
		ArrayList files = new ArrayList(2);
		try {
			FileItemIterator it = new FileUpload().getItemIterator(new TRequestContext(request, input));
			while (it.hasNext()) {
				FileItemStream item = it.next();
				String name = item.getName();
				// Such items have no file to store.
				if (item.isFormField() || name == null || name.length() == 0) {
					continue;
				}
				// only the last path element, so a part cannot be written outside the upload folder
				name = new File(name).getName();
				File fil = new File(updir, name);
				// A second part with the same name goes into a new "part…" subfolder. Two parts
				// named a.xml give updir/a.xml and updir/part…/a.xml, so both keep their name and
				// the first is not overwritten.
				if (fil.exists()) {
					fil = new File(Files.createTempDirectory(updir.toPath(), "part").toFile(), name);
				}
				Files.copy(item.openStream(), fil.toPath(), StandardCopyOption.REPLACE_EXISTING);
				sLogger.debug("FileUpload:wrote " + fil);
				files.add(new Object[] { fil, name });
			}
		} catch (IOException x) {
			// IOException passes through unchanged; anything else, such as a parse failure from
			// commons-fileupload, is wrapped in ServletException.
			throw x;
		} catch (Exception x) {
			throw new ServletException("FileUpload:" + x.getMessage(), x);
		} finally {
			if (dumped != null) {
				input.close();
			}
		}
		// With no stored file the attribute stays unset, so the caller sees null rather than an
		// empty array.
		if (files.size() > 0) {
			request.setAttribute(sAttPrefix + "UploadedFiles", files.toArray());
		}
	}

	/**
	 * The request as commons-fileupload reads it, with the body taken from the given stream.
	 */
	private static class TRequestContext implements RequestContext {
		private HttpServletRequest iRequest;
		private InputStream iInput;

		TRequestContext(HttpServletRequest aRequest, InputStream aInput) {
			iRequest = aRequest;
			iInput = aInput;
		}

		public String getCharacterEncoding() {
			return iRequest.getCharacterEncoding();
		}

		public String getContentType() {
			return iRequest.getContentType();
		}

		/**
		 * -1 when the request gave no length.
		 */
		public int getContentLength() {
			return iRequest.getContentLength();
		}

		public InputStream getInputStream() {
			return iInput;
		}
	}
}
