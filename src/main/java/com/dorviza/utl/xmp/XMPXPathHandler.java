/*
 * Answers XPath queries against XMP packets or whole XML documents read from files, and caches the
 * parsed result for each file. Entries live in one Cache under two keys: the File itself for XMP
 * extraction, and XML_ plus the path for whole-file parsing, so one file can be cached both ways.
 * An entry is rebuilt when its file's modification time is later than the time recorded when it
 * was read. Each entry lazily builds one XPath per document, with a namespace context gathered
 * from that document's xmlns:prefix declarations.
 */
package com.dorviza.utl.xmp;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.utl.Cache;
import com.dorviza.utl.xml.NamespaceContextSimpleProvider;

import java.io.File;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMPXPathHandler
{
private static final String sXMLPrfx="XML_";
 
 private Cache iCache;

public XMPXPathHandler(int cacheSize)
	{iCache=new Cache(cacheSize);
	}
	
public void Reset()
 	{iCache.clear();
 	}/*Reset*/

/**
 * The XML_-prefixed key is removed only when removing the File key returns null.
 */
public void Clear(File fil)
	{if(iCache.remove(fil)==null)
	   {iCache.remove(sXMLPrfx+fil);
	   }
	}

public String ResolveAsString(File fil,String xpath) throws Exception
 	{return(ResolveAsString(fil,xpath,true));
 	}

/**
 * asXMP selects between packet extraction and parsing the whole file as XML, each with its own
 * cache entry.
 */
public String ResolveAsString(File fil,String xpath,boolean asXMP) throws Exception
	{String ret=null;
	 TXMP txmp=GetTXMP(fil,asXMP);
	 if(txmp!=null) ret=txmp.GetXPathValue(xpath);
	 return(ret);	
	}

public String[] GetXMPBlocks(File fil) throws Exception
	{String[] ret=null;
	 Document[] xmps=GetXMPDocs(fil);
	 if(xmps!=null)
	 	{ret=new String[xmps.length];
	 	 for(int i=0;i<xmps.length;i++)
	 	 	{ret[i]=Node2String(xmps[i]);
	 	 	}
	 	}
	 return(ret);	
	}

public Document GetXMLDoc(File fil) throws Exception
	{Document ret=null;
	 TXMP txmp=GetTXMP(fil,false);
	 if(txmp!=null)
	 	{Document[] xmls=txmp.GetDocs();
	 	 if(xmls!=null&&xmls.length>0) ret=xmls[0];
	 	}
	 return(ret);	
	}

private Document[] GetXMPDocs(File fil) throws Exception
	{TXMP txmp=GetTXMP(fil,true);
	 return(txmp==null?null:txmp.GetDocs());
	}

private TXMP GetTXMP(File fil,boolean asXMP) throws Exception
	{TXMP ret=null;
	 // Lookup, validity check and rebuild all run under the handler's lock, so parallel calls for
	 // one file trigger a single extraction.
	 synchronized(this)
	 	{if(asXMP)
	 	   {ret=(TXMP)iCache.get(fil);
	 	   }
	 	 else
	 	 	{ret=(TXMP)iCache.get(sXMLPrfx+fil);
	 	 	}
	 	 // A stale entry is cleared and rebuilt from the file.
	 	 if(ret!=null&&!ret.IsStillValid()) {Clear(fil); ret=null; }
	 	 if(ret==null)
	 	   {Document[] xml_docs=ExtractDOM(fil,asXMP);
	 	    ret=new TXMP(fil,xml_docs);
	 	    if(asXMP)
	 	      {iCache.put(fil,ret);
	 	      }
	 	    else
	 	      {iCache.put(sXMLPrfx+fil,ret);
	 	      }
	 	   }
	 }
	 return(ret);	
	}

/**
 * Wraps already parsed documents without a file, so nothing is cached and no validity check
 * applies.
 */
String ResolveAsString(Document[] docs,String xpath) throws Exception
	{TXMP txmp=new TXMP(null,docs);
	 return(txmp.GetXPathValue(xpath));
	}

private static Document[] ExtractDOM(File fil,boolean asXMP) throws Exception
	{XMPExtracter xer=new XMPExtracter(fil);
	 Document[] xmp_docs=null;
	 if(asXMP)
	 	{xmp_docs=xer.ExtractDOM();
	 	}
	 else
	 	{xmp_docs=xer.ParseAsXML();
	 	}
	 xer.Free();
	 return(xmp_docs);
	}

/**
 * Returns null if serialisation fails. The bytes are decoded as UTF-8, the Transformer's default
 * encoding for XML output.
 */
private static String Node2String(Node doc)
 	{String ret=null;
 	 try
 	 {BGM_TByteArrayOutputStream inm_bua=new BGM_TByteArrayOutputStream(2048);
	  Transformer ti=TransformerFactory.newInstance().newTransformer();
	  ti.setOutputProperty(OutputKeys.INDENT,"yes");
	  ti.transform(new DOMSource(doc),new StreamResult(inm_bua));
 	  ret=new String(inm_bua.GetBuf(),0,inm_bua.size(),"UTF-8");
 	 }
 	 catch(Throwable t)
 	 	{
 	 	}
 	 return(ret);
 	}

private static class TXMP
{private static XPathFactory sXPathFactory;
		
 /** the file  or null*/
 File iFil;
 
 /** the last modified date*/
 long iMdf;
 
 /** the XMP(s) as a DOM-doc*/
 Document[] iDocs;

 /** the namespace contexts, one per doc*/
 NamespaceContext[] iNSCs;
 
 /** the XPath instances, one per doc*/
 XPath[] iXPs;

 
 TXMP(File fil,Document[] docs)
 	{iFil=fil;
 	 // Long.MAX_VALUE marks an entry with no file; IsStillValid then returns false, because the
 	 // null file's exception is caught.
 	 iMdf=(fil!=null?fil.lastModified():Long.MAX_VALUE);
 	 iDocs=docs;
 	}

 boolean IsStillValid()
 	{boolean ret=false;
 	 try
 	 	{long mdf=iFil.lastModified();
 	 	 // lastModified returns 0 for a missing file, so a deleted file counts as stale. For
 	 	 // example, if the file was read at 1000 and rewritten at 1500, then 1500 > 1000 and the
 	 	 // entry is invalid.
 	 	 if(mdf>0L&&mdf<=iMdf) ret=true;
 	 	}
 	 catch(Throwable t)
 	 	{
 	 	}
 	 return(ret);
 	}

 Document[] GetDocs()
 	{return(iDocs);
 	}

 /**
  * iXPs serves as the built flag, so this work runs once per entry. Null documents leave it unset,
  * and GetXPathValue then returns null.
  */
 private void PrepareForXPath()
 	{if(iXPs==null)
 		{if(iDocs!=null)
 			{iNSCs=new NamespaceContext[iDocs.length];
 	 		 iXPs=new XPath[iDocs.length];
 	 		 for(int i=0;i<iNSCs.length;i++) {iNSCs[i]=MakeNamespaceContext(iDocs[i].getDocumentElement()); }
 	 		 for(int i=0;i<iXPs.length;i++) {iXPs[i]=MakeXPathInst(iNSCs[i]); }
 		 	}
 		}
 	} 

 private synchronized String GetXPathValue(String xpath) throws Exception
 	{String ret=null;
 	 PrepareForXPath();
 	 if(iXPs!=null)
 	 	{for(int i=iXPs.length-1;i>=0&&(ret==null||ret.length()==0);i--) 
 	 		{ret=(String)iXPs[i].evaluate(xpath,iDocs[i].getDocumentElement(),XPathConstants.STRING); 
 	 		}
 		}
 	 return(ret);
 	}

 private static NamespaceContext MakeNamespaceContext(Element root_elm)
 	{NamespaceContextSimpleProvider  nsp=new NamespaceContextSimpleProvider();
 	 // The null default prefix skips capturing the default namespace, so XPath expressions must
 	 // use prefixes declared in the document or local-name() tests.
 	 nsp.ExtractNamespaceInfo(root_elm,null,true);
 	 return(nsp);
 	}/*MakeNamespaceContext*/

 private static XPath MakeXPathInst(NamespaceContext nsc)
 	{XPath ret=null;
 	 // The factory is created lazily and shared by every entry.
 	 if(sXPathFactory==null) sXPathFactory=XPathFactory.newInstance();
 	 ret=sXPathFactory.newXPath();
 	 ret.setNamespaceContext(nsc);
 	 return(ret);
 	}/*MakeXPathInst*/


}// end of class TXMP


}// end of class XMPXPathHandler
