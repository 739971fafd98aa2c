/*
 * Keeps a prefix-to-URI table that answers JAXP NamespaceContext lookups. The table is filled by
 * setNamespace or by scanning DOM elements for xmlns:prefix attributes. ExtractNamespaceInfo can
 * first store an element's default namespace under a prefix the caller chooses. It then reads
 * declarations from the element alone or, when deep is set, from its whole subtree, summing counts
 * into a shared counter. Only newly added prefixes are counted, and lookups fall back to the fixed
 * xml and xmlns bindings.
 */
package com.dorviza.utl.xml;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// *
// * some simple no-frills NamespaceContext class
// *
public class NamespaceContextSimpleProvider implements NamespaceContext
{private Hashtable iMap;// prfx->uri

public NamespaceContextSimpleProvider()
	{iMap=new Hashtable(4);
	}

/**
 * Returns 1 for a new prefix and 0 when an existing URI is replaced, so callers can sum the
 * results. A null prefix or URI makes the Hashtable throw NullPointerException.
 */
public int setNamespace(String prfx,String uri)
	{return(iMap.put(prfx,uri)==null?1:0);
	}

/**
 * An unmapped prefix other than xml or xmlns yields the empty string rather than null.
 */
public String getNamespaceURI(String prefix)
	{String uri=(String)iMap.get(prefix);
	 // special handling of common prefixes
	 if(uri==null)
	   {if(prefix.equals("xml"))   {uri="http://www.w3.org/XML/1998/namespace"; }
	    else if(prefix.equals("xmlns")) {uri="http://www.w3.org/2000/xmlns/"; }
	    else {uri="";}
	   }
	 return(uri);
	}

public String getPrefix(String nsURI)
	{String prfx=null;
	 // The loop stops at the first match, and Hashtable key order is unspecified, so if several
	 // prefixes map to one URI any one of them may be returned.
	 for(Iterator iter=iMap.keySet().iterator();prfx==null&&iter.hasNext();)
	   {String key=(String)iter.next();
	    if(((String)iMap.get(key)).equals(nsURI)) {prfx=key; }
	   }
	 // also support common namespaces
	 if(prfx==null)
	    {if(nsURI.equals("http://www.w3.org/XML/1998/namespace")) return("xml");
	     else if(nsURI.equals("http://www.w3.org/2000/xmlns/")) return("xmlns");
	    }
	 return(prfx);
	}

/**
 * Builds a fresh list, so the returned iterator is unaffected by later setNamespace calls.
 */
public Iterator getPrefixes(String nsURI)
	{List lst=new ArrayList();
	 for(Iterator iter=iMap.keySet().iterator();iter.hasNext();)
	   {String key=(String)iter.next();
	    if(((String)iMap.get(key)).equals(nsURI)) lst.add(key);
	   }
	 return(lst.iterator());
	}

public int ExtractNamespaceInfo(Element elm,String deflt_prfx)
	{return(ExtractNamespaceInfo(elm,deflt_prfx,false));
	}

public int ExtractNamespaceInfo(Element elm,String deflt_prfx,boolean deep)
	{int ret=0;
	 // first extract the default element-namespace
	 if(deflt_prfx!=null)
	   {String uri=elm.lookupNamespaceURI(null);
	    if(uri!=null) {ret+=setNamespace(deflt_prfx,uri); }
	   }
	 //then extract all xmlns:prfx=uri instances: will not work in general cases because it is only valid for the root element itself - ergo the deep parameter
	 if(!deep)
	   {ret+=DoExtractNamespaceInfo(elm);
	   }
	 else
	   {BG_TUInt16 cnt=new BG_TUInt16(0);
	    // The counter object is passed through every recursion level, so nested calls add to one
	    // total.
	    TraverseNamespaceInfo(elm,cnt);
	    ret+=cnt.intValue();
	   }
	 // and return the nr of found values
	 return(ret);
	}

private void TraverseNamespaceInfo(Element elm,BG_TUInt16 cnt)
	{int nr=DoExtractNamespaceInfo(elm);
	 if(nr>0) cnt.setValue(cnt.intValue()+nr);
	 try
	 {NodeList lst=elm.getChildNodes();
	  for(int i=0;i<lst.getLength();i++)
	    {Node nod=lst.item(i);
	     if(nod instanceof Element) TraverseNamespaceInfo((Element)nod,cnt);
	    }
	 }
	 catch(Throwable t)
	 {}
	}

private int DoExtractNamespaceInfo(Element elm)
	{int ret=0;
	 try
	 {NamedNodeMap nnm=elm.getAttributes();
	  for(int i=0;i<nnm.getLength();i++)
	    {Node nod=nnm.item(i);
	     if(nod instanceof Attr)
	       {Attr attr=(Attr)nod;
	        // A plain xmlns default declaration does not start with "xmlns:" and is skipped, which
	        // is why the default namespace is read separately above. For example, xmlns:dc gives
	        // the prefix dc.
	        if(attr.getName().startsWith("xmlns:")) ret+=setNamespace(attr.getName().substring(6),attr.getValue());
	       }
	    }
	 }
	 catch(Throwable t)
	 {}
	 return(ret);
	}

}// end of class NamespaceContextSimpleProvider
