/*
 * Contract for the JMF controller: it processes a JMF request into a response document and exposes
 * its queue controller, temp directory and identifier.
 */
package com.dorviza.jdf.core;

import java.io.File;

import org.cip4.jdflib.core.JDFDoc;

public interface JMF_IController
{
	public JDFDoc ProcessJMF(JMF_TReq req) throws JDF_ENotSupportedException;

	public File GetTempDir();

	public JMF_IQueueController GetQueueController();

	public boolean IsParseValidating();

	public void SetClassLoader(ClassLoader aClassLoader);

	public void SetDBProvider(JDF_IDBProvider aDBProvider);

	public String getControllerID();
}
