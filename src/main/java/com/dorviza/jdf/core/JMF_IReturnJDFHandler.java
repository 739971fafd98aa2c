/*
 * Declares how a returned JDF file is published to a URI, or placed when no return destination is
 * given.
 */
package com.dorviza.jdf.core;

import java.io.File;
import java.net.URI;

public interface JMF_IReturnJDFHandler {

	public abstract URI Publish(File file, String filename)
			throws Exception;

	public abstract File HandleUnSpecifiedReturnDest(File TempFile,
			String TargetName) throws Exception;

}
