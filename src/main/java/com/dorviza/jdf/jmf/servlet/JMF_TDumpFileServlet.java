package com.dorviza.jdf.jmf.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Included by JMF_TServlet in debug mode: writes the request body to the File in the request
 * attribute TargetFile, so the caller reads the body back from there. Nothing is written to the
 * response.
 */
public class JMF_TDumpFileServlet extends JMF_TBaseServlet {
	static private Logger sLogger = Logger.getLogger(JMF_TDumpFileServlet.class);

	public JMF_TDumpFileServlet() {
	}

	public String getServletInfo() {
		return "JMF_TDumpFileServlet";
	}

	/**
	 * A failing write is thrown to the including servlet.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		File fil = (File) request.getAttribute("TargetFile");
		if (fil == null) {
			throw new ServletException("DumpFile:no TargetFile");
		}
		InputStream input = request.getInputStream();
		FileOutputStream output = new FileOutputStream(fil);
		long len = 0;
		try {
			byte buf[] = new byte[4096];
			int n;
			while ((n = input.read(buf)) > 0) {
				output.write(buf, 0, n);
				len += n;
			}
		} finally {
			output.close();
		}
		sLogger.debug("DumpFile:wrote " + fil + " bytes:" + len);
	}
}
