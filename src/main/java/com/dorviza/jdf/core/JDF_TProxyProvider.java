/*
 * Hands out pooled TResource objects, each holding client proxies and helpers for one server host
 * that are created when first asked for. BorrowResource creates the pool on first use. Callers
 * then either hand a resource back with ReturnResource or discard it with GiveUpResource, which
 * expires it and frees everything it holds. CheckLicense follows that pattern: borrow, ask the
 * logon proxy, then return or discard. Each TResource getter builds its object on the first call,
 * reuses it afterwards, and throws if no host was given.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;

import fastif.JobFolderAdmin;
import fastif.TaskReporter;
import fastif.TicketLauncher;

import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class JDF_TProxyProvider{
	
	/**
	 * The pool is created by the first BorrowResource, so ReturnResource and GiveUpResource expect
	 * a resource that was borrowed earlier.
	 */
	private TResourcePool iResourcePool;
	
	/**
	 * This host goes to every TResource, and when it is null every proxy getter throws.
	 */
	private String iBSServer;
	
	public JDF_TProxyProvider(String aBSServer){
		iBSServer = aBSServer;
	}

	public String GetBSServer() {
		return iBSServer;
	}
	
	public boolean CheckLicense(String aFeature){
		return CheckLicense(aFeature, false);
	}
	
	/**
	 * Returns false when the check fails or throws; on a throw the resource is given up. When
	 * aClaim is true, a resource that completed the check is also given up and its proxies freed,
	 * rather than returned to the pool.
	 */
	boolean CheckLicense(String aFeature, boolean aClaim){
		
		boolean res = false;
		TResource tRes = null;
	
		try{

			tRes = BorrowResource();
			
			res = tRes.GetLogonProxy().FlexInfo(aFeature);
			
		}
	    catch (Throwable tt){

	    	if (tRes != null)GiveUpResource(tRes);
	    	// Nulling the reference stops the finally block from returning or giving up the same
	    	// resource a second time.
	    	tRes = null;
	    }
	    finally{
		    if (tRes != null){
		    	if (aClaim)GiveUpResource(tRes);
		    	else ReturnResource(tRes);
		    }
		    
		    tRes = null;
	    }
	    
	    return res;
	}

	public TResource BorrowResource(){

		if (iResourcePool == null){
			// The value 4 is passed to TResourcePool as aMaxRes, which fills both size arguments
			// of the superclass.
			iResourcePool = new TResourcePool(iBSServer, 4);
		}	

		return (TResource)iResourcePool.CheckOut();
	}

	public void ReturnResource(TResource aRes){

		if (aRes != null){
			iResourcePool.CheckIn(aRes);
		}
	}

	/**
	 * Throws the resource out of the pool, then calls ExpireResource, which frees its proxies;
	 * ExpireResource handles a null argument itself.
	 */
	public void GiveUpResource(TResource aRes){

		if (aRes != null){
			iResourcePool.ThrowOut(aRes);
		}
		iResourcePool.ExpireResource(aRes);
	}
	
	/**
	 * Supplies the pool hooks: CreateResource builds a TResource for the host, ValidateResource
	 * accepts everything, and ExpireResource frees a resource.
	 */
	private static class TResourcePool extends DB_TResourcePool{

		private String iHost;
		
		/**
		 * The same aMaxRes value is passed for both size arguments of the superclass, alongside
		 * the timeout.
		 */
		TResourcePool(String aHost, int aMaxRes){
			// some timeout after which resource is no longer valid
			super(3600000L, aMaxRes, aMaxRes);

			iHost = aHost;
		}
		public Object CreateResource(){

			TResource tRes = new TResource(iHost);
			
			return tRes;
		}

		/**
		 * Every resource counts as valid, and no call to the host is made to check it.
		 */
		public boolean ValidateResource(Object aRes) {

			boolean res = true;

			return res;
		}

		/**
		 * Any exception from Free is swallowed, so expiring a resource never fails the caller.
		 */
		public void ExpireResource(Object aRes) {

			try {
				if (aRes != null){
					TResource tRes = (TResource)aRes;
					tRes.Free();
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * The constructor is private, so instances come only from the pool's CreateResource.
	 */
	public static final class TResource{
		
		private String iHost;
		private TicketLauncher iTL;
		private TaskReporter iTR;
		private JobFolderAdmin iJA;
		private com.ralletor.bg.core.server.elm.job.J_TProxy iJProxy;
		private com.ralletor.bg.core.server.ticket.AT_TProxy iATProxy;
		private com.ralletor.bg.core.server.elm.ms.MS_TProxy iMSProxy;
		private com.ralletor.bg.core.server.notify.server.NTF_TProxy iNTFProxy;
		private com.ralletor.bg.core.server.logonsrv.Logon_TProxy iLogonProxy;
		private com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy iTMProxy;
		private com.ralletor.bg.core.server.todo.todoserver.TD_TProxy iTDProxy;
		private com.ralletor.bg.core.server.configserver.CFS_TProxy iCFSProxy;
		private com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy iCMSProxy;
		private CW_TProxy iCWProxy;
		private P_TProxy iPProxy;
		private FS_TProxy iFSProxy;
		
		private DocumentBuilder iXMLParser;
		
		private TResource(String aHost){
			iHost = aHost;
		}
		
		/**
		 * Frees the three helpers and cancels the connection of each proxy, setting every field to
		 * null so that a later getter would build a fresh one. The CMS proxy is only dropped,
		 * without a cancel call, and the XML parser is kept.
		 */
		private void Free(){
			
			if (iTL != null){
				iTL.Free();
				iTL = null;
			}
			if (iTR != null){
				iTR.Free();
				iTR = null;
			}
			if (iJA != null){
				iJA.Free();
				iJA = null;
			}
			if (iJProxy != null){
				iJProxy.CancelConnection();
				iJProxy = null;
			}
			if (iATProxy != null){
				iATProxy.CancelConnection();
				iATProxy = null;
			}
			if (iMSProxy != null){
				iMSProxy.CancelConnection();
				iMSProxy = null;
			}
			if (iNTFProxy != null){
				iNTFProxy.CancelConnection();
				iNTFProxy = null;
			}
			if (iLogonProxy != null){
				iLogonProxy.CancelConnection();
				iLogonProxy = null;
			}
			if (iTMProxy != null){
				iTMProxy.CancelConnection();
				iTMProxy = null;
			}
			if (iTDProxy != null){
				iTDProxy.CancelConnection();
				iTDProxy = null;
			}
			if (iCMSProxy != null){
				iCMSProxy = null;
			}
			if (iCWProxy != null){
				iCWProxy.CancelConnection();
				iCWProxy = null;
			}
			if (iCFSProxy != null){
				iCFSProxy.CancelConnection();
				iCFSProxy = null;
			}
			if (iFSProxy != null){
				iFSProxy.CancelConnection();
				iFSProxy = null;
			}
			if (iPProxy != null){
				iPProxy.CancelConnection();
				iPProxy = null;
			}
		}

		public String GetHost() {
			return iHost;
		}

		/**
		 * A new TicketLauncher gets SetTryConvert(true) once, when it is created.
		 */
		public TicketLauncher GetTicketLauncher() throws Exception{
			
			if (iTL == null){
				if (iHost != null){
					iTL = new TicketLauncher(iHost);
					iTL.SetTryConvert(true);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iTL;
		}
		
		public JobFolderAdmin GetJobFolderAdmin() throws Exception{
			
			if (iJA == null){
				if (iHost != null){
					iJA = new JobFolderAdmin(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iJA;
		}
		
		public com.ralletor.bg.core.server.elm.job.J_TProxy GetJobProxy() throws Exception{
			
			if (iJProxy == null){
				if (iHost != null){
					iJProxy = new com.ralletor.bg.core.server.elm.job.J_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iJProxy;
		}
		
		public com.ralletor.bg.core.server.ticket.AT_TProxy GetTicketProxy() throws Exception{
			
			if (iATProxy == null){
				if (iHost != null){
					iATProxy = new com.ralletor.bg.core.server.ticket.AT_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iATProxy;
		}
		
		public com.ralletor.bg.core.server.elm.ms.MS_TProxy GetMSProxy() throws Exception{
			
			if (iMSProxy == null){
				if (iHost != null){
					iMSProxy = new com.ralletor.bg.core.server.elm.ms.MS_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iMSProxy;
		}

		public com.ralletor.bg.core.server.todo.todoserver.TD_TProxy GetTDProxy() throws Exception{
			
			if (iTDProxy == null){
				if (iHost != null){
					iTDProxy = new com.ralletor.bg.core.server.todo.todoserver.TD_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iTDProxy;
		}
		
		public TaskReporter GetTaskReporter() throws Exception{
			
			if (iTR == null){
				if (iHost != null){
					iTR = new TaskReporter(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iTR;
		}
		
		/**
		 * Only the notification proxy is cached here; an upload link is requested from it on every
		 * call.
		 */
		public NTF_IUploadLink GetUploadLink(Observer aObs) throws Exception{
			
			if (iNTFProxy == null){
				if (iHost != null){
					iNTFProxy = new NTF_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iNTFProxy.GetUploadLink(aObs);
		}		
		/**
		 * CheckLicense uses this proxy for its FlexInfo check.
		 */
		public com.ralletor.bg.core.server.logonsrv.Logon_TProxy GetLogonProxy() throws Exception{
			
			if (iLogonProxy == null){
				if (iHost != null){
					iLogonProxy = new com.ralletor.bg.core.server.logonsrv.Logon_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iLogonProxy;
		}
		
		public com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy GetTMProxy() throws Exception{
			
			if (iTMProxy == null){
				if (iHost != null){
					iTMProxy = new com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iTMProxy;
		}
		
		public FS_TProxy GetFSProxy() throws Exception{
			
			if (iFSProxy == null){
				if (iHost != null){
					iFSProxy = new FS_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iFSProxy;
		}
		
		public com.ralletor.bg.core.server.configserver.CFS_TProxy GetCFSProxy() throws Exception{
			
			if (iCFSProxy == null){
				if (iHost != null){
					iCFSProxy = new com.ralletor.bg.core.server.configserver.CFS_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iCFSProxy;
		}
		
		public com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy GetCMSProxy() throws Exception{
			
			if (iCMSProxy == null){
				if (iHost != null){
					iCMSProxy = new com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iCMSProxy;
		}
		
		public CW_TProxy GetCWProxy() throws Exception{
			
			if (iCWProxy  == null){
				if (iHost != null){
					iCWProxy =  new CW_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iCWProxy;
		}
		
		public P_TProxy GetPProxy() throws Exception{
			
			if (iPProxy  == null){
				if (iHost != null){
					iPProxy =  new P_TProxy(iHost);
				}
				else throw new Exception("BS Server undefined.");
			}
			
			return iPProxy;
		}
		
		
		/**
		 * Builds a non-validating, namespace-aware parser with external general and parameter
		 * entities turned off and entity references left unexpanded.
		 */
		public DocumentBuilder GetXMLParser(){
			
			if (iXMLParser == null){
				try{
					
					DocumentBuilderFactory tDocBF = DocumentBuilderFactory.newInstance();
					tDocBF.setValidating(false);
					tDocBF.setNamespaceAware(true);
					// do not resolve external entities
					tDocBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
					tDocBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					tDocBF.setExpandEntityReferences(false);
					
					iXMLParser = tDocBF.newDocumentBuilder();
				}
				catch (Throwable tt){
					// On failure the trace is only printed and the field stays null, so this call
					// returns null and the next call tries again.
					tt.printStackTrace();
				}
			}
			
			return iXMLParser;
		}
	}
}
