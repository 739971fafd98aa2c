package com.dorviza.jdf.clt;

import com.dorviza.utl.http.H_TPoster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The MIMEPoster implements the HTTP POST for the MIME packer
 */
public class JMF_TMimePoster
{
  private URL iAddr;
  private boolean iVerbose=true;
  
  /**
   * Read once at class load; 0 sends every request with a computed Content-Length, any other value
   * streams chunked when the packer carries data files.
   */
  private static int sChunkedStreaming=0;
  
  static {
    try {
      // use -Dhttp.chunkedstreaming=0 to disable chunked streaming
      sChunkedStreaming= Integer.getInteger("http.chunkedstreaming", 1).intValue();
    } catch (Throwable e) {
      /* ignore */
    }
  }
      
  private static String  sUserAgent = "Esko MIME Poster";
  
  /**
   * @param iAddr the address to post to
   */
  public JMF_TMimePoster(URL iAddr)
  {
    this.iAddr = iAddr;
  }

  /**
   * Set if verbose output
   * @param iVerbose
   */
  public void setVerbose(boolean iVerbose) {
    this.iVerbose=iVerbose;
  }

  /**
   * Get the adress the packer gets posted to
   *
   * @return
   */
  public URL GetURL()
  {
    return iAddr;
  }

  /**
   * Get if the return code indicates and OK
   * @param response
   * @return true if response code is 200
   */
  public boolean IsOK(Object[] response)
  {
    return (((Integer) response[0]).intValue() == 200);
  }

  /**
   * returns the integer return code
   *
   * @param response
   * @return
   */
  public int GetReturnCode(Object[] response)
  {
    return ((Integer) response[0]).intValue();
  }
  
  /**
   * Posts the packer without returning the response headers
   *
   * @param packer an instance of TMIMEPacker. Will be written (without File data copy) to the HTTP Outputstream
   * @return Object[] : [0] : rc. [1]: rc = 200 : response string, else error message
   */
  public Object[] PostRequest(JDF_TMimePacker packer) throws IOException, JDF_TMimePacker.MIMEException
  {
    return PostRequest(packer, false);    
  }
  /**
   * Posts the packer
   *
   * @param packer an instance of TMIMEPacker. Will be written (without File data copy) to the HTTP Outputstream
   * @param  includeHeaders if true, the response header fields are returned as well
   * @return Object[] : [0] : rc. [1]: rc = 200 : response string, else error message. [2]: header fields, if requested
   */
  
  public Object[] PostRequest(JDF_TMimePacker packer, boolean includeHeaders) throws IOException, JDF_TMimePacker.MIMEException
  {
    
    HttpURLConnection conn = null;
    Object[] rc = new Object[includeHeaders ? 3 : 2];
    // Starts as 500 so a null packer or an early exit still yields a failure code in slot 0.
    rc[0] = new Integer(500);
    if (packer == null) {
      return rc;
    }
    try {
      H_TPoster iPoster = new H_TPoster(iAddr);
      boolean iHasDataFiles = packer.IsIncludeDataFiles();
      // Chunked mode is only switched on for packers with data files; without files the body goes
      // out through the chunked branch below with the poster's default mode.
      if (iHasDataFiles && sChunkedStreaming != 0) {
        iPoster.setChunkedStreaming(true);
      }
      // The connection is obtained before the body is written, so request properties can still be
      // set until connect.
      conn = iPoster.GetConnForPost(false, packer.GetContentType());
      conn.addRequestProperty("User-Agent", sUserAgent);
      if (sChunkedStreaming == 0) {
        // Without data files the body is buffered in memory so its exact size can go into
        // Content-Length before connecting.
        if (!iHasDataFiles) { // write to stream, set content lenth accordingly
          ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
          packer.WriteTo(bos,true);
          conn.setRequestProperty("Content-Length", String.valueOf(bos.size()));
          conn.connect();
          OutputStream os = conn.getOutputStream();
          bos.writeTo(os);
        } else {
          // With data files and chunking off, the body is spooled to a temp file to learn its
          // length without holding it in memory.
          File iTempFile = File.createTempFile("mp_", ".post");
          packer.Write2File(iTempFile);
          conn.setRequestProperty("Content-Length", String.valueOf(iTempFile.length()));
          conn.connect();
          OutputStream os = conn.getOutputStream();
          H_TPoster.Pump(iTempFile, os);
          // Runs only when pumping succeeds; an exception leaves the temp file on disk.
          iTempFile.delete();
        }
      } else {  // chunked streaming
        conn.connect();
        OutputStream os = conn.getOutputStream();
        packer.WriteTo(os,true);
      }
      // Fills slots 0 and 1 (and 2 if present); exceptions propagate to the caller after
      // disconnect.
      ReadResponse(rc, conn, iPoster);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return rc;
  }

  /**
   * get the response and build a string
   * @param rc
   * @param conn
   * @param iPoster
   * @throws IOException
   */
  private void ReadResponse(Object[] rc, HttpURLConnection conn,  H_TPoster iPoster) throws IOException
  {
    // reply code
    int iRetCode = conn.getResponseCode();
    rc[0] = new Integer(iRetCode);
    // Only 200 counts as success; other 2xx codes are reported as errors like any failure.
    if (iRetCode == 200) {
      byte[] bb = iPoster.ReadResponse(conn);
      if (bb != null) {
        rc[1] = new String(bb);
      } else {
        rc[1] = null;
      }
    } else { // something wrong, return error message
      // Example: a 404 with message "Not Found" gives "Http response:404:Not Found".
      String st="Http response:" + iRetCode;
      String rm=conn.getResponseMessage();
      if(rm!=null) {
        st+=":"+rm;
      }
      rc[1] = st;
    }
    // Headers are returned only when the array was sized 3 for includeHeaders.
    if(rc.length>=3) {
      rc[2] = conn.getHeaderFields();
    }
  }
  
  /**
   * Posts a prepared file as multipart/related; unlike the packer overload, any failure is
   * swallowed and slot 0 stays 500.
   */
  public Object[] PostRequest(File file, boolean includeHeaders) {
    
    HttpURLConnection conn = null;
    Object[] rc = new Object[includeHeaders ? 3 : 2];
    rc[0] = new Integer(500);
    if (file == null) {
      return rc;
    }
    try {
      H_TPoster iPoster = new H_TPoster(iAddr);
      conn = iPoster.GetConnForPost(false, "multipart/related");
      conn.addRequestProperty("User-Agent", sUserAgent);
      conn.setRequestProperty("Content-Length", String.valueOf(file.length()));
      conn.connect();
      OutputStream os = conn.getOutputStream();
      H_TPoster.Pump(file, os);
      ReadResponse(rc, conn, iPoster);
    }catch(Throwable e) {
      if(iVerbose) {
        e.printStackTrace();
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return rc;
  }

}
