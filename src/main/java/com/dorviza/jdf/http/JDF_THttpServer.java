package com.dorviza.jdf.http;

import com.dorviza.jdf.core.JDF_THttp;

import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.mortbay.http.HttpContext;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * The HttpServer on Jetty: one listener on the configured port and ip, one servlet context per
 * configured HttpContext, named "/" + its name.
 */
public class JDF_THttpServer implements JDF_THttp.IServer
{
	private static Logger sLogger = Logger.getLogger(JDF_THttpServer.class);

	private static final String sAttPrefix = "EGJDF_";

	private ClassLoader iClassLoader;
	private JDF_THttp.TServerInfo iInfo;
	private Server iServer;

	public JDF_THttpServer()
	{
	}

	public void setClassLoader(ClassLoader aClassLoader)
	{
		iClassLoader = aClassLoader;
	}

	public void setHttpInfo(JDF_THttp.TServerInfo aInfo)
	{
		iInfo = aInfo;
	}

	/**
	 * Port 0 takes any free port; a null or empty ip listens on all interfaces. The address of the
	 * running server is handed back through SetAddr; any failure is thrown.
	 */
	public void Start()
	{
		try
		{
			iServer = new Server();
			SocketListener listener = new SocketListener();
			String ip = iInfo.getIp();
			if (ip != null && ip.length() > 0)
				listener.setHost(ip);
			listener.setPort(iInfo.getPort());
			iServer.addListener(listener);

			ArrayList contexts = iInfo.getContexts();
			for (int i = 0; i < contexts.size(); i++)
				AddContext((JDF_THttp.TContext) contexts.get(i));

			iServer.start();

			String host = ip;
			if (host == null || host.length() == 0)
				host = InetAddress.getLocalHost().getHostName();
			// The port is read from the bound socket after start, so with port 0 the address
			// carries the port actually taken, e.g. 0 configured and 8123 reported.
			int port = listener.getServerSocket().getLocalPort();
			iInfo.SetAddr("http://" + host + ":" + port);
			sLogger.info("HttpServer started at " + iInfo.getAddr());
		}
		catch (Exception e)
		{
			// Releases whatever part of the server did start before the failure is rethrown.
			Stop();
			throw new RuntimeException("HttpServer failed to start on port " + iInfo.getPort(), e);
		}
	}

	public void Stop()
	{
		if (iServer != null)
		{
			try
			{
				iServer.stop();
			}
			catch (InterruptedException e)
			{
				sLogger.error(this, e);
			}
		}
	}

	private void AddContext(JDF_THttp.TContext aContext) throws Exception
	{
		String path = "/" + aContext.getName();
		ServletHttpContext ctx = new ServletHttpContext();
		// Jetty takes the context path before addContext.
		ctx.setContextPath(path);
		// Without a loader of its own the context keeps Jetty's class loading.
		if (iClassLoader != null)
			ctx.setClassLoader(iClassLoader);
		// Servlets find these under the full keys, e.g. "EGJDF_TempDir", not under the bare names.
		ctx.setAttribute(sAttPrefix + "JMFController", iInfo.getJMFController());
		ctx.setAttribute(sAttPrefix + "TempDir", iInfo.getTempDir());

		ArrayList servlets = aContext.getServlets();
		for (int i = 0; i < servlets.size(); i++)
		{
			JDF_THttp.TServlet servlet = (JDF_THttp.TServlet) servlets.get(i);
			sLogger.info(path + ":" + servlet);
			ctx.addServlet(servlet.getName(), servlet.getPath(), servlet.getImpl());
		}
		iServer.addContext(ctx);

		JDF_THttp.TResource res = aContext.getResource();
		if (res != null)
		{
			sLogger.info(path + ":" + res);
			// A resource below the context root gets a context of its own at that path.
			HttpContext resCtx = ctx;
			String resPath = res.getPath();
			if (resPath != null && resPath.endsWith("/*"))
				resPath = resPath.substring(0, resPath.length() - 2);
			if (resPath != null && resPath.length() > 1)
			{
				resCtx = new HttpContext();
				resCtx.setContextPath(path + resPath);
				iServer.addContext(resCtx);
			}
			resCtx.setResourceBase(res.getBase());
			resCtx.addHandler(new ResourceHandler());
		}
	}
}
