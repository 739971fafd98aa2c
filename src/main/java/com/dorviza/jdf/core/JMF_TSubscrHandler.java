package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFNodeInfo;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFStopPersChParams;
import org.cip4.jdflib.jmf.JDFSubscription;
import org.cip4.jdflib.jmf.JDFSubscriptionFilter;
import org.cip4.jdflib.jmf.JDFSubscriptionInfo;
import org.cip4.jdflib.node.JDFNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * TSubscrHandler handles Subscriptions''.  Basically there are two components: 
 * <ul>
 * <li> a persistency provider storing subscription info</li>
 * <li>a data feed handler (one for each URL destination) <br>
 * In order to handle possible back logs the feeder is handled as a asynchronous process; 
 * outgoing data are collected and handled using a simple queue</li>
 * </ul>
 */
public class JMF_TSubscrHandler implements JMF_IMessageHandlerFactory
{
	private static boolean sInMemoryList = false;
	private static	int sMaxSentFail=300;
	private static final String sKnownMessages="KnownMessages";
	
	/**
	 * A list of all messages this subscription handler might handle as a command to a device
	 */
	private static final String[] sCmds=
	{
	     "StopPersistentChannel", 
	}; 

	/**
	 * A list of all message this subscription handler might handle as a query to the device
	 */
	private static final String[] sQueries=
	{
	    "Events",
	    "KnownSubscriptions"
	}; 

	private static final short sCStopPCh=0;
	private static final short sQEvents=0;

	private static Logger sLogger = Logger.getLogger(JMF_TSubscrHandler.class);
	
//constructor: begin ......................................................................................................
	
	static
	{
		//how many msgs will be queued for resubmit before the subscription drops dead
		sMaxSentFail=Integer.getInteger("jdf.subscr.maxsentfail",300).intValue();
	}
	
	JMF_TSubscrHandler(T_TName aIntTempl)
	{
		super();
		
		//persistency is implemented by database or an internal list  
		iIntTempl=aIntTempl;
		iDataFeeders= new Hashtable(10);
		iPersistencyProvider=new TPersistencyProvider();
	}

	void SetTempDir(File aDir)
	{
		iTempDir=aDir;
        if(!iTempDir.exists())
        	iTempDir.mkdirs();
	}
	
	void SetBackUpDir(File aDir)
	{
		iBackUpDir=aDir;		
		if(!iBackUpDir.exists())
			iBackUpDir.mkdirs();
	}
		
	void SetDB(DB_TDB aDB)
	{
		// The DB is ignored once InMemory was configured. ParseInfo2 must therefore run before
		// SetDB, and because the flag is static it affects every handler.
		if(aDB!=null&&!sInMemoryList)
			iPersistencyProvider.SetDB(aDB);
	}
	
    private boolean IsStarted()
    {
        return iStarted;
    }
    
	void Start()
	{
		iPersistencyProvider.PrepareStart();
		iStarted=true;
	}
	
	void  Stop()
	{
		// All feeders are stopped first and waited on afterwards, so they wind down in parallel,
		// each within about one second.
		synchronized(iDataFeeders)
		{
			Iterator itdf= iDataFeeders.entrySet().iterator();
			while (itdf.hasNext()) 
			{
			    Map.Entry me = (Map.Entry) itdf.next();
			    TDataFeeder df=(TDataFeeder)me.getValue();
			    df.Stop();
			}

			itdf= iDataFeeders.entrySet().iterator();
			while (itdf.hasNext()) 
			{
			    Map.Entry me = (Map.Entry) itdf.next();
			    TDataFeeder df=(TDataFeeder)me.getValue();
			    df.WaitUntilDone(1000);
			}
		
			iDataFeeders.clear();			
		}

		//cut loose from possible perm. data feeders
		iPersistencyProvider.Stop();
	}
		
    void Reset()
    {
        Stop();
        iPersistencyProvider.DeleteAllSubscriptions();
    }

	
	//xxxList operations : beginn ------------------------------------------------------------
	/**
	 * interpret aMessage and decide if and which subscription info to process.
	 * 
	 * overwrites and registers equal subscriptions
	 * 
	 * must be thread save
	 * 
	 * @param aMessage the message to process
	 * @return 1 if a valid Subscription was found / in this case aMessage is the subscription
	 * 		   -1 if aMessage contained a Subscription but it was invalid / might be queued for a later try
	 * 		    0 no Subscription was found
	 */
	int ExtractSubscriptionInfo(JDFMessage aMessage)
	{
		int ret= 0;
		try
		{
			if(aMessage instanceof JDFQuery) // only JDFQueries might contain subscriptions
			{
				JDFQuery query=(JDFQuery)aMessage;
				if(ContainsJDFSubscription(query)) 
				{
					// The result is set to -1 before registering, so an exception or refusal
					// inside RegisterSubscription still reports an invalid subscription.
					ret=-1;
				    
				    if(RegisterSubscription(JDF_TSubscription.FindJDFQuery(WrapIntoJDFDoc(query)), false)!=null)
						ret=1;
				} 				
			}
		}
		catch(Throwable t)
		{
			sLogger.error(this,t);
		}
		return ret;
	}
	
    public void DoExtractNodeInfoSubscriptions(JDFNode aNode, boolean doActivate)
    {
        JDFNodeInfo ni = (JDFNodeInfo) aNode.getNodeInfo();
        if(ni!=null)
        {
            VElement vJMF = ni.getChildElementVector("JMF", null, null, true, 0, false);
            if(vJMF!=null&&vJMF.size()>0)
            {
                for(int iMsg=0;iMsg<vJMF.size();iMsg++)
                {
                    JDFJMF jmf=(JDFJMF) vJMF.elementAt(iMsg);
                    VElement vq=jmf.getChildElementVector("Query", null, null, true, 0, false);
                    if(vq!=null&&vq.size()>0)
                    {
                        for(int iQuery=0;iQuery<vq.size();iQuery++)
                        {
                            JDFQuery q=(JDFQuery) vq.elementAt(iQuery);
                            if(doActivate)
                                ExtractSubscriptionInfo(q);
                            else
                                RemoveSubscription(q);
                        }   
                    }
                }
            }
        }
    }
	
	private boolean ContainsJDFSubscription(JDFQuery aQuery)
	{
		return (FetchSubscriptionURL(aQuery)!=null);
	}
	
	private String FetchSubscriptionURL(JDFQuery aQuery)
	{
		String url=null;
		VElement vSbs=aQuery.getChildElementVector("Subscription", null,null,true,0,false);
		
		// The first Subscription element that has a URL wins.
		for(int iSbs=0;url==null&&iSbs<vSbs.size();iSbs++)
		{
			JDFSubscription sub = (JDFSubscription)vSbs.elementAt(iSbs);
			url=sub.getURL();
		}
		
		// Template names that are not fully resolved are resolved, and backslashes are turned into
		// forward slashes.
		if(url!=null&&!T_TName.IsFullyResolved(url))
             url=iIntTempl.Resolve(url).replace('\\','/'); 
		return url;
	}
	
	/**
	 * Registers par as a new Subscription and links it to an appropriate data feeder
	 * 
	 * - if par is not valid the method returns null and traces an error
	 * - registers new subscription and if appropriate creates a new data feeder
	 * - if par already exists as a Subscription it is overwritten 
	 * 
	 * @param par a JDFQuery containing the subscription
	 * @param aHardWired true if the subscription is hard wired (configured)
	 * @return the new subscription or null if par was invalid
	 */
	private synchronized JDF_TSubscription RegisterSubscription(JDFQuery par, boolean aHardWired)
	{		
		JDF_TSubscription subscr=null;
		if(par!=null)
		{
			String urlTest=null;
			try
			{
				urlTest=FetchSubscriptionURL(par);
				String canonURL=MakeCanonURL(urlTest); //controls URL
				
				if(canonURL==null)
				{
					sLogger.error("RegisterSubscription refused for unclear URL:"+urlTest);
				}
				else
				{
					subscr=new JDF_TSubscription(par,urlTest,canonURL, aHardWired);		
					// If an entry with the same URL and channel ID exists, it is updated in place
					// and no second feeder entry is added.
					JDF_TSubscription old=FindSubscription(subscr);
					if(old!=null) //either already valid or in any state --> trace waring and make one valid subscription out of it
					{
						sLogger.warn("Subscription already exists, updating for "+old.GetDescr());
						old.UpdatePersistentQuery(par);
						iPersistencyProvider.UpdateSubscription(old);
						ForwardBackUpedMessages(subscr);
					}
					else //brand new subscription --> make valid subscription out of it
					{
						iPersistencyProvider.AddSubscription(subscr);	
						AcceptSubscription(subscr);
						sLogger.info(JDF_TUtl.Node2String(par));
						ForwardBackUpedMessages(subscr);
					}
				} 
			}
			catch(Throwable t)
			{
				sLogger.error("RegisterSubscription failed for "+urlTest,t);				
			}
		}
		
		return subscr;
	}
	
	/**
	 * iterate over subscriptions optionally filtered by aFilter
	 * enriching these with aComplianceEnricher using the iterator pattern
	 * 
	 * @param anObserver Observer interested in iterating subscription
	 * @param aFilter an optional DB filter
	 * @param aComplianceEnricher optional enrichment for non DB filters
	 */
	public void IterateSubscriptions(Observer anObserver, DB_TFilterSet aFilter, JDF_ISubscriptionComplianceVerifier aComplianceEnricher)
	{
		if(anObserver!=null)
			iPersistencyProvider.IterateSubscriptions(anObserver,aFilter,aComplianceEnricher);
	}

	/**
	 * find a subscription with a given channel id and url
	 * @param aSubscr a subscription
	 * @return the stored subscription or null if there is none
	 */
	private JDF_TSubscription FindSubscription(JDF_TSubscription aSubscr)
	{
		return iPersistencyProvider.FindSubscription(aSubscr);		
	}

	private int RemoveSubscriptionsByChannelID(String aChannelID)
	{
		return iPersistencyProvider.RemoveSubscriptionsByChannelID(aChannelID);
	}
	
	private int RemoveSubscriptionsByUrl(String aUrl)
	{
		return iPersistencyProvider.RemoveSubscriptionsByUrl(aUrl);
	}
	
	/**
	 * deletes a subscription entry given aQuery 
	 * @param aQuery the query with the subscription info in question
	 * @return false if the query couldn't be located or had not been removed
	 */
	boolean RemoveSubscription(JDFQuery aQuery)
	{
		// The query's own ID is taken as the channel ID to remove.
		int nrDeleted= aQuery!=null ? RemoveSubscriptionsByChannelID(aQuery.getID()) : 0;
		return nrDeleted>0;
	}
	
	/**
	 * remove aSubscription physically form the iPersistencyProvider-list and 
	 * logically from the iDataFeeder
	 * 
	 * @param aSubscription the thing to remove
	 * @param aAlreadyListed the data feeder aSubscription is listed in, or null to look it up
	 * @return the number of successfully deleted subscriptions
	 */
	private int DoRemoveSubscription(JDF_TSubscription aSubscription, TDataFeeder aAlreadyListed)
	{
		int ret=iPersistencyProvider.DeleteSubscription(aSubscription);
		
		//omit from the attached data feeder
		if(aAlreadyListed==null)
			aAlreadyListed=LinkDataFeeder(aSubscription,false);
		if(aAlreadyListed!=null)
			aAlreadyListed.OmitAndReconsider(aSubscription);
		
		return ret;
	}
	
	//xxxList operations : end ----------------------------------------------
	
	//datafeeder operations : begin ----------------------------------------------
	/**
	 * activate aSubscription by linking it into a suitable data feeder
	 * in fact it is better not to work with the explicitly given db subscription
	 * but with a shadow of it
	 * 
	 * @param aSubscription a valid subscription
	 */
	private void AcceptSubscription(JDF_TSubscription aSubscription)
	{
		JDF_TSubscription shadow=iPersistencyProvider.CreateShadow(aSubscription);
	    LinkDataFeeder(aSubscription,true).AddWorksFor(shadow);
		sLogger.info("Subscription activated for "+aSubscription.GetDescr());
    	
	}
 	/**
 	 * find the appropriate data feeder for aSubscription
	 * 
	 * @param aSubscription a JDF_TSubscription ( when in doubt a shadow of the original one)
	 * @param aCreateIfNotExist if there is no matching datafeeder register a new one
	 * @return the appropriate data feeder or null if not found
	 */
    private TDataFeeder LinkDataFeeder(JDF_TSubscription aSubscription, boolean aCreateIfNotExist)
    {
        TDataFeeder df=null;
		String sbsURL=aSubscription.getCanonURL();
		synchronized(iDataFeeders)
	    {
			// Feeders are keyed by canonical URL, so subscriptions whose URLs map to the same key
			// share one queue and one thread.
			df=(TDataFeeder)iDataFeeders.get(sbsURL);
			if(df==null&&aCreateIfNotExist)
			{
				df=new TDataFeeder(sbsURL, iTempDir);
				iDataFeeders.put(sbsURL,df);
			}
	    }
		return df;
    }
    
    private void UnLinkDataFeeder(TDataFeeder aObject)
    {
		synchronized(iDataFeeders)
	    {
	        iDataFeeders.remove(aObject.GetCanonURL());
	    }
    }
	
    private File CalcBackUpDirFor(JDF_TSubscription aSubscription,boolean aCreate)
    {
        File sbsBackUp=aSubscription.getBackUpDir();
        if(sbsBackUp==null)
        {
            String channelDir=null;
            if(aSubscription.isHardWired())
            {
                channelDir=aSubscription.getChannelID();
                if(channelDir==null||channelDir.length()<=0)
                {
                    // This is the fallback for a hard-wired subscription without a channel ID. The
                    // suffix of the URL with the canon URL's length is used. Example: URL
                    // "file:/out/jmf" (13 chars) and canon "/out/jmf" (8 chars) give offset 5 and
                    // "HW_/out/jmf". The line below turns that into "HW__out_jmf". If offset <= 0
                    // the name is "HW_1".
                    int offset=(aSubscription.getURL().length()-aSubscription.getCanonURL().length());
                    String xxx=offset>0?aSubscription.getURL().substring(offset):"1";
                    channelDir="HW_"+xxx;
                }
            }
            else
            {
                channelDir=aSubscription.getChannelID();
            }

            // Colons are dropped and slashes and backslashes become "_", so the channel ID yields
            // a single directory name.
            String sbsStrippedID=channelDir.replaceAll(":","").replaceAll("/","_").replaceAll("\\\\","_");
            sbsBackUp=new File(iBackUpDir,sbsStrippedID);
            aSubscription.setBackUpDir(sbsBackUp);
        }
        if(aCreate&& !sbsBackUp.exists())
            sbsBackUp.mkdirs();
        
        return sbsBackUp;
    }
    
    private int CalcNbrOfSavedMsgs(JDF_TSubscription aSubscription)
    {
        // A negative count means unknown. It is then counted once from the files in the backup dir
        // and cached on the subscription.
        int ret=aSubscription.getBackUpMsgs();
        if(ret<0)
        {
            File dir=CalcBackUpDirFor(aSubscription, true);
            File[] tmp=dir.listFiles();
            ret=(tmp!=null)?tmp.length:0;
            aSubscription.setBackUpMsgs(ret);
        }
        return ret;
    }
    
    
    //resubmit the messages kept in the back up folder of aSubscription
    private void ForwardBackUpedMessages(JDF_TSubscription aSubscription)
    {

        File sbsBackUp=CalcBackUpDirFor(aSubscription, false);
        if(sbsBackUp!=null)
        {
            File[] files2Resubmit=sbsBackUp.listFiles();
            
            if(files2Resubmit!=null)
            {
                sLogger.info("Forwarding backup-ed messages to "+aSubscription.GetDescr());
                sLogger.info(files2Resubmit.length+"messages from folder:"+sbsBackUp);
                TDataFeeder df=LinkDataFeeder(aSubscription,true);
                // Submit is synchronized on the same feeder, so no new message can get between the
                // moved backups while they are renamed and queued.
                synchronized(df)
                {
                    // move the files to the data feeder dir so there will possibly be slight changes in ordering
                    File resubmitDir=df.GetTempDir();
                    for(int i=0;i<files2Resubmit.length;i++)
                    {
                        // Each backup is renamed with the feeder's counter so it cannot clash with
                        // files already in the temp dir. A file that fails to move is set to null
                        // and not resubmitted.
                        File tmpName=new File(resubmitDir,"sig_"+df.GetCounterValue()+".jmf");
                        if(JDF_TUtl.MoveFile(files2Resubmit[i],tmpName)==null)
                            files2Resubmit[i]=tmpName;
                        else
                            files2Resubmit[i]=null;//something went wrong, do not resubmit
                    }
                    // The cached count is reset before resubmitting. Sends that fail again raise
                    // it in SendIt.
                    aSubscription.setBackUpMsgs(0);
                    for(int i=0;i<files2Resubmit.length;i++)
                    {
                        if(files2Resubmit[i]!=null)
                            df.Submit(aSubscription, files2Resubmit[i]);
                    }
                    
                }
            }
        }		    
    }
	/**
	 * queue aData for submit to the aSubscription's data feeder
	 * 
	 * if there is no data feeder for aSubscription one will be made
	 * 
	 * @param aSubscription a subscription that receives aData
	 * @param aData the message document to send
	 * 
	 * @return true if the queuing succeeded - this is by no means a guarantee of successful sending
	 */
	boolean Forward(JDF_TSubscription aSubscription, JDFDoc aData) 
	{
	    return LinkDataFeeder(aSubscription,true).Submit(aSubscription,aData);
	}
	
	//datafeeder operations : end ----------------------------------------------------------------------
	
	//ExternalIO operations : beginn ------------------------------------------------------------

	private void AddHardWiredSubscription(Element anXMLConfig)
	{
		try
		{
			JDFQuery par=JDF_TSubscription.FindJDFQuery(JDF_TUtl.WrapIntoJDFDoc(anXMLConfig));

			if(ContainsJDFSubscription(par))
			{
			    // Before Start the DB may not be ready, so hard-wired queries are buffered.
			    // PrepareStart registers them after DB subscriptions have been restored.
			    if(IsStarted()) // normal addition during session
			        RegisterSubscription(par,true);
			    else  //must be an add during start
			        iPersistencyProvider.AddHardWired(par);
			}
		}
		catch(Throwable t)
		{
			sLogger.error(this,t);
		}
	}
	
	/**
	 * parse information and add subscriptions
	 * 
	 * @param aXMLConfig a node named Subscriptions
	 */
	void ParseInfo(Element aXMLConfig)
	{
		String name =aXMLConfig.getNodeName();
		if(name.equals("Subscriptions"))
		{
			NodeList vSubscriptions = aXMLConfig.getElementsByTagName("Subscription");
			
			//per psbscription
			for(int iSbs=0;iSbs<vSubscriptions.getLength();iSbs++)
			{
				Element e1= (Element)vSubscriptions.item(iSbs);
				NodeList vJMFs = e1.getElementsByTagName("JMF");
				//per JMF-element
				for(int iJMF=0;iJMF<vJMFs.getLength();iJMF++)
				{
					Element jmf = (Element)vJMFs.item(iJMF);
					
					AddHardWiredSubscription(jmf);
				}
			}
		}
		else
		{
			sLogger.warn("not supported:"+name);
		}
	}
	
	void ParseInfo2(Element aXMLConfig)
    {
		for(Node n=aXMLConfig.getFirstChild();n!=null;n=n.getNextSibling())
		{
			if(n.getNodeType()==Node.ELEMENT_NODE)
			{
				Element elem=(Element)n;
				ExtractElementInfo(elem);
			}
		}
    }
	
	private void ExtractElementInfo(Element aXMLConfig)
	{
		if(aXMLConfig.getNodeName().equals("InMemory"))
		{
			if(JDF_TUtl.GetElTextAsInt(aXMLConfig)>0)
			{
				sInMemoryList=true;
				sLogger.info("XML-config: using in-memory subscriptions");
			}
		}
	}
		
	//ExternalIO operations : end ----------------------------------------------------------------------
	
	/**
	 * stores subscriptions either in a database or in an internal list
	 */
	private class TPersistencyProvider
	{

		private JDF_TSubscriptionDB iDB;
        private ArrayList iSubscribers=new java.util.ArrayList(10);
        private ArrayList iHardWired;
		
		private void SetDB(DB_TDB aDB)
		{
			iDB=new JDF_TSubscriptionDB(aDB);
		}
		
		private void ListDebugInfo(PrintWriter tr)
		{
           tr.print("Storage for subscriptions:");
            if(iDB == null)
           {
               tr.println("in-memory");
           }
           else
           {
               tr.println(iDB.GetDB().GetDBUrl());
           }
        }
        
        private void PrepareStart()
	    {
			if(iDB!=null)
			{
				try
				{
				    iDB.CreateExpectedDBStructure();
					
					//from now on use DB directly and initialize data feeders from DB-entries 
					IterateSubscriptions(new TInitializer(JMF_TSubscrHandler.this),null,null);
				}
				catch(Throwable t)
				{
					sLogger.error("PrepareStart Failed.",t);
					// After a DB failure the handler continues in memory. Subscriptions already
					// accepted from the DB stay linked to their feeders.
					iDB=null;  //fall back to in-memory
					sLogger.error("Falling back on in memory List");
				}
			}
			
			// Hard-wired subscriptions are registered after the DB restore, so ones still stored
			// are found and updated rather than duplicated.
			if(iHardWired!=null)
			{
			    Iterator it=iHardWired.iterator();
			    while (it.hasNext()) 
			    {
			        RegisterSubscription((JDFQuery)it.next(), true);
			    }
			    // Clearing the buffer makes any later AddHardWired start a new list.
			    iHardWired=null;
			}
	    }
        
        private synchronized void AddHardWired(JDFQuery aSubscription)
        {
            if(iHardWired==null)
                iHardWired=new ArrayList(10);
            iHardWired.add(aSubscription);
        }
        
		/**
		 * remove the hard wired db-entries; other db-entries and db connections remain
		 */
		private void Stop()
		{   //remove hw entries from db, they will be reevaluated during start
			// Hard-wired entries are deleted from the DB because the configuration registers them
			// again at the next start.
			if(iDB!=null)
			{
				try
				{
					int nrHW=iDB.DeleteHWSubscriptions();
					sLogger.info("Removing hw subscriptions:"+nrHW);
					
				}
				catch(Exception e)
				{
					sLogger.error("",e);
				}
			}
		}
		
		private JDF_TSubscription CreateShadow(JDF_TSubscription aSubscription)
		{
			JDF_TSubscription ret=aSubscription;
			// In memory, the shadow is the stored object itself. With a DB, the feeder works on a
			// separate shadow.
			if(iDB!=null)
			{
				ret=aSubscription.CreateShadow();
			}

			return ret;
		}
		
		private void IterateSubscriptions(Observer anObserver, DB_TFilterSet aFilter, JDF_ISubscriptionComplianceVerifier aComplianceEnricher)
		{

			if(iDB!=null)
			{
				iDB.IterateSubscriptions(anObserver,aFilter,aComplianceEnricher);
			}
			else
			{
				Iterator it=iSubscribers.iterator();
				while(it.hasNext())
				{
					boolean compliant=true;
					JDF_TSubscription subs=(JDF_TSubscription)it.next();
					if(aComplianceEnricher!=null)
						compliant=aComplianceEnricher.compliesWith(subs);

					if(compliant)
						anObserver.update(null,subs);
				}
			}

		}
		
		/**
		 * add a Subscription to the storage
		 * @param aSubscription a fresh JDF_TSubscription
		 */
		private void AddSubscription(JDF_TSubscription aSubscription) throws Exception
		{
		    if(this.iDB!=null)
			{
				iDB.InsertSubscription(aSubscription);
			}
			else // non DB --> store the subscription(s) in an internal list
			{
				synchronized(iSubscribers)
				{
					iSubscribers.add(aSubscription);										
				}
			}
		}
		
		/**
		 * update a Subscription to the storage
		 * @param aSubscription a fresh JDF_TSubscription
		 */
		private void UpdateSubscription(JDF_TSubscription aSubscription)
		{
		    if(this.iDB!=null)
			{
				try
				{
					iDB.UpdateSubscription(aSubscription);
				}
				catch(Exception e)
				{
					sLogger.error("",e);
				}
				
			}
		}
		
		/**
		 * remove aSbs physically from the persistency storage 
		 * 
		 * @param aSbs the thing to remove
		 * @return the number of successfully deleted subscriptions
		 */
		private int DeleteSubscription(JDF_TSubscription aSbs)
		{
			int ret=0;

			sLogger.warn("Removing Subscription "+aSbs.GetDescr());
		    if(this.iDB!=null)
			{
				try
				{
				    ret=iDB.DeleteSubscription(aSbs.getID());
				}
				catch(Exception e)
				{
					sLogger.error(this,e);
				}
			}
			else // non DB --> remove the subscription from the internal list
			{
				synchronized(iSubscribers)
				{
					if(iSubscribers.remove(aSbs))
						ret=1;
				}
			}
			return ret;
		}
		
        private void DeleteAllSubscriptions()
        {
            sLogger.warn("Removing all Subscriptions");
            if(this.iDB!=null)
            {
                try
                {
                    iDB.DeleteAllSubscriptions();
                }
                catch(Exception e)
                {
                    sLogger.error(this,e);
                }
            }
            else
            {
                synchronized(iSubscribers)
                {
                    
                    iSubscribers.clear();
                }
            }
            
        }
		/**
		 * find matching subscription in the available ('database')
		 *  
		 * this is the primary method for finding a subscription.
		 * operations pertaining to a persisted subscription always refer to this 'database' one
		 * and not to a JDF_TSubscription-shadow that is passed to a data feeder. 
		 * 
		 * @param aSubscription the subscription to look for
		 * @return a subscription or null if there is no subscription for aSubscription
		 */
		private JDF_TSubscription FindSubscription(JDF_TSubscription aSubscription)
		{
		    JDF_TSubscription ret=null;
		    if(iDB!=null)
		    {
		        try
		        {
		            // In the DB a subscription is matched by URL and channel ID. The in-memory
		            // branch below relies on JDF_TSubscription.equals instead.
		            ret=iDB.FetchSubscription(aSubscription.getURL(),aSubscription.getChannelID());
		        }
		        catch(Throwable t)
		        {
		            sLogger.debug("",t);
		        }
		    }
		    else // non DB --> search the internal list
		    {
		        synchronized(iSubscribers)
		        {
		        	Iterator it=iSubscribers.iterator();
		        	while (ret==null&&it.hasNext()) 
		        	{
		        		JDF_TSubscription bizzar=(JDF_TSubscription)it.next();
		        		if(bizzar.equals(aSubscription))
		        			ret=bizzar;
		        	}
		        }
		    }
		    return ret;
		}
		
		private int RemoveSubscriptionsByChannelID(String aChannelID)
		{
			int ret=0;
			
			if(iDB!=null)
			{
				try
				{
					// Each subscription matched by the filter is removed from the DB and from its
					// feeder by the observer.
					TSubscrRemover iter=new TSubscrRemover(JMF_TSubscrHandler.this);
					IterateSubscriptions(iter,iDB.MakeFilterByChannelID(aChannelID),null);
					ret=iter.getNumberRemoved();
				}
				catch(Exception e)
				{
					sLogger.error("",e);
				}				
			}
			else
			{
			    // Matches are collected first because removing them changes iSubscribers, which
			    // must not happen while it is being iterated.
			    ArrayList obsolete=new ArrayList(10);
			    synchronized(iSubscribers)
				{
                    Iterator it=iSubscribers.iterator();
				    while(it.hasNext()) 
				    {
				        JDF_TSubscription sbs=(JDF_TSubscription)it.next();
				        if(aChannelID.equals(sbs.getChannelID()))
				        {
				            obsolete.add(sbs);
				        }
				    }
				    
					ret=RemoveInMemSubscriptions(obsolete.iterator());	
				}
			}
			
			return ret;
		}
		
		private int RemoveSubscriptionsByUrl(String aUrl)
		{
			int ret=0;
			
			if(iDB!=null)
			{
				try
				{
					TSubscrRemover iter=new TSubscrRemover(JMF_TSubscrHandler.this);
					IterateSubscriptions(iter,iDB.MakeFilterByUrl(aUrl),null);
					ret=iter.getNumberRemoved();
				}
				catch(Exception e)
				{
					sLogger.error("",e);
				}				
			}
			else
			{
			    ArrayList obsolete=new ArrayList(10);
			    synchronized(iSubscribers)
				{
                    Iterator it=iSubscribers.iterator();
				    while(it.hasNext()) 
				    {
				        JDF_TSubscription sbs=(JDF_TSubscription)it.next();
				        if(aUrl.equals(sbs.getURL()))
				        {
				            obsolete.add(sbs);
				        }
				    }
				    
					ret=RemoveInMemSubscriptions(obsolete.iterator());	
				}
			}
			
			return ret;
		}
		
		private int RemoveInMemSubscriptions(Iterator anTBDIt)
		{
			TSubscrRemover r=new TSubscrRemover(JMF_TSubscrHandler.this);
			synchronized(iSubscribers)
			{
				while(anTBDIt.hasNext())
					r.update(null,anTBDIt.next());
			}
			return r.getNumberRemoved();
		}

	}
    	
	/**
	 * observer removing each iterated JDF_TSubscription and counting the removals
	 */
	private static class TSubscrRemover implements Observer
	{
		private JMF_TSubscrHandler iSubscrHandler;
		private int iRemoved=0;

		TSubscrRemover(JMF_TSubscrHandler anOwner)
		{
			super();
			iSubscrHandler=anOwner;
		}
	   	int getNumberRemoved()
	   	{
	   		return iRemoved;
	   	}
        
		public void update(Observable o, Object arg)
		{
			JDF_TSubscription sbs=(JDF_TSubscription)arg;
			iRemoved+=iSubscrHandler.DoRemoveSubscription(sbs,null);
		}
	}
    
	/**
	 * iterator used to initially register JDF_TSubscriptions to DB-storage
	 */
	private static class TInitializer implements Observer
	{
		private JMF_TSubscrHandler iSubscrHandler;

		TInitializer(JMF_TSubscrHandler anOwner)
		{
			super();
			iSubscrHandler=anOwner;
		}
	   	
		public void update(Observable o, Object arg)
		{
			JDF_TSubscription sbs=(JDF_TSubscription)arg;
			iSubscrHandler.AcceptSubscription(sbs);			
			sLogger.info("DB-Restored subscription:"+sbs.GetDescr());
		}
	}
		
	/**
	 * queues the messages for one destination and sends them from its own thread
	 */
	private class TDataFeeder implements Runnable
	{
		private String iCanonURL;
		private Thread iThread;
		private SimpleQueue iQueue;
		private boolean iContinue=true;
        private File iTempDir;
        private ArrayList iWorksFor; //subscriptions served by this feeder
		private int iCounter=0;
		private String iPostFix=null;
	
		TDataFeeder(String aURL, File aBaseTmpDir)
		{
			super();
			iCanonURL=aURL;
			iWorksFor=new ArrayList(10);
			iQueue=new SimpleQueue(50, 10);
			iQueue.StartWorking();
		}

		String GetCanonURL()
		{
			return iCanonURL;
		}
		
		private File GetTempDir()
		{
			if(iTempDir==null)
			{
			    // The temp subdir comes from the canon URL. For example, "/out/jmf" becomes
			    // "_out_jmf".
			    String subdir=iCanonURL.replaceAll(":","").replaceAll("/","_");
			    iTempDir = new File(JMF_TSubscrHandler.this.iTempDir,subdir);
                iTempDir.mkdirs();
			}
			return iTempDir;
		}

		/**
		 * The timestamp suffix is taken at the first call and then kept. Only the counter grows,
		 * so the third name reads "<timestamp>_3".
		 */
		private synchronized String GetCounterValue()
		{
			iCounter++;
			if(iPostFix==null)
				iPostFix=(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
				
			return iPostFix+"_"+iCounter;
		}

		/**
		 * decide if we should continue working for aForSubscr
		 * @param aForSubscr
		 * @return false if this is already a corpse
		 */
		boolean ReconsiderWorkingFor(JDF_TSubscription aForSubscr)
		{
		    // A feeder keeps serving a subscription while fewer than sMaxSentFail messages are
		    // backed up for it. With the default of 300, a subscription holding 299 saved messages
		    // is kept, and one holding 300 is dropped.
		    return CalcNbrOfSavedMsgs(aForSubscr)< sMaxSentFail;
		}
		
		synchronized void AddWorksFor(JDF_TSubscription aSubscr)
		{
			iWorksFor.add(aSubscr);
		}

        synchronized void OmitAndReconsider(JDF_TSubscription aSubscr)
        {
            // RemoveWorksFor returns false whenever the list ends up empty, even if aSubscr was
            // never in it. The feeder is then dropped from iDataFeeders and stopped, so the next
            // LinkDataFeeder for this URL creates a new one.
            if(RemoveWorksFor(aSubscr)==false)
            {
                UnLinkDataFeeder(this);
                Stop();
            }
        }
        
		private synchronized boolean RemoveWorksFor(JDF_TSubscription aSubscr)
        {
		    int aPos=iWorksFor.indexOf(aSubscr);
		    if(aPos>-1) 
		        iWorksFor.remove(aPos);
            return iWorksFor.size()>0;
        }
		
		/**
		 * add aData to the queue
		 * 
		 * @param aData file to submit or JDFDoc to write into a file to submit
		 * @return true if aData was queued
		 */
		synchronized boolean Submit(JDF_TSubscription aForSubscr, Object aData) 
		{		
		    // A stopped feeder refuses new data. Start below only resets iContinue for a feeder
		    // that was never stopped, so a stopped feeder is not revived here.
		    if(iContinue==false)
		        return false;
		    File msgFile=null;
			try
			{
				if(aData instanceof File)
				{
					msgFile=(File)aData;
				}
				else if(aData instanceof JDFDoc)
				{
					JDFDoc doc=(JDFDoc)aData;
					File dir=GetTempDir();
					msgFile=new File(dir,"sig_"+GetCounterValue()+".jmf");
					doc.write2File(msgFile.toString(),2,true);
				}
			}
			catch(Throwable t)
			{
				sLogger.error(this, t);
				msgFile=null;
			}
			
			if(msgFile!=null)
			{
				// The sending thread is started lazily, on the first data that is queued.
				Start();
				// SendIt reads index 0 as the subscription and index 1 as the file, so this order
				// must be kept.
				iQueue.AddQueueEntry(new SimpleQueueEntry(new Object[]{aForSubscr,msgFile}));		
				return true;
			}
			return false;
		}

		private void Start()
		{
			if(iThread==null)
			{
				iContinue=true;
				sLogger.info(" starting feeder for Subscription "+iCanonURL);
				iThread=new Thread(this,"TDataFeeder_"+iCanonURL);
				iThread.setDaemon(true);
				iThread.start();
			}
		}
		
	
		synchronized void Stop()
		{
			iContinue=false;
			iQueue.StopWorking();
			notifyAll();
		}
		
		synchronized void WaitUntilDone(long aMillis)
		{
			while(iThread!=null)
			{
				try
				{
					// With aMillis > 0 this waits at most once and returns even if the thread is
					// still running. Only aMillis == 0 waits until run clears iThread.
					wait(aMillis);
					if(aMillis>0)
						break;
				}
				catch(Throwable t)
				{
					// keep waiting
				}
			}
		}
		
		public void run()
		{
		    // Sends entries until the queue goes inactive or PullFromQueue reports
		    // SimpleQueueNotActiveException. An empty head entry does not end the loop.
		    for(boolean workListEntry=true;workListEntry&&iQueue.IsActive();workListEntry=PullFromQueue()); 
			
			// there might be last moment adds which will not be noticed by a simple break out of the loop
			if(iQueue.IsEmpty()==false)
			{
				iQueue.StartWorking();
				while(iQueue.IsEmpty()==false)
				    PullFromQueue(); //this might spit out unmet messages entries
			}
			
			synchronized(this)
			{
				// Clearing iThread under the lock and notifying lets WaitUntilDone return.
				iThread=null;
				notifyAll();
			}
			sLogger.warn("DataFeeder stopped for "+iCanonURL);
		}
		
		private boolean PullFromQueue()
		{
			boolean ret=true;
			
		    try
            {
                SimpleQueueEntry entry = iQueue.GetHeadEntry();
                if(entry!=null)
                    SendIt((Object[])entry.GetTaskDescription());
            }
            catch (SimpleQueueNotActiveException e)
            {
                // Returning false ends the run loop.
                ret=false;
            }
		    catch(Throwable e)
            {
                sLogger.error(this,e);
            }
		    return ret;
		}

		private void SendIt(Object[] aDat) throws Exception
		{
			JDF_TSubscription sbs=(JDF_TSubscription)aDat[0];
			File theFile=(File)aDat[1];
			String url=sbs.getURL();

			sLogger.debug("Forwarding to "+url);

			String err=null;

			// At debug level the file is copied rather than moved, so sent messages stay in the
			// temp dir for inspection.
			if(sLogger.isDebugEnabled()) 
				err=JDF_TUtl.CopyFile2URL(theFile,url);
			else
				err=JDF_TUtl.MoveFile2URL(theFile, url);
				
			if(err!=null)
			{
				sLogger.error("Forwarding failed to "+url+":"+err );
				
				boolean reconsider=ReconsiderWorkingFor(sbs);
				
				// The backup dir is created even when the subscription is about to be dropped. In
				// that case the whole dir is deleted again, together with any messages saved
				// earlier.
				File sbsBackUp=CalcBackUpDirFor(sbs,true);
				if(reconsider==false)
				{
				    sLogger.error("Omitting unreliable subscriber:"+sbs.GetDescr());
				    JDF_TUtl.DeleteFile(sbsBackUp);
					DoRemoveSubscription(sbs, this);
				}
				else	 
				{  
				    // The counter is raised before saving, so it also counts a message whose save
				    // fails.
				    sbs.incBackUpMsgs();
					File tillFail=new File(sbsBackUp,theFile.getName());
					if(sLogger.isDebugEnabled())
						sLogger.debug("Saving msg in "+tillFail+"for:"+sbs.GetDescr());
					
					String err2 =null;
					if(sLogger.isDebugEnabled())
						err2=BG_TUtils.CopyFile(theFile,tillFail,false);
					else
						err2= JDF_TUtl.MoveFile(theFile,tillFail);

					if(err2!=null)
						sLogger.error("Unable to save msg in " + tillFail);
					else
						sLogger.warn("Kept msg in " + tillFail);
				}
			}
			else // successful forwarding
			{
				sLogger.debug("Forwarded to " + url);
				// A hard-wired subscription gets its backed-up messages resent only after a later
				// send succeeds. The count is read from the shadow, whose cached value is the one
				// that SendIt changes.
				if(sbs.isHardWired()&&CalcNbrOfSavedMsgs(sbs)>0) //here it is important to operate on the shadow
					ForwardBackUpedMessages(sbs);	
			}
		}
		
	}
    
	/**
	 * @return the appropriate handler for the type of aMessage<br>
	 */
	public JMF_IMessageHandler GetHandler(JDFPMessage aMessage)
	{
	    return new THandler();
	}

	
	
	
	
	private class THandler extends JMF_IMessageHandler
	{

		/**
		 * @see com.dorviza.jdf.core.JMF_IMessageHandler#handle()
		 */
		public JDFPResponse handle() throws JDF_ENotSupportedException
		{
			String mType=this.getMessage().getType();

			JDFMessage jdfElem=getMessage().getMessage();
			sLogger.debug("JMF_TSubscrHandler.THandler:handle for "+mType);
			// The return code is preset to 0, so every message type, including unknown ones,
			// answers with success unless changed later.
			this.getResponse().getResponse().setReturnCode(0);
			if(sCmds[sCStopPCh].equals(mType) )
			{
				JDFStopPersChParams persistentQuery = jdfElem.getStopPersChParams(0);
				if(persistentQuery!=null)
				{
					String id=persistentQuery.getChannelID();
					// Empty attribute values are treated as absent.
					if(id!=null&&id.length()<=0)
						id=null;
					
					String devID=persistentQuery.getDeviceID();
					if(devID!=null&&devID.length()<=0)
						devID=null;
					
					String url=persistentQuery.getURL();
					if(url!=null&&url.length()<=0)
						url=null;
	
					// Channel ID takes precedence over URL. With neither given, nothing is removed
					// and the code stays 0.
					if(id!=null)
						RemoveSubscriptionsByChannelID(id);
					else if(url!=null)
						RemoveSubscriptionsByUrl(url);
				}
		    }
		    else if(sQueries[sQEvents].equals(mType))
		    {
		    	// Events queries only get the default response
		    }
		    else if(sKnownMessages.equals(mType))
		    {
		        AddKnownMessages(sCmds, sQueries);
		    }
		    else if (JDFMessage.EnumType.KnownSubscriptions.getName().equals(mType))
            {
                handleKnownSubscriptions(jdfElem, getResponse().getResponse());
            }
			return getResponse();
		}
		
	}

    private void handleKnownSubscriptions(final JDFMessage jdfElem, final JDFResponse jdfResponse)
    {
        final JDFSubscriptionFilter filter=jdfElem.getSubscriptionFilter();
        
        IterateSubscriptions(new Observer() {
            
            public void update(Observable o, Object arg)
            {
                JDF_TSubscription sub=(JDF_TSubscription)arg;
                // Without a filter, every stored subscription is listed.
                if(filter!=null)
                {
                    String cid=filter.getChannelID();
                    if(cid!=null&&!cid.isEmpty())
                    {
                        if(!sub.getChannelID().equals(cid))
                            return;
                    }
                    VString messageTypes = filter.getMessageTypes();
                    // An empty type list in the filter matches any message type.
                    if(messageTypes!=null&&!messageTypes.isEmpty() && !messageTypes.contains(sub.getType()))
                        return;
                }
                JDFSubscriptionInfo newChild = jdfResponse.appendSubscriptionInfo();
                newChild.setChannelID(sub.getChannelID());
                JDFQuery query=sub.getPersistentQuery();
                if(query!=null)
                    newChild.setSenderID(query.getSenderID());
                newChild.setMessageType(sub.getType());
                newChild.setFamily(JDFMessage.EnumFamily.Signal.getName());
                newChild.setJobID(sub.getJobID());
                newChild.setJobPartID(sub.getJobPartID());
                newChild.appendSubscription().setURL(sub.getURL());
            }
        }, null, null);
    }

    //misc methods: beginn ------------------------------------------------------------
	
	private static JDFDoc WrapIntoJDFDoc(JDFQuery aQuery)
	{
	    JDFDoc doc=null;
	    try
	    {
	        doc=new JDFDoc("JMF");
	        JDFJMF jmf=doc.getJMFRoot();
	        aQuery.inlineRefElements(null, null, false); //this will be otherwise lost eventually pertaining to jdfdoc
	        jmf.copyElement(aQuery,null);
			jmf.setSenderID(aQuery.getSenderID());
	    }
	    catch(Throwable t)
		{
	        sLogger.error(JMF_TSubscrHandler.class, t);
		}
		return doc;
	}
	
	/**
	 * The canonical URL is the key that groups subscriptions onto one data feeder. It returns null
	 * when aURL has no scheme, and RegisterSubscription then refuses the subscription.
	 */
	private static String MakeCanonURL(String aURL) throws Exception
	{
		String ret=null;
		URI uri=new URI(aURL);
		String scheme=uri.getScheme();

		if(scheme!=null)
		{
			if(scheme.startsWith("file")) // make sure locally available file-destinations are existing 
			{  
				// For file destinations only the path is kept, and the directory is created if
				// missing. A failure to create it is logged but does not refuse the subscription.
				ret=uri.getPath(); //just the path should suite for now
				try
				{
					File fileDest = new File(uri);
					
					if(fileDest.exists()==false)
						fileDest.mkdirs();
				}
				catch(Throwable e)
				{
				    sLogger.error("Subscription failure.",e);
				}
			}
			else if(scheme.startsWith("http"))
			{
			    //test, if we can locate destination
			    InetAddress addr=InetAddress.getByName(uri.getHost());
			    ret="http://"+addr.getHostAddress();
			}
			else
				ret=scheme; //other schemes are taken without verifying the destination
		}
			
		return ret;
	}
	
	void ListDebugInfo(PrintWriter tr)
	{
		Iterator itdf= iDataFeeders.entrySet().iterator();
		iPersistencyProvider.ListDebugInfo(tr);
		tr.println("DataFeeders:");
		while (itdf.hasNext()) 
		{
		    Map.Entry me = (Map.Entry) itdf.next();
		    TDataFeeder df=(TDataFeeder)me.getValue();
			tr.println("URL:"+df.GetCanonURL());
			tr.println("Subscriptions:");
			int aCount=0;
			// The list of subscriptions is read without the feeder's lock.
			for (JDF_TSubscription sub : (ArrayList<JDF_TSubscription>) df.iWorksFor)
			{
				aCount++;
				tr.println(" " + aCount + ":");
				tr.println(sub.GetDescr());
			}
				
			tr.println("-----------");
		}

	}

    public void setProxyProvider(JDF_TProxyProvider aProvider)
    {
    }

    public void setDeviceManagerFactory(DeviceManagerFactory aFactory)
    {
    }

  private boolean iStarted=false;
  private T_TName iIntTempl;
  /**
   * These defaults apply until SetTempDir and SetBackUpDir replace them.
   */
  private File iTempDir=new File("c:\\temp\\subscrtemp");
  private File iBackUpDir=new File("c:\\temp\\subscr");
  private Hashtable iDataFeeders;
  private TPersistencyProvider iPersistencyProvider;
}
