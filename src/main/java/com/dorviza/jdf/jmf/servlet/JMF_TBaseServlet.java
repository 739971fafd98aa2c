/*
 * Provides shared plumbing for JMF servlets: at init it reads a controller object from the servlet
 * context under an "EGJDF_" prefixed key, and the temp-folder helpers read a File from the same
 * context. Subclasses use it to create numbered per-request folders under that temp directory and
 * to parse raw query strings into name-value tables. It also writes simple HTML pages that either
 * tell a GET caller to use POST or offer a two-file multipart upload form. Both context attributes
 * must be stored before init runs and before the temp-folder helpers are called.
 */
package com.dorviza.jdf.jmf.servlet;

import com.dorviza.jdf.core.JMF_IController;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cip4.jdflib.core.JDFParser;
import org.mortbay.html.Heading;
import org.mortbay.html.Page;
import org.mortbay.html.TableForm;

class JMF_TBaseServlet extends HttpServlet {
  /**
   * Holds attribut into the servlet context
   */
  static String sAttPrefix = "EGJDF_";

  /**
   * Used when answering to restfull JMF requests
   */
  static String sContentType = "application/vnd.cip4-jmf+xml";


  /** JMF Controller instanciated once */
  private JMF_IController iJMFController;

  /**
   * Shared by all requests to this servlet instance and changed only through GetCounterValue, so
   * each numbered temp folder gets its own suffix.
   */
  private int iCounter = 0;

  /**
   * Get jmf controller from servlet context.
   * Must be set by  context-listener.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // If the attribute is absent, the field stays null and both getter methods return null. The
    // controller is read only once here, so replacing the attribute later does not affect this
    // instance.
    iJMFController = (JMF_IController) getServletContext().getAttribute(sAttPrefix + "JMFController");
  }

  /**
   * Returns the single instance of the JMF Controller
   * @return  The Controller
   */
  protected JMF_IController getJMFController() {
    return iJMFController;
  }

  /**
   * Returns global counter value
   * @return
   */
  private synchronized int GetCounterValue() {
    // Synchronized so two concurrent requests never get the same number; the first call returns 1.
    // The count lives in the instance, so it starts over whenever a new servlet instance is
    // created.
    iCounter++;
    return iCounter;
  }

  File GetTempDir(String identifier, boolean hasfile) {
    File parent = (File) getServletContext().getAttribute(sAttPrefix + "TempDir");
    // Example: identifier "job" with counter value 3 gives TempDir/job_3, and with hasfile true
    // the returned folder is TempDir/job_3/temp.
    File subdir = new File(parent, identifier + "_" + GetCounterValue());
    if (!subdir.exists()) {
      subdir.mkdirs();
    }
    if (hasfile) {
      subdir = new File(subdir, "temp");
      if (!subdir.exists()) {
        subdir.mkdirs();
      }
    }

    return subdir;
  }

  File GetTempDir() {
    // Returns the context temp directory itself without creating anything, or null if the
    // attribute was never set.
    File subdir = (File) getServletContext().getAttribute(sAttPrefix + "TempDir");
    return subdir;
  }

  /**
   * Parses a query String and returns the parameter as List of name-value pairs
   * @param qryString  The query String to parse
   * @return   List of name-value pairs as Hashtable
   */
  static Hashtable ParseQueryString(String qryString) {
    String name;
    String value;
    String[] elements;
    int i;
    Hashtable lst = new Hashtable(5);
    if (qryString != null) {
      // Splits on both separators and then pairs the elements by position: "a=1&b=2" gives
      // [a,1,b,2], so the table maps a to 1 and b to 2. An odd element count drops the last
      // element, an empty string yields no entries, values are not URL-decoded, and a repeated
      // name keeps its last value.
      elements = qryString.split("=|&");
      for (i = 0; i < elements.length / 2; i++) {
        name = elements[i * 2];
        value = elements[i * 2 + 1];
        lst.put(name, value);
      }
    }
    return lst;
  }

  /**
   * Instanciates and returns a JDFParser
   * @return  The instance as JDFParser
   */
  protected synchronized JDFParser getJDFParser() {
    // A new parser is built on every call, so callers never share parser state.
    JDFParser p = new JDFParser();
    getJMFController().IsParseValidating();
    return p;
  }

  /**
   * doGet
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws IOException
   * @throws ServletException
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Every GET receives the fixed HTML notice; a subclass overrides doGet to serve GET requests
    // itself.
    SayUsePost(response);
  }

  protected JMF_IController GetJMFController() {
    return iJMFController;
  }

  protected void SayUsePost(HttpServletResponse response)
      throws IOException {
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    out.println("<html><body><head>");
    out.println("<title>Servlet</title>");
    out.println("</head><body>");
    out.println("<h1>Servlet</h1>");
    out.println("Use the Post-method.");
    out.println("</body></html>");

  }

  protected void ProposePost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    Page page = null;
    PrintWriter out = response.getWriter();
    try {
      // encodeURL may append the session id, so the form posts back to this same servlet within
      // the session.
      String action = response.encodeURL(request.getRequestURI());
      TableForm form = new TableForm(action);
      form.method("POST");
      // The multipart encoding is needed for the browser to send the contents of the two file
      // fields.
      form.attribute("enctype", "multipart/form-data");

      form.addFileField("file1", "file1");
      form.addFileField("file2", "file2");
      form.addButton("Upload", "Upload");

      page = new Page();
      page.title(this.getServletInfo());
      page.add(new Heading(1, this.getServletInfo()));
      page.add(new Heading(1, "Form to upload:"));
      page.add(form);

    } catch (Exception e) {
      e.printStackTrace();
    }
    page.write(out);
    out.close();
  }

  void Pr(PrintStream out, HttpServletRequest request) {
    // prints the servlet request properties

    out.println("Method:" + request.getMethod());
    // getContentLength returns -1 when the length is unknown.
    out.println("ContentLength:" + Integer.toString(request.getContentLength()));
    out.println("ContentType:" + request.getContentType());
    out.println("URI:" + request.getRequestURI());
    out.println("URL:" + request.getRequestURL());
    out.println("ContextPath:" + request.getContextPath());
    out.println("ServletPath:" + request.getServletPath());
    out.println("PathInfo:" + request.getPathInfo());
    out.println("PathTranslated" + request.getPathTranslated());
    out.println("QueryString:" + request.getQueryString());
    out.println("Protocol:" + request.getProtocol());
    out.println("Scheme:" + request.getScheme());
    out.println("ServerName:" + request.getServerName());
    out.println("Port:" + Integer.toString(request.getServerPort()));
    out.println("RemoteUser:" + request.getRemoteUser());
    out.println("RemoteAddr:" + request.getRemoteAddr());
    out.println("RemoteHost:" + request.getRemoteHost());
    out.println("RequestedSessionId:" + request.getRequestedSessionId());

  }




}
