/*
 * Acts as a one-shot drop box inside a storage area, which is the parent of the context temp
 * directory. POST writes the request body to the file named by the "fil" query parameter, inside
 * the folder named by "dir", and creates that folder if needed. GET with the same parameters
 * streams the file back with the JMF content type and then deletes it. Both handlers resolve paths
 * canonically and refuse any path outside the storage area. They report every failure as HTTP 400
 * with the exception message.
 */
package com.dorviza.jdf.jmf.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JMF_TReturnURLServlet extends JMF_TBaseServlet {
  static private Logger sLogger = Logger.getLogger(JMF_TReturnURLServlet.class);

  /**
   * Shadows the base class field of the same name with the same value; doGet sets it as the
   * response content type.
   */
  private static String sContentType = "application/vnd.cip4-jmf+xml";

  /**
   * Constructor.
   */
  public JMF_TReturnURLServlet() {
  }

  /**
   * Returns the servlet information
   * @return  Info string
   */
  public String getServletInfo() {
    return "JMF_TReturnURLServlet";
  }

  /**
   * doGet recieves requests from applications.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws IOException
   * @throws ServletException
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    sLogger.info("JMF_TReturnURLServlet:GET:incoming request ...");
    FileInputStream input = null;
    File fil = null;

    try {
      Hashtable params = ParseQueryString(request.getQueryString());
      // Example: the query dir=abc&fil=reply.xml resolves to storage/abc/reply.xml.
      String filename = (String) params.get("fil");
      String returnURLFolder = (String) params.get("dir");
      if (returnURLFolder == null) {
        throw new Exception("ReturnURL:GET:params unspecified");
      }
      File returnFolder = new File(GetDirForTempStorage(), returnURLFolder);
      fil = new File(returnFolder, filename);
      // The check uses canonical paths, so a dir or fil containing ".." that climbs out of the
      // storage area is rejected before anything is read.
      if (!IsInTempStorage(fil)) {
        throw new Exception("ReturnURL:GET:invalid params");
      }
      // A successful send deletes the file, so a repeated GET for the same file ends here.
      if (!fil.exists()) {
        throw new Exception("Probably already retrieved:" + fil);
      }
      int n = 0;
      byte buf[] = new byte[512];
      response.setContentType(sContentType);
      ServletOutputStream out = response.getOutputStream();
      input = new FileInputStream(fil);
      while (n >= 0) {
        // read returns -1 at end of stream, which ends the loop.
        n = input.read(buf);
        if (n > 0) {
          out.write(buf, 0, n);
        }
      }
      out.flush();
      input.close();
      input = null;
      // The file is deleted only after the whole body has been written; if the copy throws, the
      // file stays in place.
      fil.delete();
    }
    catch (Throwable x) {
      sLogger.error(this, x);
      // Every failure, including a missing parameter or missing file, becomes status 400 carrying
      // the exception message.
      response.sendError(400, x.getMessage());
    } finally {
      if (input != null) {
        try {input.close();} catch (Exception xx) {}
      }
    }
  }

  /**
   * doPost recieves requests from external applications.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws IOException
   * @throws ServletException
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    sLogger.info("JMF_TReturnURLServlet:POST:incoming data ...");
    File fil = null;

    try {
      Hashtable params = ParseQueryString(request.getQueryString());
      String filename = (String) params.get("fil");
      String returnURLFolder = (String) params.get("dir");
      if (returnURLFolder == null) {
        throw new Exception("ReturnURL:POST:params unspecified");
      }
      File parent = new File(GetDirForTempStorage(), returnURLFolder);
      // The folder is checked before mkdirs so no directory is created outside storage. The file
      // is checked again because fil may itself contain path parts.
      if (!IsInTempStorage(parent)) {
        throw new Exception("ReturnURL:POST:invalid params");
      }
      if (!parent.exists()) {
        parent.mkdirs();
      }
      fil = new File(parent, filename);
      if (!IsInTempStorage(fil)) {
        throw new Exception("ReturnURL:POST:invalid params");
      }
      // An existing file of the same name is overwritten, because FileOutputStream truncates it.
      int len = ReadRequestContent(fil, request.getInputStream());
      sLogger.info("JMF_TReturnURLServlet:wrote "+fil+" bytes:"+len);
    }
    catch (Throwable x) {
      sLogger.error(this, x);
      response.sendError(400, x.getMessage());
    }
  }

  private File GetDirForTempStorage() {
    File dir = GetTempDir();
    // The storage area sits one level above the context temp directory: a TempDir of work/tmp
    // gives work.
    dir = dir.getParentFile();
    return dir;
  }

  /**
   * Tells whether the given file lies below the temp storage folder
   */
  private boolean IsInTempStorage(File fil) throws IOException {
    // The trailing separator makes a sibling folder such as storage2 fail the prefix test. It also
    // means the storage folder itself does not count as inside.
    String base = GetDirForTempStorage().getCanonicalPath() + File.separator;
    return fil.getCanonicalPath().startsWith(base);
  }

  private int ReadRequestContent(File fil, InputStream input) throws IOException {
    // starts at 1 to balance the final -1 returned at end of stream
    int len = 1;
    FileOutputStream output = new FileOutputStream(fil);
    int nRead = 1;
    byte buf[]= new byte[512];
    while (nRead > 0) {
      nRead = input.read(buf);
      // Example: a 700-byte body reads 512, then 188, then -1, so len = 1 + 512 + 188 - 1 = 700.
      len += nRead;
      if (nRead > 0) {
        output.write(buf, 0, nRead);
      }
    }
    output.flush();
    output.close();
    return len;
  }

}
