/*
 * Pairs a content id with a file and an optional original name. Static helpers resolve a "cid:"
 * reference to an index in an array of these pairs, and build parallel arrays of cid references
 * and file URIs.
 */
package com.dorviza.jdf.core;

import java.io.File;

public final class JDF_TRFil implements Cloneable{

	private String iCID;
	private File iFil;
	private String iOrigNam;
	
	public JDF_TRFil(String aCID, File aFil){
		iCID = aCID;
		iFil = aFil;
	}
	
	/**
	 * Makes a shallow copy, so the clone shares the same File and strings.
	 */
	public Object clone(){
		Object res = null;
		try {
			res = super.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Puts the file in slot 0 and the content id in slot 1.
	 */
	public Object [] toArray(){
		Object [] tOut = new Object[2];
		
		tOut[0] = iFil;
		tOut[1] = iCID;
		
		return tOut;
	}

	public String getCID() {
		return iCID;
	}

	public File getFile() {
		return iFil;
	}

	public String getOrigNam() {
		return iOrigNam;
	}

	public void setOrigNam(String aOrigNam) {
		iOrigNam = aOrigNam;
	}
	
	/**
	 * Always stores aFil, and returns false only when the file does not change. For example, the
	 * same File gives false, null replacing null gives false, and any other case gives true.
	 */
	boolean FileRelocated(File aFil){
		boolean res = true;
		
		if (aFil != null){
			if (aFil.equals(iFil))res = false;
		}
		else if (iFil == null)res = false;
			
		iFil = aFil;
		
		return res;
	}
	
	/**
	 * Returns the file only when aCID equals this content id exactly, and null otherwise.
	 */
	public File getFile(String aCID){
		File res = null;
		
		if (aCID != null && aCID.equals(iCID)){
			res = iFil;
		}
		return res;
	}
	
	/**
	 * Strips "cid:" and looks for a matching content id first, then falls back to matching file
	 * names; for example, "cid:a.pdf" finds an entry whose file is named a.pdf. Returns -1 when
	 * there is no prefix, no match, or any exception.
	 */
	static int FindByCid(String aFRef, JDF_TRFil [] aFRefs){

		int res = -1;

		if (aFRef != null && aFRef.startsWith("cid:")){

			try{

				String tRef = aFRef.substring("cid:".length());

				for (int ii = 0; res < 0 && ii < aFRefs.length; ii++){

					if (aFRefs[ii] != null){

						if (aFRefs[ii].getFile(tRef) != null)res = ii;
					}
				}

				if (res < 0){

					// no matching cid, fall back to matching the file name

					for (int ii = 0; res < 0 && ii < aFRefs.length; ii++){

						if (aFRefs[ii] != null){
							if (tRef.equals(aFRefs[ii].getFile().getName()))res = ii;
						}
					}
				}

			}
			catch (Throwable tt){
				tt.printStackTrace();
			}
		}

		return res;
	}
	
	/**
	 * An out-of-range aSkipIx skips nothing. For example, with three entries and aSkipIx 1, both
	 * arrays have length 2 and hold entries 0 and 2.
	 */
	static Object [] Cid2FileReferences(JDF_TRFil [] aFRefs, int aSkipIx){
		
		boolean tSkipRefCld = aSkipIx >= 0 && aSkipIx < aFRefs.length;
		
		String [] tAllCidsRefs = new String[aFRefs.length - (tSkipRefCld ? 1 : 0)];
		String [] tAllFilsRefs = new String[aFRefs.length - (tSkipRefCld ? 1 : 0)];
	
		int fieldWalker = 0;
		for (int ii = 0; ii < aFRefs.length; ii++){
			
			if (ii != aSkipIx){
				tAllCidsRefs[fieldWalker] = "cid:" + aFRefs[ii].iCID;
				// toASCIIString percent-encodes any characters outside ASCII in the file URI.
				tAllFilsRefs[fieldWalker] = aFRefs[ii].iFil.toURI().toASCIIString();
				fieldWalker++;
			}
		}

		Object [] res = new Object[2];
		res[0] = tAllCidsRefs;
		res[1] = tAllFilsRefs;
		
		return res;
	}
}
