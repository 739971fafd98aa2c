/*
 * Holds a list of file URLs, each with an optional partition map and product ID, and moves them
 * between a JDF RunList resource and plain Java collections. The RunList constructor reads the
 * list from the resource's leaves, and PutInResource writes each entry into a partition of an
 * output RunList.
 */
package com.dorviza.jdf.core;

import java.util.Vector;

import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFLayoutElement;
import org.cip4.jdflib.resource.process.JDFRunList;

public class JDFPRunList {	
	public JDFPRunList(Vector pRunStrs){
		iURLVector=pRunStrs;
		iPartMap=null;  // set to null to force invalidity
	}	
	public JDFPRunList(Vector pRunStrs,String product){
		iURLVector=pRunStrs;
		iPartMap=null;  // set to null to force invalidity
		iProducts=new String[pRunStrs.size()];
		// pRunStrs must hold at least one entry; only the first product is set, so later entries
		// get no ProductID when written.
		iProducts[0]=product;
	}	
	public JDFPRunList(Vector pRunStrs,String[] pProducts){
		iURLVector=pRunStrs;
		iPartMap=null;  // set to null to force invalidity
		iProducts=pProducts;
	}	

	public JDFPRunList(Vector pRunStrs,Vector pMaps){
		iURLVector=pRunStrs;
		iPartMap=pMaps;
	}	
	
	public JDFPRunList(JDFRunList runList)
	{
		VElement leaves = runList.getLeaves(false);
		// With no leaves every field stays null, so PutInResource writes nothing and getProducts
		// returns null.
		if(leaves == null || leaves.size() <= 0)
			return;
		iURLVector = new Vector();
		iPartMap = new Vector();
		iProducts= new String[leaves.size()];
		for(int i = 0; i < leaves.size(); i++)
		{
			JDFRunList r = (JDFRunList)leaves.elementAt(i);
			JDFLayoutElement layoutElement = r.getLayoutElement();
			if(layoutElement == null)
				continue;
			JDFFileSpec fileSpec = layoutElement.getFileSpec();
			if(fileSpec == null)
				continue;
			String url = fileSpec.getURL();
			if(url == null)
				continue;
			JDFAttributeMap partMap = r.getPartMap();
			if(partMap == null)
				continue;
			iURLVector.addElement(url);
			iPartMap.addElement(partMap);
			// Products are indexed by the count of kept leaves, so skipped leaves leave nulls at
			// the end: three leaves with the middle one lacking a FileSpec give [p0, p2, null].
			iProducts[iURLVector.size()-1]=r.getAttribute("ProductID");
		}
	}
	
	public String[] getProducts(){return iProducts;}
	
	public void PutInResource(JDFRunList out)
	{
		if(iURLVector==null)
			return;
		JDFAttributeMap partMap = null;
		for(int i = 0; i < iURLVector.size(); i++)
		{
			partMap = null;
			// When iPartMap is set, it must have at least as many entries as iURLVector.
			if(iPartMap != null)
				partMap = (JDFAttributeMap)iPartMap.elementAt(i);
			if(partMap == null)
			{
				// A missing map keys the partition by position, so the second URL goes to
				// Run="Run1".
				partMap = new JDFAttributeMap();
				partMap.put(JDFResource.EnumPartIDKey.Run.getName(), "Run" + i);
			}
			// The partition is created if it does not exist yet, and each call appends a new
			// LayoutElement to it.
			JDFRunList outLeaf = (JDFRunList)out.getCreatePartition(partMap,new VString());
			if(iProducts!=null && iProducts[i]!=null) outLeaf.setAttribute("ProductID", iProducts[i]);
			outLeaf.appendLayoutElement().appendFileSpec().setURL((String)iURLVector.elementAt(i));
			}
	}

	public Vector iURLVector = null; // iURLVector of the LayoutElement.FileSpec.@URL
	public Vector iPartMap = null; // iPartMap of the iURLVector of the runList leaf elements
	public String iProducts[] = null;
}
