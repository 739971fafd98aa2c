/*
 * Scans a file or stream for XMP packets, each running from a packet-begin processing instruction
 * through the packet-end instruction and its closing "?>". Each packet is either copied raw to an
 * output stream or parsed into a namespace-aware DOM. The scan is a single pass: the search stream
 * skips to each begin tag, then its pattern is switched to the end tag and then to "?>" while
 * bytes are pumped out, and finally restored for the next packet. When several packets are parsed,
 * they are ordered by the text of an element named by system properties. ParseAsXML instead parses
 * the whole input as one XML document, and main wraps both modes as a command-line tool with
 * optional XPath evaluation.
 */
package com.dorviza.utl.xmp;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.dorviza.utl.sea.BMByteSearch;
import com.dorviza.utl.sea.BMByteSearchStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMPExtracter
{private static byte[] sTagXMPBegin1="<?xpacket begin=".getBytes();
 private static byte[] sTagXMLInstrEnd="?>".getBytes();
 private static byte[] sTagXMPEnd="<?xpacket end=".getBytes();
 private static byte[] sTagXMPId="W5M0MpCehiHzreSzNTczkc9d".getBytes();

 /** System-property "xmp.multi.sort": Optional: the xmp-keyname to sort on if multiple blocks found, default "xap:ModifyDate"*/
 private static String sMultiXMPSortKey=System.getProperty("xmp.multi.sort","xap:ModifyDate");
 /** System-property "xmp.multi.defval": Optional: the default sort-key value if multiple blocks found and no key found, default "1900"*/
 private static String sMXDefaultSortKeyValue=System.getProperty("xmp.multi.defval","1900");
 /** System-property "xmp.multi.desc": Optional: sort multiple XMPs descending*/
 private static boolean sMXSortDesc=Integer.getInteger("xmp.multi.desc",0).intValue()>0;

/**
 * Created lazily once and shared by all instances.
 */
private static DocumentBuilderFactory    sBuilderFactory;

 private File iFil;
 /**
  * Used only when iFil is null; neither extraction method closes this stream, so the caller keeps
  * ownership.
  */
 private InputStream iInp;

public XMPExtracter(File fil)
	{iFil=fil;
	}

    XMPExtracter(InputStream iInp)
        {this.iInp=iInp;
        }

/**
 * Drops both input references so the instance can no longer extract; a supplied stream is not
 * closed.
 */
public void Free()
	{iFil=null;
	 iInp=null;
	}

public Document[] ExtractDOM() throws Exception
	{return(DoExtractXMP(null));
	}

public void ExtractBytes(OutputStream oup) throws Exception
	{DoExtractXMP(oup);
	}

/**
 * With optOup set, every packet is copied there and null is returned. Otherwise the result is null
 * when no packet is found, a one-element array for a single packet, or the sorted array for
 * several.
 */
private Document[] DoExtractXMP(OutputStream optOup) throws Exception
	{ArrayList docs=null;
	 InputStream      inp=iInp;
	 FileInputStream  fin=null;
	 BufferedInputStream bin=null;
	 if(iFil!=null)
	   {if(!iFil.exists()) throw new FileNotFoundException(""+iFil);
		fin=new FileInputStream(iFil);
		bin=new BufferedInputStream(fin,16384);
	     inp=bin;
	    }
	 if(inp==null) throw new Exception("No input stream");
	 try
	 {BMByteSearch pat=new BMByteSearch(sTagXMPBegin1);
	  BMByteSearchStream sis=new BMByteSearchStream(inp,pat,8192);
	  int pos;
	  BGM_TByteArrayOutputStream bgo=null;
	  DocumentBuilder doc_bui=null;
	  // A negative result ends the scan; the position itself is not used.
	  while((pos=sis.skipTo())>=0)
	    {if(optOup!=null)
	       {PumpXMPInto(optOup,sis);
	       }
	     else
	       {
	        // One buffer is reused across packets; reset and the size() bound make each parse see
	        // only the current packet's bytes.
	        if(bgo==null) {bgo=new BGM_TByteArrayOutputStream(8192); }
	        else {bgo.reset(); }
	        PumpXMPInto(bgo,sis);
	        // The builder is created only once a packet is found, and then reused for the rest of
	        // the input.
	        if(doc_bui==null) doc_bui=GetXMLDocBuilder();
	        Document doc=doc_bui.parse(new ByteArrayInputStream(bgo.GetBuf(),0,bgo.size()));
	        if(docs==null) docs=new ArrayList(5);
	        docs.add(doc);
	       }
	     // Pumping leaves the "?>" pattern installed, so the begin pattern must be restored before
	     // the next skipTo.
	     sis.setPattern(pat);
	    }
	 }
	 catch(Exception e)
	 {throw e;
	 }
	 finally
	 {if(bin!=null) {try{bin.close(); }catch(Throwable t){} }
	  if(fin!=null) {try{fin.close(); }catch(Throwable t){} }
	 }
	 Document[] ret=null;
	 if(docs!=null&&docs.size()>0)
	   {if(docs.size()<=1)
	      {ret=new Document[docs.size()];
	       docs.toArray(ret);
	      }
	    else
	      {ret=SortXMPs(docs);
	      }
	   }
	 return(ret);
	}

/**
 * Pairs each document with its sort key so each key is looked up once, not on every comparison.
 * Keys compare as plain strings, so dates sort correctly only in one fixed format; for example,
 * 2019-05-01 sorts before 2021-01-10.
 */
private static Document[] SortXMPs(ArrayList docs)
	{TXD[] txds=new TXD[docs.size()];
	 int i=0;
	 for(Iterator iter=docs.iterator();iter.hasNext();) txds[i++]=new TXD((Document)iter.next());
	 // Ascending by default; a positive xmp.multi.desc reverses the order.
	 Arrays.sort(txds,new TXDComparator(sMXSortDesc));
	 Document[] ret=new Document[txds.length];
	 for(int j=0;j<txds.length;j++) ret[j]=txds[j].iDoc;
	 return(ret);
	}

private static class TXD
{/** the XMP as a DOM-doc*/
 private Document iDoc;
 private String iSortKey;

 TXD(Document doc)
	{iDoc=doc;
	 iSortKey=LookupKey(sMultiXMPSortKey);
	}

 private String LookupKey(String keynam)
 	{String ret=null;
 	 // Only the first match in document order is used. A missing element, or one with no direct
 	 // text child, falls back to the default value.
 	 NodeList nl=iDoc.getDocumentElement().getElementsByTagName(keynam);
 	 if(nl!=null&&nl.getLength()>0)
 	 	{Element el=(Element)nl.item(0);
 	 	 ret=GetElText(el);
 	 	}
 	 return(ret!=null?ret:sMXDefaultSortKeyValue);
 	}


}// end of class TXD

private static class TXDComparator implements Comparator<TXD>
{private boolean iDesc;

 TXDComparator(boolean desc)
 	{iDesc=desc;
 	}

 @Override
 public boolean equals(Object o)
	{if(o==null) return(false);
	 return(o instanceof TXDComparator);
	}

 @Override
 public int compare(TXD o1,TXD o2)
 	{int ret=o1.iSortKey.compareTo(o2.iSortKey);
 	 // Negating the result reverses the order without a second comparator.
 	 if(iDesc) ret=-1*ret;
 	 return(ret);
 	}
}// end of class TXDComparator

private static String GetElText(Element el)
	{String ret=null;
	 Text ti=GetElTextAsEl(el);
	 if(ti!=null) ret=ti.getNodeValue();
	 return(ret);
	}

private static Text GetElTextAsEl(Element el)
	{Text ret=null;
	 if(el!=null)
	   {Node nd=el.getFirstChild();
	    // Skips comments and child elements until the first direct text child. Text nested deeper,
	    // or in later sibling text nodes, is ignored.
	    while(ret==null&&nd!=null)
	      {if(nd.getNodeType()==Node.TEXT_NODE)
	         {ret=(Text)nd;// just take the first
	         }
	       else
	         {nd=nd.getNextSibling();
	         }
	      }
	   }
	 return(ret);
	}

/**
 * Copies from the stream's current position through the end tag and its closing "?>". If no end
 * tag is found, everything up to the end of the stream is copied and the "?>" search is skipped.
 */
private static void PumpXMPInto(OutputStream os,BMByteSearchStream sis) throws IOException
	{byte[] buf=new byte[4096];
	 boolean has_found=FillUntil(os,sis,sTagXMPEnd,buf);
	 if(has_found) {FillUntil(os,sis,sTagXMLInstrEnd,buf); }
	}

private static boolean FillUntil(OutputStream os,BMByteSearchStream sis,byte[] toFind,byte[] buf) throws IOException
	{sis.setPattern(new BMByteSearch(toFind));
	 boolean has_found=false;
	 boolean eof_got=false;
	 // readTo: >0 bytes read, -2 pattern found, -1 end of stream
	 while(!has_found&&!eof_got)
	   {int nr=sis.readTo(buf,0,buf.length);
	    if(nr>0) os.write(buf,0,nr);
	    else if(nr==-2) has_found=true;
	    else if(nr==-1) eof_got=true;
	   }
	 // The code writes the tag bytes from toFind itself, then skips the same count in the stream
	 // so input and output stay in step.
	 if(has_found) {os.write(toFind); sis.skip(toFind.length); }
	 return(has_found);
	}

    /**
     * Returns a one-element array so callers can treat a whole XML file like extracted packets,
     * for example in XMPXPathHandler.
     */
    public Document[] ParseAsXML() throws Exception
        {Document[] ret=new Document[1];
         DocumentBuilder doc_bui=GetXMLDocBuilder();
         InputStream      inp=iInp;
         FileInputStream  fin=null;
         BufferedInputStream bin=null;
         if(iFil!=null)
           {if(!iFil.exists()) throw new FileNotFoundException(""+iFil);
            fin=new FileInputStream(iFil);
            bin=new BufferedInputStream(fin,16384);
            inp=bin;
           }
         if(inp==null) throw new Exception("No input stream");
         try
         {ret[0]=doc_bui.parse(inp);
         }
         catch(Exception e)
         {throw e;
         }
         finally
         {if(bin!=null) {try{bin.close(); }catch(Throwable t){} }
          if(fin!=null) {try{fin.close(); }catch(Throwable t){} }
         }
         return(ret);
        }

    /**
     * Initialises the shared factory lazily under a class lock, but returns a new DocumentBuilder
     * on each call, since builders are not required to be thread-safe. Namespace awareness is what
     * allows the prefixed XPath lookups done in XMPXPathHandler.
     */
    private static DocumentBuilder GetXMLDocBuilder() throws Exception
        {if(sBuilderFactory==null)
           {synchronized(XMPExtracter.class)
              {if(sBuilderFactory==null)
                 {DocumentBuilderFactory fac=DocumentBuilderFactory.newInstance();
                  fac.setValidating(false);
                  fac.setNamespaceAware(true);
                  // never resolve external entities or DTDs from parsed input
                  fac.setFeature("http://xml.org/sax/features/external-general-entities",false);
                  fac.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                  fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
                  sBuilderFactory=fac;
                 }
              }
           }
         return(sBuilderFactory.newDocumentBuilder());
        }

private static void StreamNode(Node nd,OutputStream oup) throws Exception
	{Transformer ti=TransformerFactory.newInstance().newTransformer();
	 // Indentation only reformats the output; the node itself is not changed.
	 ti.setOutputProperty(OutputKeys.INDENT,"yes");
	 ti.transform(new DOMSource(nd),new StreamResult(oup));
	}

  public static void main(String[] args)
	{String fnam_iuf=null;
	 String fnam_ouf=null;
	 String xpath_iuf=null;
	 boolean opt_raw=false;// to extract the raw XMP chunks
	 boolean opt_px=false;// to only parse the file as XML and (optional) XPath-it
	 // Any argument that is not an option becomes the input file, so the last such argument wins.
	 // -outf and -xpath consume the next argument, printing usage and exiting if it is missing.
	 for(int argn=0;argn<args.length;)
	    {String s_arg=args[argn++];
	     if(s_arg.equals("-help"))
	       {PrintUsage(true);
	       }
	     else if(s_arg.equals("-raw"))
	       {opt_raw=true;
	       }
	     else if(s_arg.equals("-outf"))
	       {if(argn>=args.length) PrintUsage(false);
	        fnam_ouf=args[argn++];
	       }
	     else if(s_arg.equals("-xpath"))
	       {if(argn>=args.length) PrintUsage(false);
	        xpath_iuf=args[argn++];
	       }
	     else if(s_arg.equals("-parsexml"))
	       {opt_px=true;
	       }
	     else
	       {fnam_iuf=s_arg;
	       }
	    }
	 if(fnam_iuf==null) PrintUsage(false);
	 // Raw mode produces bytes rather than documents, so any XPath expression is dropped.
	 if(opt_raw) xpath_iuf=null;
	 OutputStream outs=System.out;
	 boolean close_outs=false;
	 try
	 {System.out.println("");
	  if(fnam_ouf!=null)
	    {outs=new FileOutputStream(fnam_ouf);
	     close_outs=true;
	    }
	  if(opt_px)
	    {System.out.println("Parsing as xml:<"+fnam_iuf+">");
	     System.out.println("");
	     XMPExtracter xer=new XMPExtracter(new File(fnam_iuf));
	     Document[] docs=xer.ParseAsXML();
	     xer.Free();
	     if(xpath_iuf==null)
	       {StreamNode(docs[0],outs);
	       }
	     else
	       {XMPXPathHandler xph=new XMPXPathHandler(5);
	        String ret=xph.ResolveAsString(docs,xpath_iuf);
	        System.out.println("XPath <"+xpath_iuf+"> evaluated to <"+ret+">");
	       }
	    }
	  else
	    {XMPExtracter xer=new XMPExtracter(new File(fnam_iuf));
	     if(opt_raw)
	       {System.out.println("Scanning for XMP data(raw) in:<"+fnam_iuf+">");
	        System.out.println("");
	        xer.ExtractBytes(outs);
	       }
	     else
	       {System.out.println("Scanning for XMP data(as XML) in:<"+fnam_iuf+">");
	        System.out.println("");
	        Document[] docs=xer.ExtractDOM();
	        if(docs==null)
	          {System.out.println("No XMP data found in "+fnam_iuf);
	          }
	        else if(xpath_iuf==null)
	          {for(int nxml=0;nxml<docs.length;nxml++)
	            {if(nxml>0)
	               {System.out.println("");
	               }
	             StreamNode(docs[nxml],outs);
	            }
	           }
	        else
	          {XMPXPathHandler xph=new XMPXPathHandler(5);
	           String ret=xph.ResolveAsString(docs,xpath_iuf);
	           System.out.println("XPath <"+xpath_iuf+"> evaluated to <"+ret+">");
	          }
	       }
	    }
	  outs.flush();
	  // System.out is flushed but never closed; only a file opened for -outf is closed.
	  if(close_outs) outs.close();
	 }
	 catch(Throwable t)
	 {t.printStackTrace();
	 }
	}

  /**
   * Always ends the JVM with status 0, including after an argument error. full_info adds the
   * optional modes and an example.
   */
  private static void PrintUsage(boolean full_info)
	{System.out.println("Find and extract XMP section(s) from the given file");
	 System.out.println("Usage:< file> options");
	 System.out.println("options:             ");
	 if(full_info) System.out.println("  -raw               : find XMP but do not parse as XML");
	 System.out.println("  -outf <outputfile> : stream XMP into given file");
	 if(full_info) System.out.println("  -parsexml          : just parse inputfile as XML");
	 if(full_info) System.out.println("  -xpath <expr>      : evaluate the xpath expr");
	 System.out.println("  -help");
	 int q2='"';
	 if(full_info) System.out.println("Example: d:\\data\\JobContainer\\TestJob\\LenFiles\\box_c.len  -xpath "+(char)q2+"//*[local-name()="+(char)q2+"vsize"+(char)q2+"]"+(char)q2);
	 System.exit(0);
	}


}// end of class XMPExtracter
