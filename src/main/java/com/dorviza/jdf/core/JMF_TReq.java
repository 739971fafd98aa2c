/*
 * Wraps an incoming JMF document with any files delivered alongside it, as related-file entries,
 * plus a lazily created map of context objects keyed by name.
 */
package com.dorviza.jdf.core;

import java.io.File;
import java.util.Hashtable;

import org.cip4.jdflib.core.JDFDoc;

public final class JMF_TReq 
{
	public static final String sHttpParameterMap = "Http.ParameterMap";
	public static final String sHttpQueryString = "Http.QueryString";
	public static final String sHttpRequestURL = "Http.RequestURL";
	public static final String sHttpPathInfo = "Http.PathInfo";
	public static final String sHttpContextPath = "Http.ContextPath";

  	private JDFDoc iDoc; 
  	private JDF_TRFil[] iRFiles;
  	private Hashtable iCtxObjs;

	public JMF_TReq(JDFDoc aMsg) 
	  {
	   super();
	   iDoc = aMsg;
	  }

	/**
	 * Each element of aCoFiles from aFrom on is an Object[] holding a File at 0 and its CID string
	 * at 1; length 3 with aFrom 1 yields two entries.
	 */
	public JMF_TReq(JDFDoc aMsg, Object[] aCoFiles, int aFrom) 
	  {
	   super();
	   iDoc = aMsg;
	   if (aCoFiles != null)
		 {
	  	  iRFiles = new JDF_TRFil[aCoFiles.length - aFrom];
	  	  int nRF = 0;
	  	  for (int i = aFrom; i < aCoFiles.length; i++)
	    	{
		 	 Object[] finfo = (Object[])aCoFiles[i];
		 	 iRFiles[nRF++] = new JDF_TRFil((String)finfo[1], (File)finfo[0]);
		    }
		 }
	  }

	public JDFDoc getDoc() { return iDoc; }

	public JDF_TRFil[] getRFiles() { return iRFiles; }

	public Hashtable GetContextObj() { return iCtxObjs; }

	/**
	 * The map is created on the first call even if the object is null; null objects are skipped
	 * because Hashtable rejects null values.
	 */
	public void AddContextObj(String aKey, Object aCtxObj)
	  {
	   if (iCtxObjs == null)
		 { iCtxObjs = new Hashtable(10); }
	   if (aCtxObj != null)
	     { iCtxObjs.put(aKey, aCtxObj); }
	  }

	/**
	 * Returns null when no map exists yet or the key is absent.
	 */
	public Object GetContextObj(String aKey)
	  {
	   Object result = null;
	   if (iCtxObjs != null)
		  { result = iCtxObjs.get(aKey); }
	   return result;
	  }
}
