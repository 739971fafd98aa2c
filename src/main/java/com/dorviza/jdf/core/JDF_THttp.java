/*
 * Holds the HTTP server settings read from an HttpServer XML element and defines the interface a
 * server implementation receives them through. TServerInfo.ParseInfo walks each HttpContext
 * element and builds a TContext for it. Each context holds a TServlet per Servlet element and a
 * TResource built from its Resource elements. Each Resource's Base text is first resolved through
 * the template set with SetTemplate. The filled TServerInfo is meant to be handed to an IServer
 * through setHttpInfo.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The common classes for the HttpServer.
 */
final public class JDF_THttp
{
    /**
     * Private and empty, so the outer class only serves as a holder of the nested types.
     */
    private JDF_THttp()
    {
    }
    /**
     * Information class about the HttpServer.
     */
    final static public class TServerInfo
    {
        /**
         * Set to -1 by the constructor, so -1 means no port has been set yet.
         */
        private int iPort;
        private String iIp;
        private String iAddr;
        /**
         * List of TContext objects, in the order their HttpContext elements were found.
         */
        private ArrayList iContexts;
        private JMF_IController iJMFController;
        /**
         * Used only when parsing Resource elements, so it must be set before ParseInfo meets one;
         * otherwise Resolve is called on null.
         */
        private T_TName iIntTmpl;
        private File iTempDir;

        public TServerInfo()
        {
            iPort = -1;
            iContexts = new ArrayList(5);
        }

        public int getPort()
        {
            return iPort;
        }

        public String getIp()
        {
            return iIp;
        }

        public String getAddr()
        {
            return iAddr;
        }

        /**
         * Returns the live list, so changes the caller makes are seen by this object.
         */
        public ArrayList getContexts()
        {
            return iContexts;
        }

        public JMF_IController getJMFController()
        {
            return iJMFController;
        }

        public File getTempDir()
        {
            return iTempDir;
        }

        public void SetPort(int iPort)
        {
            this.iPort = iPort;
        }

        void SetIp(String iIp)
        {
            this.iIp = iIp;
        }

        public void SetAddr(String iAddr)
        {
            this.iAddr = iAddr;
        }

        public void SetJMFController(JMF_IController iJMFController)
        {
            this.iJMFController = iJMFController;
        }

        public void SetTempDir(File iTempDir)
        {
            this.iTempDir = iTempDir;
        }

        void SetTemplate(T_TName iIntTmpl)
        {
            this.iIntTmpl = iIntTmpl;
        }

        /**
         * Does nothing unless the element itself is named HttpServer. getElementsByTagName
         * searches all descendants, so HttpContext elements nested at any depth are picked up, in
         * document order.
         */
        public void ParseInfo(Element info)
        {
            //<HttpServer>
            //<HttpContext> ... </HttpContext>
            if (info.getNodeName().equals("HttpServer"))
            {
                NodeList nl = info.getElementsByTagName("HttpContext");
                for (int i = 0; i < nl.getLength(); i++)
                {
                    AddHttpContext((Element) nl.item(i));
                }
            }
        }

        private void AddHttpContext(TContext ctx)
        {
            iContexts.add(ctx);
        }

        /**
         * The context is added to the list before its children are read, so it is already listed
         * if a later step throws. The Servlet and Resource lookups also search all descendants of
         * ctxInfo.
         */
        private void AddHttpContext(Element ctxInfo) //<HttpContext> ... </HttpContext>
        {
            //<Name>  </Name>
            //<Servlet>  </Servlet>
            //<Resource>  </Resource>

            String name = JDF_TUtl.GetTextOfChild(ctxInfo, "Name");
            TContext ctx = new TContext(name);
            AddHttpContext(ctx);

            NodeList nl = ctxInfo.getElementsByTagName("Servlet");
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element servletInfo = (Element) nl.item(i);

                //<Name>  </Name>
                //<Path>  </Path>
                //<Class>  </Class>
                name = JDF_TUtl.GetTextOfChild(servletInfo, "Name");
                String path = JDF_TUtl.GetTextOfChild(servletInfo, "Path");
                String implName = JDF_TUtl.GetTextOfChild(servletInfo, "Class");
                ctx.AddHttpServlet(new TServlet(name, path, implName));
            }

            // Each Resource replaces the one set before it, so with several Resource elements the
            // last one in document order is kept.
            nl = ctxInfo.getElementsByTagName("Resource");
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element resourceInfo = (Element) nl.item(i);

                //<Base>  </Base>
                //<Path>  </Path>
                String base = JDF_TUtl.GetTextOfChild(resourceInfo, "Base");
                // Base is resolved before it is stored, so TResource holds the resolved value, not
                // the raw text.
                base = iIntTmpl.Resolve(base);

                String path = JDF_TUtl.GetTextOfChild(resourceInfo, "Path");
                ctx.SetHttpResource(new TResource(base, path));
            }
        }
    }

    final static public class TContext
    {
        private String iName;
        private ArrayList iServlets;
        private TResource iResource;

        /**
         * Private, so only code inside JDF_THttp, here AddHttpContext, creates contexts.
         */
        private TContext(String name)
        {
            iServlets = new ArrayList(5);
            iName = name;
        }

        public String getName()
        {
            return iName;
        }

        public ArrayList getServlets()
        {
            return iServlets;
        }

        public TResource getResource()
        {
            return iResource;
        }

        private void AddHttpServlet(TServlet servlet)
        {
            iServlets.add(servlet);
        }

        /**
         * A context keeps a single resource, and a second call overwrites the first.
         */
        private void SetHttpResource(TResource resource)
        {
            iResource = resource;
        }
    }

    final static public class TServlet
    {
        private String iName;
        private String iPath;
        private String iClass;

        public String getName()
        {
            return iName;
        }

        public String getPath()
        {
            return iPath;
        }

        public String getImpl()
        {
            return iClass;
        }

        private TServlet(String name, String path, String impl)
        {
            iName = name;
            iPath = path;
            iClass = impl;
        }

        /**
         * For name a, path /x and class b this gives "Servlet a path:/x class:b"; null fields
         * print as null.
         */
        public String toString()
        {
            String ret = "Servlet " + iName;
            ret += " path:";
            ret += iPath;
            ret += " class:";
            ret += iClass;
            return ret;
        }
    }

    final static public class TResource
    {
        private String iBase;
        private String iPath;

        public String getBase()
        {
            return iBase;
        }

        public String getPath()
        {
            return iPath;
        }

        private TResource(String base, String path)
        {
            iBase = base;
            iPath = path;
        }

        /**
         * For path /r and base /b this gives "Resource path:/r base:/b".
         */
        public String toString()
        {
            String ret = "Resource";
            ret += " path:";
            ret += iPath;
            ret += " base:";
            ret += iBase;
            return ret;
        }
    }

    /**
     * The interface for an HttpServer implementation.
     */
    public interface IServer
    {
        /**
         * Set the classloader to use.
         * @param cl
         */
        public void setClassLoader(ClassLoader cl);

        /**
         * Set the information for the HttpServer.
         * This includes mostly the ports to use and the contexts/servlets.
         * @param ml
         */
        public void setHttpInfo(TServerInfo ml);

        /**
         * Start the HttpServer.
         */
        public void Start();

        /**
         * Stop the HttpServer.
         */
        public void Stop();
    }
}
