package com.dorviza.jdf.core;

import java.io.File;

/** interface to the processing of a queued JMF message/response
 * 
 */
public interface JMF_IQueueBackEnd
{
	/**
	 * Status codes for a queue entry: executed, or out of sync.
	 */
	public static final int sExecuted = 0;
	public static final int sOutOfSync = 1;
	
	/**
	 * aIfAllEntries tells whether the request applies to all queue entries.
	 */
	public File PreProcess(JMF_TQReq aReq, boolean aIfAllEntries) throws Exception;
	
	public File Process(JMF_TQReq aReq) throws Exception;
	
	public boolean Cancel(String aQueryID);
	
	public void WhenFinished(String aQueueEntryId, String aQueueEntryStatus);
	
	/** return information on this backend as a human-readable string 
	 * @return multiline string
	 */
	public String GetInfo(); 
}
