/*
 * Holds the settings for an embedded HTTP server and starts that server on first use. The
 * constructor sets the port to -1, which keeps the server from starting until SetPort or an
 * HttpServer element in an XML config stream gives a non-negative port. GetWebAddress starts the
 * server if needed, then builds a URL from the server address plus optional context and servlet
 * segments. The server class is loaded by reflection, through the supplied class loader if one is
 * set; a failed start sets the port to -2, which blocks later starts.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JMF_TWebInterface
{
	private static Logger sLogger = Logger.getLogger(JMF_TWebInterface.class);

	private JDF_THttp.IServer iHttpServer;
	private JDF_THttp.TServerInfo iHttpServerInfo;
	private JMF_IController iJMFController;
	private ClassLoader iClassLoader;

	public JMF_TWebInterface(JMF_IController jmfController)
	{
		iJMFController = jmfController;

		iHttpServerInfo = new JDF_THttp.TServerInfo();
		iHttpServerInfo.SetJMFController(iJMFController);
		// -1 makes CanBeStarted false until a real port is set.
		iHttpServerInfo.SetPort(-1);
	}

	@SuppressWarnings("unused")
	JDF_THttp.TServerInfo GetHttpInfo()
	{
		return iHttpServerInfo;
	}

	public void SetPort(int port)
	{
		iHttpServerInfo.SetPort(port);
	}

	int GetPort()
	{
		return iHttpServerInfo.getPort();
	}

	public void SetIp(String ip)
	{
		iHttpServerInfo.SetIp(ip);
	}

	public void SetTempDir(File tmpDir)
	{
		iHttpServerInfo.SetTempDir(tmpDir);
	}

	void SetClassLoader(ClassLoader loader)
	{
		iClassLoader = loader;
		// The controller gets the same loader, so both load classes from one place.
		iJMFController.SetClassLoader(loader);
	}

	public void SetTemplate(T_TName templ)
	{
		iHttpServerInfo.SetTemplate(templ);
	}

	public void AddConfigStream(InputStream cfgStr)
	{
		ParseConfigStream(cfgStr);
	}

	void ExtractElementInfo(Element el)
	{
		String nam = el.getNodeName();
		// Only these two element names are handled; any other element is skipped. This branch
		// assumes the controller is a JMF_TController; another implementation makes the cast
		// throw, which ParseConfigStream catches and logs.
		if (nam.equals("SupportedJMFMessages"))
			((JMF_TController) iJMFController).ParseInfo(el);
		else if (nam.equals("HttpServer"))
			iHttpServerInfo.ParseInfo(el);
	}

	public URL GetWebAddress(String ctx, String srvl)
	{
		URL retval = null;

		if (!CanBeStarted())
		{
			return retval;
		}
		if (!IsRunning())
		{
			Start();
		}

		// A null address makes the method return null.
		String addr = iHttpServerInfo.getAddr();

		if (addr != null)
		{
			if (ctx != null)
			{
				addr += "/" + ctx;
				if (srvl != null)
				{
					addr += "/" + srvl;
				}

			}
			try
			{
				retval = new URL(addr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return retval;
	}

	public boolean IsRunning()
	{
		// Stop does not clear iHttpServer, so this stays true after Stop.
		return iHttpServer != null;
	}

	private boolean CanBeStarted()
	{
		// Both -1 (unset) and -2 (failed start) fail this check.
		return GetPort() >= 0;
	}

	public void Start()
	{
		StartHttpServer();
	}

	public void Stop()
	{
		if (iHttpServer != null)
			iHttpServer.Stop();
	}

	private void StartHttpServer()
	{
		try
		{
			@SuppressWarnings("rawtypes")
			Class cl = null;

			String clNam = "com.dorviza.jdf.http.JDF_THttpServer";
			if (iClassLoader == null)
				cl = Class.forName(clNam);
			else
				cl = Class.forName(clNam, true, iClassLoader);
			// The loaded class needs a public no-argument constructor for newInstance.
			iHttpServer = (JDF_THttp.IServer) cl.newInstance();
			iHttpServer.setClassLoader(iClassLoader);
			// The loader and settings are set before Start so the server starts with them.
			iHttpServer.setHttpInfo(iHttpServerInfo);
			iHttpServer.Start();
		}
		catch (Throwable t)
		{
			// -2 makes later GetWebAddress calls return null instead of retrying.
			iHttpServerInfo.SetPort(-2);
			iHttpServer = null;
			sLogger.error(this, t);
		}
	}

	private static DocumentBuilder GetXMLDocBuilder() throws Exception
	{
		DocumentBuilderFactory buildFact = DocumentBuilderFactory.newInstance();
		buildFact.setValidating(false);
		// do not resolve external entities
		buildFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		buildFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		buildFact.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = buildFact.newDocumentBuilder();
		return docBuilder;
	}

	private static Document Stream2XMLDocument(InputStream f) throws Exception
	{
		DocumentBuilder docBuilder = GetXMLDocBuilder();
		return docBuilder.parse(f);
	}

	private void ParseConfigStream(InputStream f)
	{
		if (f == null)
			sLogger.warn("WebInterface:no configuration data taken from null"); // no config found;
		else
		{
			try
			{
				sLogger.info("Parsing XML from stream");
				Document doc = Stream2XMLDocument(f);
				Element el = doc.getDocumentElement();
				// Only direct element children of the root are read; text and comment nodes are
				// skipped.
				for (Node nod = el.getFirstChild(); nod != null; nod = nod.getNextSibling())
				{
					if (nod.getNodeType() == Node.ELEMENT_NODE)
						ExtractElementInfo((Element) nod);
				}
			}
			catch (Throwable t)
			{
				// On failure, elements handled before the error stay applied.
				sLogger.error(this, t);
			}
		}
	}

}
