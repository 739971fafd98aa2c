package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

import org.cip4.jdflib.auto.JDFAutoNotification;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFCustomerInfo;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFNodeInfo;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.VJDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.pool.JDFResourceLinkPool;
import org.cip4.jdflib.resource.JDFNotification;
import org.cip4.jdflib.resource.JDFProcessRun;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.util.JDFDate;

/**
 * This is the parent class for all JDF processing classes.
 * It keeps track of the node's status and audits, reads the input resources
 * and writes the output resources of the node.
 */
//-------------------------------------------------------
//--                                                  ---
//-- Class for JDF handling
//--                                                  ---
//-------------------------------------------------------
public abstract class JDFPProcess extends JDF_IHandler{

  //-------------------------------------------------------
  //--                                                  ---
  //-- Private Data
  //--                                                  ---
  //-------------------------------------------------------
  protected String iTaskNam;
  /**
   * Only UpdateProcess reads this, to reach the root node; it must be set before that call.
   */
  protected JDFDoc iDoc = null;                  // the JDF doc object
  /**
   * Created by the first EndRun and reused by later calls, so repeated EndRun calls update one
   * ProcessRun audit.
   */
  private JDFProcessRun iPrun;

  //-------------------------------------------------------
  //--                                                  ---
  //-- Public data
  //--                                                  ---
  //-------------------------------------------------------
  public String	iAuthor = "Esko-Graphics JDF Processor";// the JDF Author string
  public String	iID = "";                // the JDF ID
  public String iType = "";              // The nodes type ID (e.g. Fold)
  public String	iJobID = "";             // the JDF job ID (= same as JDFNode jobID)
  public String iJobPartID = "";         // the JDF job part ID
  public JDFElement.EnumVersion
      iVersion = JDFElement.EnumVersion.Version_1_2;             // the JDF Version
  public String iDescName = "";          // the JDF name
  public String iDescription = "";       // the JDF Description
  public String iJobDescription = "";    // the JDF JobDescription Comment
  public String iAuditor = null;         // The auditor that was doing this file's audits

  //-------------------------------------------------------
  //--                                                  ---
  //-- Some methods to overwrite to support all IO functions
  //--                                                  ---
  //-------------------------------------------------------

  /**
   * Handles the given node and then runs Process().
   * @param pNod JDFNode The JDFNode object reflecting the content of the JDF file.
   * @param pFil the JDF_TFileContext object used by certain processes to point to the 
   * physical file location of the JDF file
   */
  @Override
	public void Handle( JDFNode pNod, JDF_TFileContext pFil ) {
    // The handler state (iNod and the rest) is set by the parent first, so Process can use it.
    super.Handle(pNod, pFil);
    Process();	  // Do your job
  }
 
  /**
   * Returns null when no factory is set.
   */
  public JDFPProcess MakeProcess(JDFNode pNod){
	  JDFPProcess p=null;
	  if(iFac!=null)
		  p=iFac.MakeProcess(pNod);
	  return p;
  }

  public abstract void Process();
  
  /**
   * Only the first key counts; null means nothing to wait for.
   */
  protected String GetKeyToWaitFor() {
	  String key = null;
	  String[] keys = GetKeysToWaitFor();
	  if (keys != null && keys.length > 0) key = keys[0];
	  return key;		
  }
  
  protected String[] GetKeysToWaitFor(){
	  return getKeysToWaitFor(iNod,iTaskNam);
  }

  public boolean UpdateProcess() {

    if (iNod == null)
      return (false);

    // A null ID stops the update before any node attribute is changed; the other fields are
    // skipped individually when null.
    if (iID == null)
      return (false);
    iNod.setID(iID);

    if (iDescName != null)
      iNod.setDescriptiveName(iDescName);

    if (iJobID != null)
      iNod.setJobID(iJobID);

    if (iJobPartID != null)
      iNod.setJobPartID(iJobPartID);

    // The comment goes on the document root, not on iNod, and a new one is appended on every call;
    // iDoc must be non-null here.
    if (iJobDescription != null) {
      JDFComment comment = iDoc.getJDFRoot().appendComment();
      comment.setName("JobDescription");
      comment.setTextContent(iJobDescription);

    }

    if (iAuditor != null)
      iNod.setAttribute("EG:Auditor",iAuditor);

    return (true);
  }

  //-------------------------------------------------------
  //--                                                  ---
  //-- Public functions
  //--                                                  ---
  //-------------------------------------------------------
  
  /**
   * Returns the JDF document of this process.
   * @return JDFDoc The JDFDoc object. 
   */
  public JDFDoc getJDFDoc() {
    return (iDoc);
  }

  /**
   * Write the JDF object to a file.
   * @param pTar The path of the target file.
   * @return boolean Returns TRUE when everything went well and the file is created otherwise it returns FALSE.
   */
  public boolean Write2File( String pTar ) {
    if (pTar == null)
      return (false);
    return (Write2File(new File(pTar)));
  }

  /**
   * Write the JDF object to a Java File object.
   * @param pTar the target file.
   * @return return TRUE if the file write worked otherwise FALSE
   */
  public boolean Write2File( File pTar ) {
    boolean res = false;
    if (iDoc == null)
      return (res);
    if (pTar == null)
      return (res);
    try {
      // The indent and flag arguments are passed through to the library writer unchanged.
      iDoc.write2File(pTar.toString(), 2, false);
      // Success is judged by the file existing afterwards, so a stale file left at that path also
      // counts as success.
      res = pTar.exists();
    }
    catch (Throwable e) {
       sLogger.error("Write2File failed for:" + pTar,e);
      res = false;
    }

    return (res);
  }

  /**
   * Are all required input resources at hand being available?
   * @return boolean True when all input reffered resources are Available otherwise false.
   */
  public boolean ReadyToExecute() {
    boolean readyToExecute = false;

    // Requires iNod to be set; a missing status throws here.
    int status = iNod.getStatus().getValue();
    if (status == JDFElement.EnumNodeStatus.Ready.getValue() || 
        status == JDFElement.EnumNodeStatus.Waiting.getValue()) {
      JDFResourceLinkPool resolp = iNod.getResourceLinkPool();
      if (resolp == null)
        return (false);

      // Every input resource must be Available; one not Available makes the node not ready.
      VElement velInLinks = resolp.getInOutLinks(JDFResourceLink.EnumUsage.Input, true, null, null);
      if (velInLinks == null)
        return (false);

      for (int i = 0; i < velInLinks.size(); i++) {
        JDFResourceLink inLink = (JDFResourceLink)velInLinks.elementAt(i);
        if ( inLink == null )
          continue;
        JDFResource inResource = inLink.getTarget();
        if (inResource == null) {
          String s = "Reference not found for:" + JDF_TUtl.Node2String(inLink);
          sLogger.warn("ReadyToExecute:jdf file problem:" + s);
          // A dangling input link is treated as a broken file and thrown, not reported as not
          // ready.
          throw new IllegalArgumentException(s);
        }
        JDFResource.EnumResStatus esUnv = inResource.getResStatus(false);
        if (!esUnv.equals(JDFResource.EnumResStatus.Available))
          return (false);
      } // for (int i = 0; i < velInLinks.size(); i++)
      readyToExecute = true;
    }
    else if (status == JDFElement.EnumNodeStatus.InProgress.getValue()
        && GetKeyToWaitFor() != null){
    	readyToExecute = true;
    }
    return (readyToExecute);
  }

  /**
   * Returns the current status of the JDFNode node
   * @return EnumNodeStatus the JDF Node Status value
   * @see JDFElement.EnumNodeStatus applies to this javadoc
   */
  public JDFElement.EnumNodeStatus GetStatus() {
	  if(iNod!=null)
		  return iNod.getStatus();
	  // Without a node, Aborted is reported instead of null.
	  return JDFElement.EnumNodeStatus.Aborted;
 
  }

  /**
   * Establish the correct values and status of a JDFNode object before the calling 
   * agent do its job.
   * @return void
   */
  public void StartRun() {
    // The audit pool is only ensured to exist here; no audit is written at start.
    iNod.setStatus(JDFElement.EnumNodeStatus.InProgress);

    JDFAuditPool apAuditPool = iNod.getAuditPool();
    if (apAuditPool == null)
      apAuditPool = iNod.appendAuditPool();
    if (apAuditPool == null)
      return;

    sLogger.debug(iTaskNam+":StartRun");
      
  }

  /**
   * Appends an end audit with a certain end status value.
   * @param pWriteVal the status value being an enumeration constant in EnumNodeStatus
   * @return void
   * @see JDFElement.EnumNodeStatus applies to this javadoc.
   */
  public void EndRun( JDFElement.EnumNodeStatus pWriteVal ) {
    
    sLogger.debug(iTaskNam+":EndRun:"+pWriteVal);
    iNod.setStatus(pWriteVal);

    // Only the first call creates the ProcessRun; its own EndStatus is then overwritten below on
    // every call.
    if ( iPrun == null ){
      JDFAuditPool apAuditPool = iNod.getAuditPool();
      if (apAuditPool == null)
        apAuditPool = iNod.appendAuditPool();
      if (apAuditPool == null)
        return;
  
      iPrun = apAuditPool.addProcessRun(pWriteVal, iAuthor, null);
    }
    if (iPrun != null) {
        JDFDate d=new JDFDate();
        iPrun.setTimeStamp(d);    	
    	iPrun.setAgentName(iMiscInfoProvider.GetAgentName());
    	iPrun.setAgentVersion(iMiscInfoProvider.GetAgentVersion());
    	iPrun.setEndStatus(pWriteVal);
    	iPrun.setEnd(d);
    	JDFAttributeMap m=new JDFAttributeMap();
    	// The start time comes from the first notification found by FindWaitForNtf; the empty map
    	// is passed as the match filter.
    	JDFNotification[] a=JDFPProcess.FindWaitForNtf(iNod, m);
    	if(a!=null)
    		try {
    			// Start is only set when such a notification exists; otherwise the run keeps no
    			// Start.
    			iPrun.setStart(a[0].getTimeStampDate());
			} catch (Exception e) {				
				e.printStackTrace();
			}
    }
  }

  /**
   * Appends an end audit with a certain end status value.
   * @param pWriteVal the name of the status value in EnumNodeStatus
   * @return void
   * @see JDFElement.EnumNodeStatus applies to this javadoc.
   */
   public void EndRun( String pWriteVal ) {
   
    // An unknown name yields whatever getEnum returns for it, which is then written as the node
    // status.
    JDFElement.EnumNodeStatus sta = JDFElement.EnumNodeStatus.getEnum(pWriteVal);
    EndRun(sta);
  }

  /**
   * Add an audit entry to the node contained in Notification object
   * @param pNot the JDFPNotification object which will be included in the JDF audit pool
   * @return boolean Returns TRUE if all went fine otherwise false.
   */
  public boolean AddAuditPoolNotification( JDFPNotification pNot ) {

    if (iNod == null)
      return (false);

    // pNot must be non-null.
    return (pNot.StoreNotification(iNod));
  }

  /** 
   * Gets the notifications of the audit pool of the node
   * @return Vector a Vector of Hashtable object containing the entries of all the audits in the node.
   */
  public Vector GetAuditPoolNotifications() {
    Vector vNotify = new Vector();
    JDFNotification notify = null;

    // the Notifications elements
    JDFAuditPool auditPool = iNod.getAuditPool();
    if (auditPool == null)
      return (vNotify);

    // Only direct Notification children are collected; other audit types are skipped by element
    // name.
    JDFElement[] notify_array = (JDFElement[])auditPool.getChildElementArray();
    if (notify_array == null || notify_array.length == 0)
      return (vNotify);

    for (int i = 0; i < notify_array.length; i++) {
      JDFElement element = notify_array[i];
      if (element.getNodeName().equals("Notification") == false)
        continue;
      notify = (JDFNotification)element;
      Hashtable commentHash = new Hashtable();
      commentHash.put("Class", notify.getClassJDF().getName());
      String str = notify.getAttribute("Author");
      if (str != null)
        commentHash.put("Author", str);

      str = notify.getTimeStamp() == null ? null : notify.getTimeStamp().getDateTimeISO();
      if (str != null)
        commentHash.put("Time", str);

      // Only the first comment of each notification is reported.
      JDFComment comment = notify.getComment(0);
      if (comment != null) {
        str = comment.getText();
        commentHash.put("Comment", str);
      }
      vNotify.addElement(commentHash);
    }
    return (vNotify);
  }

  /**
   * Create a JDFAutoNotification object to be notified and other person or process can view what this process or object has done.
   * @param pClass the notification statuses Info, Warning, Error etc. being an enumeration constant in EnumClass. 
   * @param pStr the String array of comments that is associated with the notification; each string becomes one comment.
   * @param pVSkip the part maps passed to the audit pool; an empty map vector is used when null
   * @return JDFNotification the JDFNotification object created and added to the process auditpool.
   * @see JDFNotification applies to this javadoc.
   * @see JDFAutoNotification.EnumClass applies to this javadoc.
   */
public JDFNotification NotifyRun( JDFAutoNotification.EnumClass pClass, String[] pStr, VJDFAttributeMap pVSkip ) {
	    JDFNotification notification = null;

    if (pStr != null) {
	      for (int i = 0; i < pStr.length; i++)
	        sLogger.debug("NotifyRun:Message=" + pStr[i]);
    	
    }
    // the audit data
    JDFAuditPool auditPool = iNod.getAuditPool();
    if (auditPool == null)
      auditPool = iNod.appendAuditPool();
    if (auditPool == null)
      return (notification);

    // An empty map vector adds the notification to the whole node.
    if (pVSkip == null)
      pVSkip = new VJDFAttributeMap();

    // The task name is used as author both here and below, not iAuthor.
    notification = auditPool.addNotification(pClass, iTaskNam, pVSkip);
    if (notification != null) {
      notification.setAuthor(iTaskNam);
      notification.setTimeStamp(new JDFDate());
      notification.setAgentName(iMiscInfoProvider.GetAgentName());
      notification.setAgentVersion(iMiscInfoProvider.GetAgentVersion());
      // Comments are unnamed; each string becomes one comment carrying the agent name and version.
      AppendComments(notification,pStr,false,iMiscInfoProvider.GetAgentName(),iMiscInfoProvider.GetAgentVersion());
    }

    return (notification);
  }
	
  /**
   * 
   * @param pNot the Jdf notification we are setting the stuff to
   * @param pStr a string Array with the comment texts
   * @param Named boolean, if <code>true</code>, the comment names are set
   */
  @Deprecated
  protected static void AppendComments(JDFAutoNotification pNot, String[] pStr, boolean Named) {
	  // Agent name and version are left null on the comments.
	  AppendComments(pNot,pStr,Named,null,null);
  }
  /**
   * Appends one comment per string; when Named is set, the comment is also named
   * after its text and the following string is skipped.
   * @param pNot the Jdf notification we are setting the stuff to
   * @param pStr a string Array with the comment texts
   * @param Named boolean, if <code>true</code>, the comment names are set
   * @param agentName the agent name set on each comment
   * @param agentVersion the agent version set on each comment
   */
  protected static void AppendComments(JDFAutoNotification pNot, String[] pStr, boolean Named, String agentName, String agentVersion) {
     String substr;
      JDFComment comment;
      int i;
      
      if (pNot == null) return;
      
      if (pStr==null) return;
      
      // With Named set, j advances by two, so each comment is named after its own text and the
      // next string is skipped; a list of {"a","b","c"} gives comments "a" and "c".
      for ( int j=0; j < pStr.length; ) {
                i = j;
	        // Characters illegal in XML are replaced before the text reaches the document.
	        substr = JDF_TUtl.replaceIllegalXMLCharacters(pStr[i]);
	        	
       		comment = pNot.appendComment();
       		if(comment!=null){
       			comment.setAgentName(agentName);
       			comment.setAgentVersion(agentVersion);
       		}
	        if(comment!=null)
        	        comment.appendText(substr);
	        j++;
    	        if(Named){
	              if (comment!=null)
                	      comment.setName(substr);
	              j++;
  	    }
     }
  }
  
  /**
   * Create a JDFAutoNotification object to be notified and other person or process can view what this process or object has done.
   * @param pClass the notification statuses Info, Warning, Error etc. being an enumeration constant in EnumClass. 
   * @param pStr the comment text associated with the notification.
   * @return JDFNotification the JDFNotification object created and added to the process auditpool.
   * @see JDFNotification applies to this javadoc.
   * @see JDFAutoNotification.EnumClass applies to this javadoc.
   */
  public JDFNotification NotifyRun( JDFAutoNotification.EnumClass pClass, String pStr ) {
    String[] strarr = new String[1];
    strarr[0] = pStr;
    // A null pStr still yields one entry, passed on as null.
    return (NotifyRun(pClass, strarr, null));
  }

  /**
   * Create a JDFAutoNotification object to be notified and other person or process can view what this process or object has done.
   * @param pClass the name of the notification class
   * @param pStr the comment text associated with the notification
   */
  public void NotifyRun( String pClass, String pStr ) {
    // Nothing is returned here, unlike the other overloads.
    NotifyRun(JDFAutoNotification.EnumClass.getEnum(pClass), pStr);
  }
   
  /**
   * Create a JDFAutoNotification object to be notified and other person or process can view what this process or object has done.
   * @param e the exception object what went wrong
   * @return JDFNotification the JDFAutoNotification object created and added to the process auditpool.
   * @see JDFNotification applies to this javadoc.
   */
  public JDFNotification NotifyRun(Exception e ) {
    String[] strarr = new String[1];
    strarr[0] = e.toString();
    // Any exception passed here is recorded with class Fatal.
    return (NotifyRun(JDFNotification.EnumClass.Fatal, strarr, null));
  }
  
	  


  /**
   * Builds up and returns the CustomerInfo structure contained in JDF input file.
   * @return JDFPCustInfo the custinfo structure; null is returned on errors
   * @see JDFPCustInfo applies to this javadoc
   */
  protected JDFPCustInfo GetCustInfo() {

    // get custinfo
    JDFCustomerInfo custInfo = iNod.getRoot().getCustomerInfo();
    if (custInfo == null)
      return (null);

    // fill the structure
    JDFPCustInfo customerInfo = new JDFPCustInfo();
    customerInfo.MakeCustInfo(custInfo);
    return (customerInfo);
  }

  /**
   * Builds up and returns the NodeInfo structure contained in JDF input file.
   * @return JDFPNodeInfo the nodeinfo structure; null is returned on errors
   * @see JDFPNodeInfo applies to this javadoc
   */
  protected JDFPNodeInfo GetNodeInfo() {

    // get nodeinfo
    JDFNodeInfo nodeInfo = iNod.getInheritedNodeInfo(null);
    if (nodeInfo == null)
      return (null);

    // fill the structure
    JDFPNodeInfo _nodeInfo = new JDFPNodeInfo();
    _nodeInfo.MakeNodeInfo(nodeInfo);
    return (_nodeInfo);
  }

  /**
   * Returns the Output directory (i.e. the Directory property in Runlist:RunList resource).
   * @return String the output dir; null is returned on any error
   */
  protected String GetOutputDir() {

    // check if we can find the RunList property
    JDFResourceLinkPool resolp = iNod.getResourceLinkPool();
    if (resolp == null)
      return (null);

    VElement velOutLinks = resolp.getInOutLinks(JDFResourceLink.EnumUsage.Output, true, null, null);
    if (velOutLinks == null)
      return (null);

    VElement velRunListInout = JDFResourceLinkPool.resourceVector(velOutLinks, "RunList");

    // Zero or several output RunLists both yield null.
    if (velRunListInout.size() != 1)
      return (null);

    JDFRunList runList = (JDFRunList)velRunListInout.elementAt(0);
    String outdir = runList.getDirectory(); // the output dir
    return (outdir);
  }

  /**
   * Returns the input run list of the node when there is exactly one available input RunList.
   * @return the JDFPRunList object, or null if there is none or more than one
   * @see JDFPRunList applies to this javadoc
   */
  public JDFPRunList GetInputRunList() {
    Vector vRunList = GetInputRunLists(); 
    // Null is returned both when no list is found and when there is more than one.
    if (vRunList != null && vRunList.size() == 1)
      return (JDFPRunList)vRunList.elementAt(0);
    return null;
  }

  /**
   * Builds up and returns the input JDFPRunList objects of the contained JDFNode object.
   * Returns null when the links are missing or any input RunList is not Available.
   * @return Vector object with a JDFPRunList for each input JDFRunList linked to this node.
   * @see JDFPRunList applies to this javadoc
   */
  protected Vector GetInputRunLists() {
    Vector vRunlists = new Vector();

    // check if we can find the RunList property
    JDFResourceLinkPool resolp = iNod.getResourceLinkPool();
    if (resolp == null)
      return (null);

    // get all the links linking to input resources
    VElement velInputLinks = resolp.getInOutLinks(JDFResourceLink.EnumUsage.Input, true, null, null);
    if (velInputLinks == null)
      return (null);

    // get all the RunList objects linked to these input links
    VElement velInputRunLists = null;
    velInputRunLists = JDFResourceLinkPool.resourceVector(velInputLinks, "RunList");

	for ( int i = 0; i < velInputRunLists.size(); i++ ) {
			
			JDFResource runlist = (JDFResource)velInputRunLists.elementAt(i);
			// check if there are any pending runlists
			JDFResource.EnumResStatus resStat = runlist.getResStatus(false);
			// A single RunList not yet Available voids the whole result, so callers get null, not
			// a partial list.
			if (!resStat.equals(JDFResource.EnumResStatus.Available))
				return null;	        
	
        vRunlists.addElement(new JDFPRunList((JDFRunList)runlist));
	} // for ( int i = 0; i < velRunLists.size(); i++ )

    return (vRunlists);
  }

  /**
   * Puts a list of files back into the JDF doc into the input or output runlist.
   * <p>
   * @param runList JDFPRunList object holding the runlist info
   * @param bInput true for the input runlist, false for the output runlist
   * @return String null upon success otherwise an error message
   */
  private String PutRunList(JDFPRunList runList,boolean bInput) {
    String msg = null;

    // check if we can find the RunList property
    JDFResourceLinkPool resolp = iNod.getResourceLinkPool();
    if (resolp == null)
      return ("No ResourcPool in " + iID);

    // get all the links linking to input or output resources
    VElement velInOutLinks = resolp.getInOutLinks(bInput? JDFResourceLink.EnumUsage.Input: JDFResourceLink.EnumUsage.Output, true, null, null);
    if (velInOutLinks == null)
      return ("No InOutLinks in ResourcePool in " + iID);

    // get all the RunList objects linked to these links
    VElement velRunListInout = JDFResourceLinkPool.resourceVector(velInOutLinks, "RunList");
    // The message covers both zero and several RunLists.
    if (velRunListInout.size() != 1)
      return ("No RunList in InOutLinks in ResourcePool in " + iID);
    
    JDFResource runList1 = (JDFResource)velRunListInout.elementAt(0);
    JDFResource.EnumResStatus resStat = runList1.getResStatus(false);
    // Only an Unavailable RunList is filled; filling it then marks it Available, so a second put
    // on the same node fails here.
    if (!JDFResource.EnumResStatus.Unavailable.equals(resStat))
      return ("Status(!=Unavailable) of First Resource in RunList in InOutLinks in ResourcePool in " + iID);
    
    runList.PutInResource((JDFRunList)runList1);
    runList1.setResStatus(JDFResource.EnumResStatus.Available,false);
    
    return msg;
  }

  /**
   * Puts a list of files back into the JDF doc into the output runlist.
   * <p>
   * @param runList JDFPRunList object holding the output runlist info
   * @return String null upon success otherwise an error message
   */
  protected String PutOutputRunList(JDFPRunList runList, boolean separateRunLists) {
	  // separateRunLists is not used; the call is the same as the deprecated overload.
	  return      PutRunList(runList,false);
  }

  /**
   * Puts a list of files back into the JDF doc into the input runlist.
   * <p>
   * @param runList JDFPRunList object holding the input runlist info
   * @return String null upon success otherwise an error message
   */
  protected String PutInputRunList(JDFPRunList runList,boolean separateRunLists) {
	  return PutRunList(runList,true);
  }

  /**
   * Puts a list of files back into the JDF doc into the output runlist.
   * <p>
   * @param runList JDFPRunList object holding the output runlist info
   * @return boolean true upon success otherwise false
   */
  @Deprecated
  protected boolean PutOutputRunList(JDFPRunList runList) {
	  return PutRunList(runList,false) == null;
  }

  
  /**
   * Puts a list of files back into the JDF doc into the input runlist.
   * <p>
   * @param runList JDFPRunList object holding the input runlist info
   * @return boolean true upon success otherwise false
   */
  @Deprecated
  protected boolean PutInputRunList(JDFPRunList runList) {
	  return PutRunList(runList,true) == null;
  }

  /**
   * Appends a Created audit for the node.
   */
  public void NotifyCreated(){
  	
    JDFAuditPool pool = iNod.getCreateAuditPool();
    if (pool == null)
      return;

    pool.addCreated(iAuthor, iNod);
  }
  
  protected static String StrReplace(String s, String pattern, String replacement)
  { int pos0 = 0;
    String result = "";
    while (true)
    { int pos1 = s.indexOf(pattern, pos0);
      if (pos1 < 0)
      { result += s.substring(pos0);
        return result;
      }
      result += s.substring(pos0, pos1) + replacement;
      pos0 = pos1 + pattern.length();
    }
  }
  
  
  // converts URL to UNC name
  public static String URLtoUNC(String url)
  {
	  String UNCName = "";
	  // Returns an empty string for null or non-file URLs.
	  if(url != null && url.startsWith("file:"))
	  {
		  try{
	    		URI iURL=new URI(url);
	    		String path = iURL.getPath();
	    		String hostname = iURL.getHost();
	    		// For machines accessible via hostname. Depending on
	    		// hostname being explicity resolvable ...
	    		if (hostname != null) UNCName="\\\\" + hostname + StrReplace(path, "/", "\\");
	    		}
	    	catch (Exception e){}
	    	
	    	// UNC name using drive letter, do it the good old BGTurl way ...
	    	if (UNCName.length() > 0) return UNCName;
	    	try
	    	{ 
	    		File f = JDF_TUtl.FileURL2File(url);
	    		BG_TURL t = BG_TURL.LocalToBG_TURL(f.toString());
	    		UNCName = t.LocalName(true); // propably \\<localmachine>\...
	    	}
	    	catch (Exception exc)
	    	{ 
	    	}
	  }
	  return UNCName;
  }

  // converts UNC to URL
  public static String UNCtoURL(String UNCName)
  {
	  String url = "";
	  // For machines accessible via hostname ONLY
	  if(UNCName.startsWith("\\\\"))
	  {
        url = "file://" + BG_TURL.ToHex( StrReplace(UNCName.substring(2), "\\", "/") );
	  }
	  return url;
  }
}
