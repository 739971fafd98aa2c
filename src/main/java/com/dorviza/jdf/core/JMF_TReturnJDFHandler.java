package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

 class JMF_TReturnJDFHandler implements JMF_IReturnJDFHandler
{
	private static Logger sLogger = Logger.getLogger(JMF_TReturnJDFHandler.class);

	private TReturnJMFInfo iReturnJMFInfo;
	private T_TName iIntTmpl;
	private JMF_TWebInterface iJMFWebInterface;
	private JDF_TTriggerHandler iTriggerHandler;

/**
 *Constructor for JMF_TReturnJDFHandler
 * */
	JMF_TReturnJDFHandler(T_TName aIntTmpl, JMF_TWebInterface aJMFWebInt)
	  {
	   super();
	   iIntTmpl = aIntTmpl;
	   iJMFWebInterface = aJMFWebInt;
	   iReturnJMFInfo = new TReturnJMFInfo();
	  }
	  
	void SetTriggerHandler(JDF_TTriggerHandler aTriggerHandler)
	  { iTriggerHandler = aTriggerHandler; }

/**
 * Publish a file according to dest(e.g. file, ftp, http)
 * 
 * Publish the files, handles the possible publish dest of this handler.
 * @param aJDFFile the file to publish
 * @param aDestType the destination type to publish to
 * @return URI
 * @throws Exception
 * */
	@Override
	public URI Publish(File aJDFFile, String aDestType)
	  throws Exception
	  {
	   URI result = null;
	   if (aDestType.equals("file"))
		 {
		  File tofile = HandleUnSpecifiedReturnDest(aJDFFile, iReturnJMFInfo.GetFile());
	 	  result = tofile.toURI();
		 }
	   else if (aDestType.startsWith("intern:"))
		 {
		  URI destUri = new URI(aDestType);
		  String host = destUri.getHost();
		  if (host.equals("TriggerHandler"))
		    {
			 String path = destUri.getPath();
			 if (path.startsWith("/qe/"))
			   {
				String qeId = path.substring(4);
				Hashtable ctx = new Hashtable(4);
				ctx.put("QueueEntryId", destUri.getFragment());
				ctx.put("Result", JDF_TUtl.File2JDF(aJDFFile));
				iTriggerHandler.FireHereTrigger("qe", qeId, ctx);
		  	   }
			}
		 }
	   //2. FTP
	   else if (aDestType.equals("ftp"))
	     {
	      String server = iReturnJMFInfo.GetFtp();
//illegal to publish to ftp w/o knowing where to put the ReturnURL
	      if (server == null) { throw new Exception("No Ftp server found in configuration."); }
	      URI target = new URI(server);
	      // resolve() replaces the last path segment unless the server URI ends in "/".
	      target = target.resolve(aJDFFile.getName());
	      String error = JDF_TUtl.MoveFile2URL(aJDFFile, target.toString());
	      if (error != null) { throw new Exception("Publish:Ftp-ing failed to " + target.toString()+ " : " + error); }
	      result = target;
	     }
	   //3. HTTP
	   else {
	   	if (aDestType.equals("http")) {
		      	String baseurl = iReturnJMFInfo.GetHttp();
		      	if (baseurl != null) {
		        	URI target = new URI(baseurl);
		        	target = target.resolve(aJDFFile.getName());
		        	String error = JDF_TUtl.MoveFile2URL(aJDFFile, target.toString());
		        	if (error != null) { throw new Exception("Publish:Http posting failed to " + target.toString()+ " : " + error); }
		        	result = target;
		      	} else {
		        	// Without a configured http target, the file is posted to this server's own
		        	// JDFP ReturnURL, with the directory and file name passed as the query.
		        	URL refURL = iJMFWebInterface.GetWebAddress("JDFP", "ReturnURL");
		        	URI baseURI = new URI(refURL.toString());
		        	String newpath = "dir=returnJMF_http&fil=" + aJDFFile.getName();
		        	URI target = new URI(baseURI.getScheme(), baseURI.getAuthority(), baseURI.getPath(), newpath, null);
		        	String error = JDF_TUtl.MoveFile2URL(aJDFFile, target.toString());
		        	if (error != null) { throw new Exception("Publish:Http posting failed to " + target.toString()+ " : " + error); }
		        	result = target;
		      	}
		    }
	}
	return result;
	}

	@Override
	public File HandleUnSpecifiedReturnDest(File aJdfFile, String anExpir)
	throws Exception {
		File returnFile = null;
		String expir = anExpir;
		if (expir == null) {
		// The default directory is a template path that iIntTmpl resolves.
		expir = "<dataroot/>\\returnUrls";
		}
		File expdir = new File(iIntTmpl.Resolve(expir));
		if (expdir.exists() == false) {
		expdir.mkdirs();
		}
		returnFile = new File(expdir, aJdfFile.getName());
		sLogger.info("HandleUnSpecifiedReturnDest: from:" + aJdfFile + " to:" + returnFile);
		String error = BG_TUtils.CopyFile(aJdfFile, returnFile, false);
		if (error != null) {
		  throw new Exception(error);
		}
		aJdfFile.delete();
		return returnFile;
	}

/**
 * Extracts the return JMF infomation from a JMF message
 * 
 * ExtractReturnJMFInfo extracts return info from the file, http, or ftp child elements.
 * @param anElem the JMF element containing the return JMF information
 * */
	void ExtractReturnJMFInfo(Element anElem)
	  {
	   // Only element children are read; a repeated element overwrites the earlier value, and
	   // unknown names are only logged.
	   for (Node n = anElem.getFirstChild(); n != null; n = n.getNextSibling())
	     {
	      if (n.getNodeType() == Node.ELEMENT_NODE)
	        {
	         String nam = n.getNodeName();
	         String txt = JDF_TUtl.GetElText((Element)n);
	         if (nam.equals("file"))
	           {iReturnJMFInfo.SetFile(txt);} 
	         else if (nam.equals("ftp"))
	           {iReturnJMFInfo.SetFtp(txt);}
	         else if (nam.equals("http"))
	           {iReturnJMFInfo.SetHttp(txt);}
	         else { sLogger.warn("ReturnJMF not supported:" + nam); }
			}
	     }
	  }


/**
 * list the return JMF info to the PrintWriter
 * 
 * List the return JMF info
 * @param aWriter the writer to print to
 * 
 * */
	void ListDebugInfo(PrintWriter aWriter)
	  {
		aWriter.println(iReturnJMFInfo.toString());
	  }


/**
 * Return JMF information holder class
 * 
 * This class just holds info where the return JMF should go
 */
private static final class TReturnJMFInfo
	{
		private String iFile;
		private String iFtp;
		private String iHttp;


/**
 * Sets the File string
 * 
 * Sets the File string 
 * @param aFile the file string
 */
 		 void SetFile(String aFile) { iFile = aFile; }


/**
 * Sets the ftp info 
 * 
 * Sets the ftp info
 * @param aFtp String Ftp
 */
		 void SetFtp(String aFtp) { iFtp = aFtp; }


/**
 * Sets Http
 * 
 * Sets the http string
 * @param aHttp String with http
 */
		 void SetHttp(String aHttp) { iHttp = aHttp; }


/**
 * accessor to file string
 * 
 * accessor to file string
 * @return String
 */
		 String GetFile() { return iFile; }


/**
 * accessor to ftp string
 * 
 * accessor to ftp string
 * @return String
 */
		 String GetFtp() { return iFtp; }


/**
 * accessor to http string
 * 
 * accessor to http string
 * @return String
 */
		 String GetHttp() { return iHttp; }



/**
 * gets string description of this
 * 
 * gets string description of this
 * @return  String
 */
		 @Override
		 public String toString()
		   {
			StringBuffer retval = new StringBuffer(300);
			if (iFile != null)
			  { retval.append("file:"); retval.append(iFile); retval.append("\n\r"); }
			if (iFtp != null)
			  { retval.append("ftp:"); retval.append(iFtp); retval.append("\n\r"); }
			if (iHttp != null)
			  { retval.append("http:"); retval.append(iHttp); retval.append("\n\r"); }
			return retval.toString();
		   }


	}
}
