/*
 * Stores and loads FTP site records as miscellaneous settings under one fixed prefix through an
 * ELM_TProxy. List fetches the setting names under that prefix, wraps each name in an F_TSrvInfo
 * bound to this handler, and sorts the results with F_TSrvInfo.TComp. RetrieveSite reads one
 * record's bytes, turns them back into a Hashtable and builds an F_TSrvInfo from it. Upd
 * serializes a record's data under its computed ID and returns a fresh copy. Failures are printed
 * and give null rather than an exception.
 */
package com.dorviza.utl.ftp;

import com.ralletor.bg.core.server.elm.ELM_TProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class F_TSrvInfoHandler {

	/**
	 * Setting-group key shared by List, RetrieveSite and Upd, so every record is written and read
	 * under the same prefix.
	 */
	private final static String			sMiscPrefix				= "FTPSITE";

	private ELM_TProxy			iELMProxy				= null;
	
	
	public F_TSrvInfoHandler(ELM_TProxy pELMTProxy) {
		super();
		this.iELMProxy = pELMTProxy;
	}

	public F_TSrvInfo[] List() {
		F_TSrvInfo[] lrets = null;
		
		boolean sorted = true;
		
		try {
			String[] larr_dsptchnames = iELMProxy.ListMiscSetting(sMiscPrefix);

			if( sorted )
			{
				lrets = new F_TSrvInfo[larr_dsptchnames.length];
				for(int i=0; i<larr_dsptchnames.length; i++)
					lrets[i] = new F_TSrvInfo(this, larr_dsptchnames[i]);

				Arrays.sort(lrets, 0, lrets.length, new F_TSrvInfo.TComp());
			}
			else
			{
				ArrayList larr = new ArrayList(larr_dsptchnames.length + 1);
				for(int i=0; i < larr_dsptchnames.length; i++)
					try {
						larr.add( RetrieveSite( larr_dsptchnames[i] ) );
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
						
				if( larr != null ) {
					lrets = new F_TSrvInfo[larr.size()];
					larr.toArray(lrets);
				}
				else lrets = new F_TSrvInfo[0];
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	
		// Stays null when listing the names or building the array throws.
		return lrets;
	}

	/**
	 * Returns null on any failure, for example when no bytes come back or the stored object is not
	 * a Hashtable, because the cast error is caught as a Throwable.
	 */
	F_TSrvInfo RetrieveSite(String pintID) {
		F_TSrvInfo lFTPSite = null;
		try {
			byte[] lbytes = iELMProxy.RetrieveMiscSetting(sMiscPrefix, pintID);

			Hashtable data = (Hashtable) iELMProxy.Bytes2Object(lbytes);
			lFTPSite = new F_TSrvInfo(data);		
			lFTPSite.InsIntID( pintID );
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return lFTPSite;
	}


	public F_TSrvInfo Upd(F_TSrvInfo ppuppy) {
		F_TSrvInfo lret = null;
		
		try {
			
			String lintID = ppuppy.CalcIntID();
			// Without an ID nothing is stored and null is returned.
			if( lintID == null ) return lret;
			
			ppuppy.getIntID();
			Hashtable data = ppuppy.getAllData();
			byte[] infobytes = iELMProxy.Object2Bytes(data);
			iELMProxy.StoreMiscSetting(sMiscPrefix, lintID, infobytes);
			// The returned copy is built from the same Hashtable that was just stored, with the
			// computed ID set on it.
			lret = new F_TSrvInfo(data);		
			lret.InsIntID( lintID );
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		return lret;
	}	
	
}
