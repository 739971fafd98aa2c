package com.dorviza.jdf.jmf.servlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
		// Set by the including servlet; without it this throws NullPointerException.
		File fil = (File) request.getAttribute("TargetFile");
		// REPLACE_EXISTING so a file left from an earlier request is overwritten; len is the
		// body's byte count.
		long len = Files.copy(request.getInputStream(), fil.toPath(), StandardCopyOption.REPLACE_EXISTING);
		sLogger.debug("DumpFile:wrote " + fil + " bytes:" + len);
	}
}
