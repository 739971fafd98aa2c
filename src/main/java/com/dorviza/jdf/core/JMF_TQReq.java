/*
 * Holds one queue entry's state: its id, the wrapped JMF message, its related files and a link id.
 * Dirty flags record which of these changed since ClearDirtyFlags. ResolveQEUrl and
 * CentralizeLocally read the URL from the message's first QueueSubmissionParams, move the JDF to a
 * name built from the queue entry id, rewrite that URL to the new file URI and replace the
 * related-file list through setRFiles. The path they take depends on whether the URL is a cid:
 * reference. getJDFFile later finds the JDF through its sRF_JDF entry.
 */
package com.dorviza.jdf.core;

import com.dorviza.jdf.wrapper.JDFPMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;

public final class JMF_TQReq 
{
	private static Logger sLogger = Logger.getLogger(JMF_TQReq.class);

	/**
	 * With sCidPolicyDo and more than one related file, ResolveQEUrl rewrites the JDF so that
	 * references to its sibling files point at the new location; any other value just moves the
	 * file.
	 */
	public static final short sCidPolicyDo = 0;
	public static final short sCidPolicyIgnore = 1;
	
	/**
	 * CID that marks the JDF itself among the related files.
	 */
	public static final String sRF_JDF = "__THE_JDF__";
	
	/**
	 * Dirty bits combined with |; for example, after setLinkID and setRFiles, iDirtyFlags is 3.
	 */
	public static final int sFLinkID = 0x00000001;
	public static final int sFRFiles = 0x00000002;
	private static final int sFMsg = 0x00000004;
	
  	private String iQEId;
  	private JDFPMessage iMsg; 
	private JDF_TRFil[] iRFiles;
	private String iLinkID;
	private Vector iTriggerEv;
	private int iDirtyFlags;

	public JMF_TQReq(String aQEId)
	  {
	   super();
	   iQEId = aQEId;
	  }

	public String getQEId()   { return iQEId; } 

	public String getLinkID() { return iLinkID; } 

	public JDF_TRFil[] getRFiles() { return iRFiles; }

	public JDFPMessage getMessage() { return iMsg; }

	public Vector getTriggerEv() { return iTriggerEv; }

	// returns the file of the first related file entry with CID sRF_JDF
	public File getJDFFile()
	  {
	   File result = null;
	   if (iRFiles != null)
		 {
		  int pos = 0;
		  // Stops at the first entry whose getFile(sRF_JDF) is non-null; gives null when iRFiles
		  // is null or nothing matches.
		  while ((pos < iRFiles.length) && (result == null))
		    { result = iRFiles[pos].getFile(sRF_JDF); pos++; }
		 }
	   return result;
	  }

	/**
	 * Checks each sRF_JDF entry. When an entry's FileRelocated reports success, the file it held
	 * before the call becomes the result and the files are marked dirty. If no relocation
	 * succeeds, the result is null.
	 */
	public File JDFFileRelocated(File aFile)
	  {
	   File result = null;
	   if (iRFiles != null)
		 {
		  for (int i = 0; i < iRFiles.length; i++)
		    {
			 if (sRF_JDF.equals(iRFiles[i].getCID()))
			   {
				File tmp = iRFiles[i].getFile();
				if (iRFiles[i].FileRelocated(aFile))
				  { 
				   iDirtyFlags |= sFRFiles;
				   result = tmp;
				  }
			   } 
		      }
		 }
	   return result;
	  }

	public void ClearDirtyFlags()
	  { iDirtyFlags = 0; }

	/**
	 * True if any requested bit is set: flags 3 tested with sFRFiles (2) gives 3 & 2 = 2, so true.
	 */
	public boolean IsDirty(int aFlags)
	  {
	   return ((iDirtyFlags & aFlags) != 0);
	  }

	public void setTriggerEv(Vector aValue)
	  {
	   iTriggerEv = aValue;
	  }

	public void setMessage(JDFPMessage value)
  	  { iMsg = value; iDirtyFlags |= sFMsg; }

	public void setRFiles(JDF_TRFil[] aFiles)
	  { iRFiles = aFiles; iDirtyFlags |= sFRFiles; }

	/**
	 * Compares without failing on null and marks the link dirty only on a real change; setting "A"
	 * twice sets the flag once, and null over null changes nothing.
	 */
	public void setLinkID(String aLinkID)
	  {
	   String tmp = aLinkID;
	   boolean a = false;
	   if (tmp != null)
		 { a = (tmp.equals(iLinkID)); }
	   else
		 { a = (iLinkID == null); }
	   if (!a) { iLinkID = tmp; iDirtyFlags |= sFLinkID; }
	  }
	  
	/**
	 * Throws if the message has no first QueueSubmissionParams or its URL is null.
	 */
	public File ResolveQEUrl(File aParentDir, String aPrefix, short aCidPolicy) 
	  throws Exception
	  {
	   JDFQueueSubmissionParams qParams = this.getMessage().getMessage().getQueueSubmissionParams(0);
	   if (qParams == null)
		 { throw new Exception("queue entry without url " + iQEId); }
	   String url = qParams.getURL();
	   if (url == null)
		 { throw new Exception("Unknown JDF file: url is null."); }
	   sLogger.info("PrepareJDFFile " + url);
	   int idx = url.indexOf(':');
	   String scheme = (idx > 0) ? url.substring(0, idx + 1) : "cid:";
	   if ("cid:".equals(scheme))
		 {
		  File result = null;
		  // A negative index means no related file matches the URL.
		  int cidOriginal =  JDF_TRFil.FindByCid(url, iRFiles);
		  if (cidOriginal < 0)
		    { throw new Exception("Unaccessible(1):" + url); }
		  result = iRFiles[cidOriginal].getFile();
		  if (result == null)
		    { throw new Exception("Unaccessible(2):" + url); }
		  String rfilename = iRFiles[cidOriginal].getOrigNam();
		  if (rfilename == null)
		    { rfilename = result.getName(); }
		  String ext = CalcExtension(rfilename);
		  // For example, prefix "in_", queue entry "42" and original name "job.jdf" give
		  // "in_42.jdf" beside the current file.
		  File newFile = new File(result.getParentFile(), aPrefix + iQEId + ext);
		  if ((aCidPolicy == sCidPolicyDo) && (iRFiles.length > 1))
		    { //map all references from my original location to the new location
			 // The two arrays hold the strings to find and their replacements; the rewritten copy
			 // goes to newFile and the original is then deleted.
			 Object[] pairs = JDF_TRFil.Cid2FileReferences(iRFiles, cidOriginal);
			 JDF_TUtl.ReplaceStrings(result, newFile, (String[])pairs[0], (String[])pairs[1]);
			 result.delete();
			}
		  else 
		    {
			 String error = JDF_TUtl.MoveFile(result, newFile);
			 if (error != null)
			   { throw new Exception("Renaming failed(1):" + error); }
			}
		  // The URL and the list slot now point at the new file; the original name is kept, and
		  // setRFiles marks the files dirty.
		  qParams.setURL(newFile.toURI().toASCIIString());		    
		  iRFiles[cidOriginal] = new JDF_TRFil(JMF_TQReq.sRF_JDF, newFile);
		  iRFiles[cidOriginal].setOrigNam(rfilename);
		  setRFiles(iRFiles);
		 }
	   else
		 {
	  	  // When a JDF entry already exists, nothing changes. Otherwise the URL is fetched into
	  	  // aParentDir with policy value 1 (that of sCidPolicyIgnore), renamed, and made the only
	  	  // related file.
	  	  File result = getJDFFile();
	  	  if (result == null)
	  		{  //Linked JDF. We must resolve and rename a bit...
	  		 if (!aParentDir.exists())
	   		   { aParentDir.mkdirs(); }
	   		 if (!JDF_TUtl.ResolveReferences(qParams, aParentDir, (short) 1, null))
	   		   { throw new Exception("Unresolved url:" + url); }
	   		 String ref = qParams.getURL();		   
	   		 result = JDF_TUtl.FileURL2File(ref);
			 if (result == null) 
			   { throw new Exception("Unaccessible :" + ref); }
			 String name = result.getName();
			 String ext = CalcExtension(name);
		     File newFile = new File(result.getParentFile(), aPrefix + iQEId + ext);
		     String error = JDF_TUtl.MoveFile(result, newFile);
			 if (error != null)
			   { throw new Exception("Renaming failed(2):" + error); }
	   		 qParams.setURL(newFile.toURI().toASCIIString());
	   		 result = newFile;
	   		 JDF_TRFil[] newRFils = new JDF_TRFil[1];
	   		 newRFils[0] = new JDF_TRFil(JMF_TQReq.sRF_JDF, result);
	   		 newRFils[0].setOrigNam(name);
	   		 setRFiles(newRFils);
	  		}
		 }
	   return getJDFFile();
	  }
	  
	/**
	 * Unlike ResolveQEUrl, the new name has no prefix and lies in aParentDir. When aRefResolvePoll
	 * is true, the fetched file is not moved. ResolveReferences then gets source and result, and
	 * the related-file list is rebuilt from the files it collects.
	 */
	public File CentralizeLocally(File aParentDir, short aCidPolicy, boolean aRefResolvePoll)
	  throws Exception
	  {
	   if (aParentDir == null)
		 { throw new Exception("No directory specified."); }
	   JDFQueueSubmissionParams qParams = this.getMessage().getMessage().getQueueSubmissionParams(0);
	   if (qParams == null)
		 { throw new Exception("queue entry without url " + iQEId); }
	   String url = qParams.getURL();
	   if (url == null)
		 { throw new Exception("Unknown JDF file: url is null."); }
	   sLogger.info("CentralizeLocally JDF " + url);
	   File result = null;
	   int idx = url.indexOf(':');
	   String scheme = (idx > 0) ? url.substring(0, idx + 1) : "cid:";
	   if ("cid:".equals(scheme))
		 {
		  result = RelocateRFiles(url, aParentDir);
		  qParams.setURL(result.toURI().toASCIIString());
		 }
	   else
		 {
		  File source = getJDFFile();
		  if (source != null)
		    { result = source; } //already done
		  else
		    {
	   		 if (!JDF_TUtl.ResolveReferences(qParams, aParentDir, (short) 1, null))
	   		   { throw new Exception("Unresolved url:" + url); }
	   		 String ref = qParams.getURL();
	   		 source = JDF_TUtl.FileURL2File(ref);
			 if (source == null) 
			   { throw new Exception("Unaccessible :" + ref); }
			 String ext = CalcExtension(source.getName());
		     // For example, queue entry "42" and "x.jdf" give aParentDir/42.jdf.
		     File newFile = new File(aParentDir, iQEId + ext);
		     if (!aRefResolvePoll)
			   { 
			    String error = JDF_TUtl.MoveFile(source, newFile);
				if (error != null)
				  { throw new Exception("Renaming failed(2):" + error); }
		  		JDF_TRFil[] newRFils = new JDF_TRFil[1];
		  		newRFils[0] = new JDF_TRFil(JMF_TQReq.sRF_JDF, newFile);
		  		newRFils[0].setOrigNam(source.getName());
		  		setRFiles(newRFils);
			   }
			 qParams.setURL(newFile.toURI().toASCIIString());
			 result = newFile;	
		    }
		  if (aRefResolvePoll)
		    { //must find and remap my references
			 ArrayList locfils = new ArrayList(10);
			 if (!JDF_TUtl.ResolveReferences(source, result, aCidPolicy, locfils))
			   { sLogger.error("Unexpected data found in " + result); }
			 // Extra entries are named from the queue entry id: "42_rf_1", "42_rf_2" and so on.
			 JDF_TRFil[] newRFils = new JDF_TRFil[1 + locfils.size()]; //#0 is for the jdf itself
			 int nRF = 1;
			 String prefix = iQEId + "_rf_";
			 Iterator iter = locfils.iterator();
			 newRFils[0] = new JDF_TRFil(JMF_TQReq.sRF_JDF, result);
			 while (iter.hasNext())
			   {
				newRFils[nRF] = new JDF_TRFil(prefix + nRF, (File)iter.next());
				nRF++;
			   }
			 setRFiles(newRFils);
			}
		 }
	   return result;
	  }
	  
	/**
	 * Every related file other than the JDF is moved into aParentDir under its own name. Each
	 * successful move records a pair from "cid:"+cid to the new file URI. Returns null, leaving
	 * the list untouched, when the URL does not resolve to a file.
	 */
	private File RelocateRFiles(String anURL, File aParentDir)
	  {
	   File result = null;
	   File main = JDF_TUtl.CidURL2File(anURL, iRFiles);
	   if (main != null)
		 {
		  ArrayList rfils = new ArrayList(10);
		  ArrayList fromRf = null, toRf = null;
		  if (iRFiles != null)
		    { 
			 fromRf = new ArrayList(iRFiles.length + 1); 
			 toRf = new ArrayList(iRFiles.length + 1); 
			 for (int i = 0; i < iRFiles.length; i++)
		   	   {			 
			 	File file = iRFiles[i].getFile();
			 	String cid = iRFiles[i].getCID();
			 	// A sibling that fails to move is logged and kept at its old path, and its cid
			 	// reference is not rewritten.
			 	if (! main.equals(file))
			   	  { 
			     	File newFile = new File(aParentDir, file.getName());
			     	String error = JDF_TUtl.MoveFile(file, newFile);
			     	if (error != null) 
			       	  { sLogger.error("moving failed " + newFile.toString()); }
			     	else
			       	  {
				    	iRFiles[i].FileRelocated(newFile);
				    	fromRf.add("cid:" + cid);
					  	toRf.add(newFile.toURI().toASCIIString()); 
					   }
					rfils.add(new JDF_TRFil(cid, iRFiles[i].getFile()));
			      }
			   }
		    }
		  String ext = CalcExtension(main.getName());
		  File newFile = new File(aParentDir, iQEId  + ext);
		  boolean done = false;
		  // The JDF is rewritten only if at least one sibling moved; if the rewrite throws, or
		  // nothing moved, it is moved unchanged instead.
		  if ((fromRf != null) && (fromRf.size() > 0))
		    {
			 try 
			   {
				String[] fr = new String[fromRf.size()];
				fromRf.toArray(fr);
				String[] to = new String[toRf.size()];
				toRf.toArray(to);
				JDF_TUtl.ReplaceStrings(main, newFile, fr, to);
				main.delete();
				result = newFile;
				done = true;
			   }
			 catch(Exception e) {}
		    }
		  // MoveFile returns null on success and an error text otherwise; if the move fails, the
		  // result stays null.
		  if (!done && (JDF_TUtl.MoveFile(main, newFile) == null))
		    { result = newFile; }
		 // Best effort: any failure to remove emptied directories is ignored.
		 try { JDF_TUtl.DeleteEmptyDirs(main.getParentFile()); } catch(Throwable ignore) {}
		 
		 // The JDF entry goes last, pointing at the original file if it could not be moved.
		 if (result != null)
		   { rfils.add(new JDF_TRFil(JMF_TQReq.sRF_JDF, result)); }
		 else
		   { rfils.add(new JDF_TRFil(JMF_TQReq.sRF_JDF, main)); }
		 JDF_TRFil[] newRFils = new JDF_TRFil[rfils.size()];
		 rfils.toArray(newRFils);
		 setRFiles(newRFils);
		}
	  return result;
	}
	
	/**
	 * Returns the text from the last dot: "a.b.jmf" gives ".jmf", while ".hidden", "noext" and
	 * null give "".
	 */
	private static String CalcExtension(String aName)
	  {
	   String result = "";
	   if (aName != null)
		 {
		  int idx = aName.lastIndexOf('.');
		  if (idx > 0)
			{ result = aName.substring(idx); }
		 }
	   return result;
	  }

}
