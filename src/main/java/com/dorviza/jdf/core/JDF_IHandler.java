package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoNotification;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.VJDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.resource.JDFNotification;
import org.cip4.jdflib.resource.JDFResource;
import org.w3c.dom.Element;

/**
 * JDF_IHandler is the base class for JDF handlers.
 */
public abstract class JDF_IHandler
{		
	protected static Logger 	  sLogger  = Logger.getLogger(JDF_IHandler.class);

	private static final String   sEG_NameSpace		= "xmlns:EG";
	private static final String   sEG_URI			= "http://www.vendor-schema.example/JDFSchema_2_0";
	private static final String   sCanceledByUser	= "JobCanceledByUser";
	/**
	 * Prefixes and offsets of the keys to wait for.
	 */
	public static final String   sBSTask				= "BST:"; 
	protected static final String   sBSJobAction			= "BSJobAction";
	/**
	 * Large enough that action keys, in the hundred-thousands, stay apart from the count of
	 * ordinary task keys in a sum.
	 */
	protected static final int   sBSJobAcOffs			= 100000;   
	protected static final String   sPoll				= "POL:"; 
	protected static final String   sBSJob				= "BSJ:"; //value of JobSpawnID
	protected static final String   sBSJobCommentName	= "JDF_ID"; //name of Comment element
	protected static final String   sBSFJob			= "FBSJ:"; //value of JobSpawnID
	/**
	 * Node status values as ints, for use with getStatus and setStatus.
	 */
	public static final    int   sWaiting  = JDFNode.EnumNodeStatus.Waiting.getValue();
	public static final    int   sReady    = JDFNode.EnumNodeStatus.Ready.getValue();
	public static final    int   sInProgress   = JDFNode.EnumNodeStatus.InProgress.getValue();
	public static final    int    sStopped   = JDFNode.EnumNodeStatus.Stopped.getValue();
	public static final    int    sCompleted = JDFNode.EnumNodeStatus.Completed.getValue();
	public static final    int    sAborted   = JDFNode.EnumNodeStatus.Aborted.getValue();
	protected JDFNode iNod						= null;
	protected JDF_TFileContext iJDFFileContext	= null;
	protected JDF_TMiscFactory iFac				= null;
	protected JDF_IMiscInfoProvider iMiscInfoProvider = null;
	private JMF_TOutgoingSignalHandler iOutgoingSignalHandler = null;
	protected JDF_TProxyProvider iProxyProvider  = null;
	private JDF_IMessageListener[] iMessageListeners = new JDF_IMessageListener[0];
	private static int sExcDetailLvl			= 9;

	static
	{
		// The system property jdf.exc.detaillvl sets the level, 9 when absent; values below 1 keep
		// throwable details out of notifications.
		sExcDetailLvl	  = Integer.getInteger("jdf.exc.detaillvl", 9).intValue();
	}
	
	/**
	 * Copies the shared collaborators from src; message listeners are not copied.
	 */
	protected void IniFr(JDF_IHandler src)
	{
		iNod = src.iNod;
		iJDFFileContext = src.iJDFFileContext;
		iFac = src.iFac;
		iMiscInfoProvider = src.iMiscInfoProvider;
		iOutgoingSignalHandler = src.iOutgoingSignalHandler;
		iProxyProvider = src.iProxyProvider;
		
	}

	protected JDF_IHandler()
	{
		super();
	}
	
	/**
	 * SetMiscInfoProvider sets the provider for the MiscInfo element.
	 *  
	 * @param value the MiscInfo provider.
	 */
	public void SetMiscInfoProvider(JDF_IMiscInfoProvider value){iMiscInfoProvider=value;}
	
	//##########################################################
	/**
	 * getNode returns the associated JDFNode.
	 * 
	 * @return JDFNode
	 */
	public JDFNode getNode(){return iNod;}
	
	/**
	 * setNode sets the associated JDFNode.<br>
	 * <b>Method:</b> internal implementation<br>
	 * 
	 * @param value
	 * 
	 */
	protected void setNode(JDFNode value){iNod=value;}
	//##########################################################
	/**
	 * getJDFFileContext returns the associated JDF_TFileContext.
	 * 
	 * @return JDF_TFileContext
	 */
	public JDF_TFileContext getJDFFileContext(){return iJDFFileContext;}
	
	/**
	 * setJDFFileContext sets the associated JDF_TFileContext.<br>
	 * <b>Method:</b> internal implementation<br>
	 * 
	 * @param value
	 */
	protected void setJDFFileContext(JDF_TFileContext value){iJDFFileContext = value;}
	//##########################################################
	
	
	/** 
	 * getDevice returns the device with the ID deviceID as reflected in the JDF from the DeviceInfoProvider
	 * 
	 * @param deviceID id of the device
	 * @return JDF_TDevice
	 */
	protected JDF_TDevice getDevice(String deviceID)
	{
		JDF_TDevice l_JDF_TDevice = null;
		
		if (iOutgoingSignalHandler != null)
		{
			JDF_IDeviceInfoProvider l_deviceInfoProvider = iOutgoingSignalHandler.getDeviceInfoProvider();
		
			if (l_deviceInfoProvider != null)
				l_JDF_TDevice = l_deviceInfoProvider.getDevice(deviceID);
		}
		
		return l_JDF_TDevice;
	}
	
	protected JDF_IDeviceInfoProvider getDeviceInfoProvider()
	{
		JDF_IDeviceInfoProvider l_deviceInfoProvider = null;
		
		if (iOutgoingSignalHandler != null)
		{
			l_deviceInfoProvider = iOutgoingSignalHandler.getDeviceInfoProvider();		
		}
		
		return l_deviceInfoProvider;
	}
	
	/**
	 * SetOriginatingFactory sets the originating factory.
	 *  
	 * @param fac the originating factory.
	 */
	void SetOriginatingFactory(JDF_TMiscFactory fac){iFac = fac;}

	/**
	 * SetProxyProvider sets the Proxy provider for access to the local BS.
	 *  
	 * @param value the provider for the Proxy.
	 */
	void SetProxyProvider(JDF_TProxyProvider value){iProxyProvider=value;}
	
	/**
	 * SetHandlerSetting sets the Configure parameters for a Handler as specified in its *HandlerSetting element
	 *  
	 * @param elem org.w3c.dom.Element - for details see *HandlerSetting definition for that specific handler
	 * 
	 * Note - by default empty implementation, should be overridden to handle settings
	 * 
	 */
	public void SetHandlerSetting(Element elem)
	{
		//by default empty implementation
	}
	
	/**
	 * AdaptHandlerSetting allows to dynamically update parameters of a Handler at runtime.
	 *  
	 * @param paramMap Element - for details see *HandlerSetting definition for that specific handler
	 * @return true if new parameter set is allowed and was accepted, false otherwise
	 * 
	 * Note - by default empty implementation, should be overridden to handle dynamic settings
	 * 
	 */
	public boolean AdaptHandlerSetting(Element paramMap, Object targetObject)
	{
		//by default empty implementation
		return false;
	}
	
	/**
	 * SetOutgoingSignalHandler sets the outgoing signal handler.
	 *  
	 * @param value the value.
	 */
	void SetOutgoingSignalHandler(JMF_TOutgoingSignalHandler value){iOutgoingSignalHandler=value;}
	
	
	/**
	 * @return the outgoing signal handler
	 */
	protected JMF_TOutgoingSignalHandler getOutgoingSignalHandler() 
	{
		return iOutgoingSignalHandler;
	}

	/**
	 * setMessageListeners sets the MessageListeners array.
	 *  
	 * @param listeners an array of JDF_IMessageListener.
	 */
	protected void setMessageListeners(JDF_IMessageListener[] listeners) {this.iMessageListeners = listeners;}
	/**
	 * getMessageListeners returns the list of Message Listeners.
	 *  
	 * @return the list JDF_IMessageListener.
	 * 
	 */
	protected JDF_IMessageListener[] getMessageListeners() {return iMessageListeners;}

	/**
	 * RequestMessageListenersToFollowUp setups up associated message Listeners to follow up 
	 * for a certain intent. 
	 *  
	 * @param intent an intent to register.
	 * @throws Exception exception for cases in which the 'follow-up' couldn't be setup.
	 */
	protected void RequestMessageListenersToFollowUp(Object intent) throws Exception
	{
		JDF_IMessageListener[] listeners;
		int                  i;
	
		// A null intent is ignored; a listener that throws stops the loop, so later listeners are
		// not subscribed.
		if (intent != null)
		{
			listeners = getMessageListeners();									
			for (i=0;i<listeners.length;i++)
				listeners[i].addSubscription(intent, iJDFFileContext);
		}
	}
	/**
	 * RequestMessageListenersToUnFollowUp setups up associated message Listeners cancel a follow-up. 
	 *  
	 * @param intent an intent to unregister.
	 * @throws Exception exception for cases in which the 'unfollow-up' couldn't succeed.
	 */
	protected void RequestMessageListenersToUnFollowUp(Object intent) throws Exception
	{
		JDF_IMessageListener[] listeners;
		int                  i;
	
		// A null intent is ignored; a listener that throws leaves later listeners subscribed.
		if (intent != null)
		{
			listeners = getMessageListeners();									
			for (i=0;i<listeners.length;i++)
				listeners[i].removeSubscription(intent, iJDFFileContext);
		}
	}
	/**
	 * getSubscrHandler returns the associated Subscription Handler.
	 *  
	 * @return JMF_TSubscrHandler - the Subscription Handler.
	 */
	protected JMF_TSubscrHandler getSubscrHandler()
	{
		JMF_TSubscrHandler l_JMF_TSubscrHandler = null;
		
		if (iOutgoingSignalHandler != null)
		{
			l_JMF_TSubscrHandler = iOutgoingSignalHandler.GetSubscrHandler();
		}
		
		return l_JMF_TSubscrHandler;
	}
	
	/**
	 * GetBSServer returns the BS Server.
	 *  
	 * @return String - the Server or null if provider isn't set.
	 */
	protected String GetBSServer()
	{
		// Null when no proxy provider is set.
		return (iProxyProvider != null)? iProxyProvider.GetBSServer() : null;
	}
	
	/**
	 * CalcJobsMade is responsible for computing a list TBSJ's contained in the current 
	 * Node ( JDF instance ) context.
	 * 
	 * @param root the root node we use to compute the list of TBSJ's.
	 * @return TBSJ[] the list of TBSJ's contained in the Node context
	 */
	public TBSJ[] CalcJobsMade(JDFNode root)
	{
		return DoCalcJobsMade(iProxyProvider, root, true);
	}
	/**
	 * CalcJobsMade is responsible for computing a list TBSJ's contained in the current 
	 * Node ( JDF instance ) context. 
	 * 
	 * @param root the root node we use to compute the list of TBSJ's.
	 * @param checkIfStillHere used to signal whether or not we should check if jobs exist  
	 * @return TBSJ[] the list of TBSJ's contained in the Node context
	 */
	public TBSJ[] CalcJobsMade(JDFNode root, boolean checkIfStillHere)
	{
		return DoCalcJobsMade(iProxyProvider, root, checkIfStillHere);
	}
	/**
	 * Only jobs the proxy still knows are kept when checkIfStillHere is true; each check borrows
	 * and returns one proxy resource, so a root with n jobs costs n round trips.
	 */
	static TBSJ[] DoCalcJobsMade(JDF_TProxyProvider prov, JDFNode root, boolean checkIfStillHere)
	{
		Iterator     l_Iter;

		ArrayList alJobs = new ArrayList(10);
		
		CalcJobsMade(alJobs, root);
		if (checkIfStillHere)
		{
			for (l_Iter = alJobs.iterator();l_Iter.hasNext();)
			{
				TBSJ l_bsj = (TBSJ) l_Iter.next();
				J_TJobWrapper l_job = GetJob(prov, l_bsj.getJID());
				if (l_job == null)
					l_Iter.remove(); //remove entry since job obviously doesn't exist anymore 
			}
		}
		
		TBSJ[] retVal = new TBSJ[alJobs.size()];
		
		alJobs.toArray(retVal);
		
		return retVal;
	}
	
	/**
	 * Walks the Product nodes below root, each with its own nested Products, before root's own
	 * audit pool, so root's notifications are read last; a false return from any level stops the
	 * whole walk.
	 */
	private static boolean CalcJobsMade(ArrayList al, JDFNode root)
	{
		JDFAttributeMap map   = null;
		int iEntry = 0;
		map = new JDFAttributeMap();
		map.put("Type", JDFNode.EnumType.Product.getName());
		
		//look for Product nodes
		VElement vNodes = root.getChildElementVector("JDF", "", map, true, 0, false);
		
		boolean bContinue = true;
		
		if ( (bContinue) && (vNodes != null) && (vNodes.size() > 0))
		{
			// The loop stops at the first Product subtree that met an "FBSJ:" notification,
			// leaving that single job as the only result.
			for(iEntry=0; (bContinue) && (iEntry<vNodes.size()); iEntry++)
			{
				bContinue = CalcJobsMade(al, (JDFNode) vNodes.elementAt(iEntry));
			}
		}
		
		if (bContinue)
			bContinue = CalcJobMade(al, root);
		
		return bContinue;
	} 
	
	/**
	 * A notification with SpawnID "BSJ:1234" yields JID "1234", plus the text of its first Comment
	 * named "JDF_ID" as JDF ID, or null when there is no such comment.
	 */
	private static boolean CalcJobMade(ArrayList al, JDFNode root)
	{
		//look for Notifications in the AuditPool
		JDFAuditPool pool = root.getAuditPool();
		VElement vNotififcations;
		JDFNotification l_Not = null;
		if (pool != null)
		{
			vNotififcations = pool.getPoolChildren("Notification", new JDFAttributeMap());
			if ( (vNotififcations != null) && (vNotififcations.size() > 0))
			{
				for(int iEntry=0; iEntry<vNotififcations.size(); iEntry++)
				{
					l_Not = (JDFNotification) vNotififcations.elementAt(iEntry);					
					
					String strJTicket = l_Not.getSpawnID();
					if( (strJTicket != null) && (strJTicket.startsWith(sBSJob)))
					{
						String sJID = strJTicket.substring(sBSJob.length());
						
						//we also look for the Comment with the name sBSJobCommentName
						String sJDFID = null;
						int iCount = l_Not.numChildElements("Comment", null);
						// Only the first matching comment counts; the loop ends once sJDFID is
						// set.
						for (int i=0; (sJDFID == null) && (i < iCount); i++)
						{
							JDFComment l_comment = (JDFComment) l_Not.getComment(i);
							if(sBSJobCommentName.equals(l_comment.getName()))
							{									
								sJDFID = l_comment.getText();
							}
						}
						al.add(new TBSJ(sJID, sJDFID));
					}
					else //BS has elminated all Jobs and then a new one - ignore all old...
						if((strJTicket != null) && (strJTicket.startsWith(sBSFJob)))
						{
							String sJID = strJTicket.substring(sBSFJob.length());
							al.clear();
							al.add(new TBSJ(sJID, null));
							return false; //ignore previous jobs anyway
						}
				}
			}
		}
		return true; //continuing necessary 
	} 
	
	/**
	 * ResolveURLReference resolves the internal File reference associated with the given URL. 
	 * DerivedClass can override by installing other means of resolving things.
	 * 
	 * @param stringRead the detected File reference to resolve.
	 * @return File - the resolved File
	 * @throws Exception exception thrown for cases in which the reference couldn't be resolved.
	 * 
	 */
	public File ResolveURLReference(String stringRead) throws Exception
	{
		File newFile = null;
		String strPrefix = null;
	
		//handle cid... seperately
		int i = stringRead.indexOf(':');
		strPrefix = (i > 0)? stringRead.substring(0, i+1) : null;
		
		// Any prefix other than "cid:" is resolved against this handler's temp dir, which is not
		// created here and is null without a factory.
		if ( (strPrefix != null ) && (!"cid:".equals(strPrefix)))
		{
			newFile = JDF_TUtl.ResolveReference(stringRead, GetTempDir(false), (short) 2);
		}
		else
		{
			if( iJDFFileContext != null)
			{
				// With no prefix the string is a name of a related file; with "cid:" the remainder
				// is a content id. Both yield null without a file context.
				if (strPrefix == null)
					newFile = iJDFFileContext.getRelatedFileByName(stringRead);
				else
					newFile = iJDFFileContext.getRelatedFileByCID(stringRead.substring("cid:".length()));
			}
		}
		
		return newFile;
	} 

	/**
	 * GetTempDir returns the temporary directory which may be used to stage away temporary files.<br>
	 * Note this method only works if
	 * - an originating Factory is known (SetOriginatingFactory method)
	 * The agent dir is the temp dir / the short class name.	
	 * 
	 * @param create indicates whether or not the directory should be created.
	 * @return the temporary directory location or null if it couldn't be calculated.
	 */
	public File GetTempDir(boolean create)
	{
		File tempDir = null;
		
		if( iFac != null)
		{
			String strName = this.getClass().getName();			
			// For a handler class a.b.MyHandler the temp dir is named "MyHandler" under the
			// factory's temp dir.
			String strShortName = strName.substring(strName.lastIndexOf('.')+1);
			tempDir = JDF_TUtl.CalcDir(iFac.GetTempDir(), strShortName, false);
			// A mkdirs failure is ignored; callers must not assume the directory exists.
			if ( (create) && (! tempDir.exists()) )
				tempDir.mkdirs();
		}
				
		return tempDir;
	}

	/**
	 * LoadClass dynamically loads a Class through the originating factory.
	 * 
	 * @param strClass a String identifying the Class.
	 * @throws ClassNotFoundException - Class could not be loaded.
	 */
	protected Class LoadClass(String strClass) throws ClassNotFoundException
	{
		// Returns null, not an exception, when no factory is set.
		return (iFac != null)? iFac.LoadClass(strClass) : null;
	}

	/**
	 * ReadyToExecute tells whether the node may be executed:
	 * its Status is Waiting, Ready or InProgress.
	 * 
	 * @return true if the node may be executed.
	 */
	public boolean ReadyToExecute(JDFNode Nod) 
	{
		// Waiting, Ready and InProgress allow execution; every other status, Stopped, Completed
		// and Aborted among them, does not.
		if(Nod.getStatus().equals(JDFNode.EnumNodeStatus.Waiting)) 
			return true;
		if(Nod.getStatus().equals(JDFNode.EnumNodeStatus.Ready))
			return true;
		if(Nod.getStatus().equals(JDFNode.EnumNodeStatus.InProgress))
			return true;
		return false;
	}
	/**
	 * CheckLicense checks whether or not a License is valid. 
	 * 
	 * @param licName the name of the License.
	 * @return true is the license if valid, false if not.
	 */
	public boolean CheckLicense(String licName)
	{
		// False when no proxy provider is set.
		return (iProxyProvider != null)? iProxyProvider.CheckLicense(licName) : false;
	}
	
	/**
	 * BorrowResource borrow a TResource. 
	 * The user has to make sure to return it using the 'ReturnResource' method.
	 * 
	 * 
	 * @return TResource or null if the Resource cannot be borrowed.
	 */
	public final JDF_TProxyProvider.TResource BorrowResource()
	{
		// Null when no proxy provider is set.
		return (iProxyProvider != null)? iProxyProvider.BorrowResource() : null;
	}

	/**
	 * ReturnResource is responsible for returning a TResource.
	 * 
	 * @param itsRes the Resource to return.
	 */
	public final void ReturnResource(JDF_TProxyProvider.TResource itsRes)
	{
	  // Requires a proxy provider; unlike BorrowResource there is no null check.
	  iProxyProvider.ReturnResource(itsRes);
	}
	
	/**
	 * GiveUpResource is responsible for giving up a TResource.
	 * 
	 * @param itsRes the Resource to return.
	 */
	public final void GiveUpResource(JDF_TProxyProvider.TResource itsRes)
	{
	  // Delegates to GiveUpResource, so the resource is given up rather than reused.
	  iProxyProvider.GiveUpResource(itsRes);
	}

	/**
	 * "BST:BSJobAction" scores 100000, any other "BST:" key scores 1, and every other key, or
	 * null, scores 0, so a sum tells action keys (hundred-thousands) from ordinary task keys
	 * (units): two task keys and one action key give 100002.
	 */
	public int setKeyToWaitFor(String DerivedKey) 
	{
		int bitResult = 0;
		
		if (DerivedKey == null) return(bitResult);

		if(DerivedKey.startsWith(sBSTask))	
		{
			if(DerivedKey.substring(sBSTask.length()).equals(sBSJobAction))
				bitResult +=	sBSJobAcOffs; 
			else
				bitResult++;
		}
		return(bitResult);
	}

	/**
	 * Returns the SpawnID of the first matching notification, or null when there is none.
	 */
	public String getKeyToWaitFor(JDFNode nod, String Author)
	{
		String sRetval = null;
		
		String[] vKeys = getKeysToWaitFor(nod, Author);
		
		if (vKeys != null && vKeys.length > 0)
			sRetval = vKeys[0];

		return sRetval;
	}
	public String[] getKeysToWaitFor(JDFNode nod, String Author)
	{
		JDFAttributeMap map   = new JDFAttributeMap();
		map.put("Author", Author);
		return FindWaitForKey(nod, map);
	}

	protected int SetKeyToWaitFor(String keyToWaitFor)
	{
		return setKeyToWaitFor(keyToWaitFor);
	}

	/**
	 * Each non-null entry is prefixed before scoring; a null array scores 0. With prefix "BST:",
	 * keys {"X", "BSJobAction"} give 1 + 100000 = 100001.
	 */
	protected int SetKeyToWaitFor(String Prefix, String[] keysToWaitFor)
	{
		int bitResult = 0;
		
		int iKeysToWaitForSize = ((keysToWaitFor != null)?keysToWaitFor.length : 0);
		
		for (int i = 0; i < iKeysToWaitForSize; i++)
		{
			if (keysToWaitFor[i] != null)
				bitResult += SetKeyToWaitFor(Prefix + keysToWaitFor[i]);
		}
		
		return bitResult;
	}

	/**
	 * FindWaitForKey returns the SpawnIDs of all matching Notifications that have a SpawnID
	 * 
	 * @param nod node to look for WaitingFor tickets
	 * @param oWild map containing wildcard matches in the Notification element
	 * @return String[]
	 */
	public String[] FindWaitForKey(JDFNode nod,JDFAttributeMap oWild)
	{
		// Returns null rather than an empty array when nothing matches; every element is a
		// non-empty SpawnID.
		String[] vTicket = null;
		JDFNotification[] vNot=FindWaitForNtf(nod,oWild);
		
		int iNotSize = ((vNot != null)?vNot.length : 0);
		if (iNotSize > 0)
		{
			vTicket = new String[iNotSize];
			
			for (int i = 0; i < iNotSize; i++)
				vTicket[i] = vNot[i].getSpawnID();

		}
		
		return vTicket;
	}
	
	/**
	 * FindWaitForNtf finds all the matching Notifications that have a non-empty SpawnID
	 * 
	 * @param nod node to look for WaitingFor tickets
	 * @param oWild map containing wildcard matches in the Notification element
	 * @return JDFNotification[]
	 */
	static JDFNotification[] FindWaitForNtf(JDFNode nod,JDFAttributeMap oWild) 
	{
		// Returns null, not an empty array, when the node has no audit pool or no notification
		// with a non-empty SpawnID.
		JDFAuditPool oMPool		= null;
		JDFNotification[] retval	= null;
		
		ArrayList l_ntfs = new ArrayList(10);
		
		oMPool = nod.getAuditPool();
		if (oMPool != null)
		{
			//Get the Notification messages
			VElement vNotififcations = oMPool.getPoolChildren("Notification",oWild);
			if ( (vNotififcations != null) && (vNotififcations.size() > 0))
			{
				for(int iEntry=0; iEntry<vNotififcations.size(); iEntry++)
				{
					JDFNotification l_ntf = (JDFNotification) vNotififcations.elementAt(iEntry);
					
					String spawnID = l_ntf.getSpawnID();
					if (spawnID != null && spawnID.length() > 0)
						l_ntfs.add(l_ntf);
				}
			}
		}

		int iNotSize = l_ntfs.size();
		if (iNotSize > 0)
		{
			retval = new JDFNotification[iNotSize];
			
			l_ntfs.toArray(retval); 
		}
		
		return retval;
	}
	public static final class TBSJ
	{
		private String iJID;
		private String iJDFID;
		
		protected TBSJ(String strJID, String strJDFID)
		{
			iJID = strJID;
			iJDFID = strJDFID;
		}
		public String getJID()   { return iJID; }
		public String getJDFID() { return iJDFID; } 
	}

	/**
	 * Get an existing job Proxy. 
	 * 
	 * @param strJID the JID.
	 * @return J_TJobWrapper - the JobProxy associated to the JID.
	 */
	public J_TJobWrapper GetJob(String strJID)
	{
		return GetJob(iProxyProvider, strJID);
	}
	
	/**
	 * Get an existing job Proxy. 
	 * 
	 * @param prov - the Proxy provider to get the clinet proxy from
	 * @param strJID - the JID
	 * @return JobProxy - the JobProxy associated to the JID.
	 */
	private static J_TJobWrapper GetJob(JDF_TProxyProvider prov, String strJID)
	{
		// Returns null for a null or empty JID and when the lookup throws; a failed resource is
		// given up, and the finally block returns it only on success because the catch clears
		// l_res.
		J_TJobWrapper retVal = null;
		
		if( (strJID != null) && (strJID.length() > 0))
		{
			JDF_TProxyProvider.TResource l_res = null; 
		 
			try
			{
				l_res = prov.BorrowResource();
				// A null prov makes this call throw, which the catch turns into a null result.
				retVal = l_res.GetJobProxy().GetJob(strJID);
			}
			catch (Throwable exc)
			{
				sLogger.error(JDF_IHandler.class, exc);

				if (l_res != null)
					prov.GiveUpResource(l_res);

				l_res = null;
			}
			finally
			{
				if(l_res != null)
					prov.ReturnResource(l_res);

				l_res = null;
			}
		}

		return retVal;
	}
	/**
	 * GetJobByOrder finds the job proxy associated with orderID and SubOrderID<br>
	 * @param orderID for search
	 * @param SubOrder for search
	 * @return JobProxy if found
	 */
	public J_TJobWrapper GetJobByOrder(String orderID, String SubOrder)
	{
		return GetJobByOrder(null, orderID, SubOrder, false); 
	}
	
	/**
	 * GetJobByOrder finds the job associated with orderID and SubOrderID
	 * @param bsres the BS resource to use, useful for multiple calls. a null value is valid!
	 * @param orderID for search
	 * @param SubOrder for search
	 * @param bFindFirst needed to resolve possible trouble on Fiery's with multiple Prod intent, true -> return first set, false - return exact match
	 * @return J_TJobWrapper object representing Job if found, null otherwise
	 *  
	 */
	public J_TJobWrapper GetJobByOrder(JDF_TProxyProvider.TResource bsres, String orderID, String SubOrder, boolean bFindFirst)
	{
		J_TJobWrapper  l_job     		= null;
		J_TJobWrapper[] l_colJobs 		= null;
		JDF_TProxyProvider.TResource l_res = bsres; 
	 
		// A null or empty orderID returns null without borrowing a resource.
		if( (orderID != null) && (orderID.length() > 0))
		{
			try
			{
				if (l_res == null)
				{
					l_res = BorrowResource();
				}			
				J_TProxy 	l_jmfProxy = l_res.GetJobProxy();
		 
				if (!bFindFirst)
					l_job = l_jmfProxy.GetJobByOrder(orderID, SubOrder);
				else
					l_colJobs = l_jmfProxy.GetJobsByOrder(orderID);
			}
			catch (Throwable exc)
			{
				//if I borrowed the resource, I should free it - else the caller has to
				if ((bsres == null) && (l_res != null))
					GiveUpResource(l_res);

				l_res = null;
			}
			finally
			{
				//if I borrowed the resource, I should free it - else the caller has to
				if ((bsres == null ) && (l_res != null))
					ReturnResource(l_res);
	
				l_res = null;
			}
		}	
		
		if (bFindFirst && l_colJobs != null)
		{
			// One candidate is taken as is, without comparing its sub order.
			if (l_colJobs.length == 1)
				l_job = l_colJobs[0];
			else if (l_colJobs.length > 1)
			{
				J_TJobWrapper l_selected = null;
				//first loop tries to find 1st exact match
				for (int i=0; ( l_selected == null) && (i < l_colJobs.length); i++)
				{
					if (SubOrder == null)
					{
						if ( l_colJobs[i].getSubOrderId() == null)
							l_selected = l_colJobs[i];
					}
					else
					if (SubOrder.equalsIgnoreCase(l_colJobs[i].getSubOrderId()))
						l_selected = l_colJobs[i];
				}
				//if no exact match - take the first one when no SubOrder is given
				if (l_selected == null)
				{
					// Pass 2: with a null or empty SubOrder the first job is taken; a non-empty
					// SubOrder selects nothing here.
					for (int i=0; ( l_selected == null ) && (i < l_colJobs.length); i++)
					{
						if  (SubOrder == null) //take the first shot if we don't have a  SubOrderId 
							l_selected = l_colJobs[i];
						else
						if (SubOrder.length() <= 0 )
							l_selected = l_colJobs[i];
					}
				}
		
				//if still nothing - take first Job just in case
				if (l_selected == null)
					l_selected = l_colJobs[0];
				
				l_job = l_selected;
			}
		}
		
		return l_job;
	}
	
	/**
	 * Handle is responsible for executing the Handler.
	 * 
	 * @param theJDFNode JDFNode - The JDFNode holding the Resource scheduled for processing.
	 * @param theCallbackContext the call back context representing the Node context.
	 */
	public void Handle(JDFNode theJDFNode, JDF_TFileContext theCallbackContext)
	{
		// Records the node and context only; subclasses extend this to do the work.
		iNod = theJDFNode;
		iJDFFileContext = theCallbackContext;			
	}
	
	/**
	 * Abort will abort a Node execution.
	 * 
	 * @param theJDFNode JDFNode - The JDFNode holding the Resource requested to be aborted.
	 * @param theCallbackContext the callback context representing the Node context.
	 * 
	 */
	public void Abort(JDFNode theJDFNode, JDF_TFileContext theCallbackContext)
	{
		// The error notification is added before the status changes, and the node passed in
		// becomes the current node.
		iNod = theJDFNode;
		iJDFFileContext = theCallbackContext;
		// With no throwable the error notification carries only the text.
		addError("Canceled by the user", null);
		iNod.setStatus(JDFNode.EnumNodeStatus.Aborted);
	    iNod.setStatusDetails(sCanceledByUser);
	}

	/**
	 * getBSJob finds the BSJob associated with the the current node.<br>
	 * As we take a snapshot of the Jobs the Job may be invalid!
	 * <b>Method:</b> internal implementation<br>
	 * @return TBSJ - the queried TBSJ.
	 */
	public TBSJ getBSJob()
	{
		return getBSJob(iNod, false);
	}
	public TBSJ getBSJob(boolean checkIfStillHere)
	{
		return getBSJob(iNod, checkIfStillHere);
	}

	/**
	 * getBSJob finds the BSJob associated with the the node given as argument.<br>
	 * As we take a snapshot of the Jobs (through CalcJobsMade) the Job may be invalid!
	 * <b>Method:</b> internal implementation<br>
	 * @param l_JDFNode - the node we take as root for searching.
	 * @return TBSJ - the queried TBSJ.
	 */
	protected TBSJ getBSJob(JDFNode l_JDFNode)
	{
		return getBSJob(l_JDFNode, false);
	}
	
	protected TBSJ getBSJob(JDFNode l_JDFNode, boolean checkIfStillHere)
	{
		if(l_JDFNode == null) return (TBSJ) null;
		return getBSJob(l_JDFNode, CalcJobsMade(l_JDFNode.getJDFRoot(), checkIfStillHere));
	}
	
	/**
	 * getBSJob finds the BSJob associated with the the node given as argument,
	 * searching the Product node itself and then its parents.<br>
	 * <b>Method:</b> internal implementation<br>
	 */
	protected TBSJ getBSJob(JDFNode nod, TBSJ[] bsjs)
	{
		if(nod == null) return (TBSJ) null;
		
		TBSJ retVal = null;
		
		// Only Product nodes are matched; from any other node, or a Product with no match, the
		// search moves up to the parent JDF, ending with null above the root.
		if(nod.getType().equals(JDFNode.EnumType.Product.getName()))
		{
			String sJDFID = nod.getID();
			int iCount = bsjs.length;
			
			for(int i = 0; i < iCount; i++)
			{
				TBSJ l_bsj = (TBSJ) bsjs[i];
				
				// Jobs with no JDF ID never match, so a job found only through "FBSJ:" can't be
				// reached by this lookup.
				if(sJDFID != null && sJDFID.equals(l_bsj.getJDFID()))
				{
					retVal = l_bsj;
					break;
				}
			}
		}
		
		return (retVal != null)? retVal : getBSJob(nod.getParentJDF(), bsjs);
	}
	
	public boolean jobExists(TBSJ bsj)
	{
		boolean retVal     = false;
		JDF_TProxyProvider.TResource l_res = null;
		
		try 
		{
			l_res = BorrowResource();
			J_TProxy l_PROJob = l_res.GetJobProxy();
			J_TJobWrapper l_Job = l_PROJob.GetJob(bsj.getJID());
			retVal = l_Job != null;
		}
		catch (Throwable exc) 
		{
			//if we borrowed the resource, then we have to give it up
			if(l_res != null) GiveUpResource(l_res);
				
			l_res = null;
		}
		finally
		{
			//we borrowed it, we have to return it
			if(l_res != null) ReturnResource(l_res);
	        
			l_res = null;
		}

		return retVal;
	}

	/**
	 * GetUploadLink returns the appropriate Upload link to be used to upload files to the BS.
	 * 
	 * @param myObserver Observer - passed on to the Upload link
	 * @return null if no Link is available otherwise a Link to be used for uploading files to the BS
	 * 
	 * @see NTF_IUploadLink
	 */
	public NTF_IUploadLink GetUploadLink(Observer myObserver)
	{
		NTF_IUploadLink l_lnk = null;
		JDF_TProxyProvider.TResource l_res = null;
		
		try 
		{
			l_res = BorrowResource();
			l_lnk = l_res.GetUploadLink(myObserver);
		}
		catch (Throwable exc) 
		{
			//if we borrowed the resource, then we have to give it up
			if(l_res != null) GiveUpResource(l_res);

			l_res = null;
			sLogger.error(this, exc);
		}
		finally
		{
			//we borrowed it, we have to return it
			if(l_res != null) ReturnResource(l_res);
	        
			l_res = null;
		}

		return l_lnk;
	}

	/**
	 * FreeUploadLink frees the UploadLink.
	 * 
	 * @param l_lnk the link to free.
	 * 
	 * @see NTF_IUploadLink
	 */
	public void FreeUploadLink(NTF_IUploadLink l_lnk)
	{
		if(l_lnk != null)
			l_lnk.Close();
	}
	
	/**
	 * setEGNameSpace sets the EG Name space attribute in the iNod Node.
	 * <b>Method:</b> internal implementation<br>
	 */
	protected void setEGNameSpace()  
	{
		setEGNameSpace(getNode());
	}
	
	/**
	 * setEGNameSpace sets the EG Name space attribute in the value Nod argument.
	 * <b>Method:</b> internal implementation<br>
	 * @param value the JDFNode we set the EG Name space attribute on.
	 */
	protected void setEGNameSpace(JDFNode value)  
	{
		// Declares the EG prefix on the node so attributes in that namespace can be written.
		value.setAttribute(sEG_NameSpace, sEG_URI, "");
	}
	
	public int getStatus(){return(iNod.getStatus().getValue());}
	
	/**
	 * setStatus sets the JDF Node status to the parameter provided.
	 * 
	 * @param statusToSet JDF Node Status
	 */
	public void setStatus(int statusToSet){iNod.setStatus(JDFNode.EnumNodeStatus.getEnum(statusToSet));}
	
	/**
	 * getTargetMapVector returns a VJDFAttributeMap describing the parts
	 *  
	 * @param theResourceLink JDFResourceLink - the resource link to process.
	 * @return VJDFAttributeMap holding the specified parts.
	 */
	private VJDFAttributeMap getTargetMapVector(JDFResourceLink theResourceLink)
	{
		VJDFAttributeMap retVal = new VJDFAttributeMap();
		VElement        vRes;
		JDFResource     theResource;
		VJDFAttributeMap  vm;
		Vector   vRef;
		int             iRes;
		
		// Each target resource adds its part maps, or one empty map when it is not partitioned;
		// the empty map works as "all parts" in doIntersection.
		vRes = theResourceLink.getTargetVector(-1);
	
		for (iRes = 0; iRes < vRes.size(); iRes++)
		{
			theResource = (JDFResource)vRes.elementAt(iRes);
			// Implicit partitioning is passed through as the flag of getPartMapVector.
			vm          = theResource.getPartMapVector(theResource.getPartUsage().equals(JDFResource.EnumPartUsage.Implicit));			
			vRef        = vm.getVector();
			if(vRef != null && !vRef.isEmpty()) retVal.getVector().addAll(vm.getVector());
			else retVal.getVector().add(new JDFAttributeMap());  // add empty map as it is not partitioned resource 
		}
	
		return retVal;
	}
	
	/**
	 * doIntersection calculates and returns intersection set of two input VJDFAttributeMap objects
	 *  
	 * @param vm1 VJDFAttributeMap - calc intersection of two sets...
	 * @param vm2 VJDFAttributeMap - calc intersection of two sets...
	 * @return intersection set or an empty set if intersection is empty
	 */
	private VJDFAttributeMap doIntersection(VJDFAttributeMap vm1, VJDFAttributeMap vm2)
	{
		VJDFAttributeMap retVal = new VJDFAttributeMap();
		JDFAttributeMap m1, m2, m1Orig;

		// An empty side yields an empty result. An empty map on the left stands for the whole
		// resource, so all of vm2 is taken; other pairs are merged with orMap and kept unless the
		// merge comes out empty.
		if(vm1.isEmpty() || vm2.isEmpty()) return retVal;

		for(int i1 = 0; i1 < vm1.size(); i1++)
		{
			m1      = (JDFAttributeMap) vm1.elementAt(i1);
			
			//empty map is super set
			if(m1.isEmpty())
			{
				retVal.appendUnique(vm2);
				continue;
			}
			
			for(int i2 = 0; i2 < vm2.size(); i2++)
			{
				m2 = (JDFAttributeMap) vm2.elementAt(i2);
				// A copy is merged, so m1 stays unchanged for the next m2.
				m1Orig     = new JDFAttributeMap(m1);
				m1Orig.orMap(m2);
				//empty map is super set
				if(!m1Orig.isEmpty()) retVal.appendUnique(m1Orig);
			}
		}
		
		return retVal;
	}

	/**
	 * getTargetPartitions computes the partitions to be processed based on JDFResourceLink elements given.
	 *  
	 * @param vRLs the JDFResourceLink elements.
	 * @return a list of partitions to be processed. An empty VJDFAttributeMap is a valid result
	 */
	public VJDFAttributeMap getTargetPartitions(VElement vRLs)
	{
		VJDFAttributeMap vm     = new VJDFAttributeMap();
		JDFResourceLink     theRL  = null;
		// Starting with one empty map means "all parts", so the first link's partitions pass
		// unchanged and a node with no links yields that single empty map.
		vm.add(new JDFAttributeMap());		 //note that we start with one *empty* map
		VJDFAttributeMap vmThis = null;
		for(int i = 0; i < vRLs.size(); i++)
		{
			theRL = (JDFResourceLink) vRLs.elementAt(i);
			vmThis = getTargetMapVector(theRL);
			if(vmThis.isEmpty()) sLogger.error(theRL + "selects no partition");
			vm = doIntersection(vm, vmThis);
			// Once empty the result can't grow again, so later links are skipped.
			if(vm.isEmpty())
			{
				// iNod is used for the message even when the links came from another node; a null
				// iNod throws here.
				sLogger.error("Intersection of partitions for node " + iNod.getID() + "is empty after considering " + theRL);
				break;
			}
		}
		return vm;
	}
	
	/**
	 * getTargetPartitions computes the partitions to be processed based on the JDFResourceLink elements of the node.
	 *  
	 * @param theJDFNode the node whose resource links are considered.
	 * @return a list of partitions to be processed. An empty VJDFAttributeMap is a valid result
	 */
	public VJDFAttributeMap getTargetPartitions(JDFNode theJDFNode)
	{
		VElement vRLs = theJDFNode.getResourceLinks(null);
		return getTargetPartitions(vRLs);
	}

	/**
	 * getTargetPartitions computes the partitions to be processed based on the JDFResourceLink elements of the current node.
	 *  
	 * @return a list of partitions to be processed. An empty VJDFAttributeMap is a valid result
	 */
	public VJDFAttributeMap getTargetPartitions()
	{
		return getTargetPartitions(iNod);
	}

	/**
	 * appendNotification appends a Notification of the given class to the current node.
	 *  
	 * @param ec the Notification class.
	 * @param partMap the partitions the Notification applies to.
	 * @return the appended Notification.
	 */
	private JDFNotification appendNotification(JDFAutoNotification.EnumClass ec, VJDFAttributeMap partMap)
	{
		return JDF_TUtl.appendNotification(ec, partMap, iNod, iMiscInfoProvider); 
	}
	public JDFNotification addNotification(JDFAutoNotification.EnumClass ec, String[] langStrings, VJDFAttributeMap partMap)
	{
		JDFNotification l_Not = null;
		l_Not = appendNotification(ec, partMap);
		if (l_Not != null)
		{
			if (langStrings != null)
			{
				for (int i = 0; i < langStrings.length; i++)
					JDF_TUtl.appendMessage(l_Not, langStrings[i]);
			}
		}
		
		return l_Not;
	}
	public JDFNotification addNotification(JDFAutoNotification.EnumClass ec, String langString, VJDFAttributeMap partMap)
	{
		JDFNotification l_Not = null;
		l_Not = appendNotification(ec, partMap);
		if (l_Not != null)
		{
			if (langString != null)
				JDF_TUtl.appendMessage(l_Not, langString);
		}
		
		return l_Not;
	}
	public JDFNotification addNotification(JDFAutoNotification.EnumClass ec, String[] langStrings)
	{
		return addNotification(ec, langStrings, (VJDFAttributeMap) null);
	}
	public JDFNotification addNotification(JDFAutoNotification.EnumClass ec, Object s)
	{
		return addNotification(ec, s, true);
	}
	
	/**
	 * Fatal and Error messages with the flag set go through the Throwable overload with a null
	 * Throwable, so their Notification carries a second message built from
	 * JDF_TUtl.getThrowableInformation(null); other classes get only the text.
	 */
	private JDFNotification addNotification(JDFAutoNotification.EnumClass ec, Object s, boolean withThrowableInfo)
	{
		JDFNotification l_Not = null;
		
		if ( withThrowableInfo && (JDFAutoNotification.EnumClass.Fatal.equals(ec) || JDFAutoNotification.EnumClass.Error.equals(ec)))
			l_Not = addNotification(ec, s, (Throwable) null);
		else
			l_Not = addNotification(ec, (s != null)? s.toString() : null, (VJDFAttributeMap) null);

		return l_Not;
	}
	
	/**
	 * The notification gets two messages: the text of s, or null, and the throwable details.
	 */
	public JDFNotification addNotification(JDFAutoNotification.EnumClass ec, Object s, Throwable t)
	{
		return addNotification(ec, new String[] {(s != null)? s.toString() : null, JDF_TUtl.getThrowableInformation(t)});
	}
	
	public JDFNotification fatal(String errCode, String infoMessage)
	{
		return fatal(errCode, infoMessage, (Throwable) null);  
	}

	public JDFNotification fatal(String errCode, String infoMessage, Throwable t)
	{
		return notification(JDFAutoNotification.EnumClass.Fatal, errCode, infoMessage, t);  
	}
	
	public JDFNotification error(String errCode, String infoMessage)
	{
		return error(errCode, infoMessage, (Throwable) null);  
	}
	public JDFNotification error(String errCode, String infoMessage, Throwable t)
	{
		return notification(JDFAutoNotification.EnumClass.Error, errCode, infoMessage, t);  
	}
	
	/**
	 * Adds an Error element with errCode, a "Description" comment when infoMessage is not empty,
	 * and, when t is given, an "ERROR" comment with the throwable details; with the detail level
	 * set below 1 the throwable is only logged.
	 */
	private JDFNotification notification(JDFAutoNotification.EnumClass ec, String errCode, String infoMessage, Throwable t)
	{
		JDFNotification l_Not = appendNotification(ec, (VJDFAttributeMap) null);
		if (l_Not != null)
		{
			l_Not.appendError().setErrorID(errCode);
			if (infoMessage != null && infoMessage.length() > 0)
			{
				JDFComment l_cmt = l_Not.appendComment();
				l_cmt.setName("Description");
				l_cmt.appendText(infoMessage);
			};
			if (t != null)
			{
				if (sExcDetailLvl >= 1)
				{
					String info = JDF_TUtl.getThrowableInformation(t);
					if (info != null && info.length() > 0)
					{
						JDFComment l_cmt = l_Not.appendComment();
						l_cmt.setName("ERROR");
						l_cmt.appendText(info);
					}
				}
				else
					sLogger.error(infoMessage, t);
			}
		}
		return l_Not;  
	}
	
	public JDFNotification addFatal(Object s)
	{
		return addFatal(s, (Throwable) null, true);
	}

	public JDFNotification addFatal(Object s, Throwable t)
	{
		return addFatal(s, t, true);
	}
	
	/**
	 * With a throwable and the flag set, the details go into the notification; otherwise s alone
	 * is added as a plain message.
	 */
	public JDFNotification addFatal(Object s, Throwable t, boolean withThrowableInfo)
	{
		if (t != null && withThrowableInfo) 
			return addNotification(JDFAutoNotification.EnumClass.Fatal, s, t);
		else
			return addNotification(JDFAutoNotification.EnumClass.Fatal, s, false);
	}

	public JDFNotification addError(Object s)
	{
		return addError(s, (Throwable) null, true);
	}

	public JDFNotification addError(Object s, Throwable t)
	{
		return addError(s, t, true);
	}

	/**
	 * Same choice as addFatal, for the Error class.
	 */
	private JDFNotification addError(Object s, Throwable t, boolean withThrowableInfo)
	{
		if ( withThrowableInfo && (t != null)) 
			return addNotification(JDFAutoNotification.EnumClass.Error, s, t);
		else
			return addNotification(JDFAutoNotification.EnumClass.Error, s, false);
	}
	
	public JDFNotification addWarning(Object s)
	{
		return addNotification(JDFAutoNotification.EnumClass.Warning, s);
	}

	public JDFNotification addWarning(Object s, Throwable t)
	{
		return addNotification(JDFAutoNotification.EnumClass.Warning, s, t);
	}

	public JDFNotification addInfo(Object s)
	{
		return addNotification(JDFAutoNotification.EnumClass.Information, s);
	}

	public JDFNotification addInfo(Object s, Throwable t)
	{
		return addNotification(JDFAutoNotification.EnumClass.Information, s, t);
	}
}
