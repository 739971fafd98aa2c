/*
 * Serves incoming JMF messages for the diagnostics tool by handing out a fresh handler for each
 * one. The handler logs the message and picks a branch by its element class. A ReturnQueueEntry
 * command is reported through the QM_TFW singleton as a property change plus an event that depends
 * on the URL scheme. KnownMessages and SubmissionMethods queries fill in the prepared response.
 * Acknowledges and other message kinds produce null, and unsupported command or query types throw
 * JDF_ENotSupportedException.
 */
package com.dorviza.jdf.qmon;

import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoSubmissionMethods;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.jmf.JDFAcknowledge;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFKnownMsgQuParams;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFMessageService;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFReturnQueueEntryParams;
import org.cip4.jdflib.jmf.JDFSubmissionMethods;

/**
 * a factory for message handlers <p>
 * a handler will be called while receiving a JMF message
 */
public class QM_TJMFMsgHandlerFac implements JMF_IMessageHandlerFactory
{
  private static Logger sLogger=Logger.getLogger(QM_TJMFMsgHandlerFac.class);
  private static String sLineSep=System.getProperty("line.separator");
  private final static String sQEReturn="ReturnQueueEntry";
  private final static String sQSubmMeths="SubmissionMethods";
  private final static String sQKnownMsgs="KnownMessages";

/**
 * we have to do that
 * @param pDevicemanager
 */
public void setDeviceManagerFactory(DeviceManagerFactory pDevicemanager){
}


/**
 * we have to do that
 * @param pProxyProvider
 */
public void setProxyProvider(JDF_TProxyProvider pProxyProvider)
{
}


/**
 * must implement
 * @param pMsg
 * @return JMF_IMessageHandler
 */
public JMF_IMessageHandler GetHandler(JDFPMessage pMsg){
  // The message argument is not inspected, and no state is shared between handlers.
  return new THandler();
}


private class THandler extends JMF_IMessageHandler
{

/**
 * ctor
 */
THandler(){
  super();
}

/**
 * our job
 * @return JDF_PResponse
 */
public JDFPResponse handle() throws JDF_ENotSupportedException{
  // The type string picks the command or query case, while the element class below picks which of
  // the three handlers runs.
  String lTyp=this.getMessage().getType();
  JDFMessage lMsg=this.getMessage().getMessage();
  JDFCommand lCom= null;
  JDFQuery lQu= null;
  JDFAcknowledge lAck=null;
  String sep="===================================================";
  System.out.println(sep);

  final StringBuffer lSB=new StringBuffer(500);
  lSB.append("Handling incoming JMF message ....");
  lSB.append(sLineSep+sLineSep);
  lSB.append(JDF_TUtl.Node2String(lMsg,true));
  lSB.append(sLineSep);
  sLogger.info(lSB.toString());

  // Any other message kind leaves all three null, so handle returns null.
  if(lMsg instanceof JDFCommand){
    lCom=(JDFCommand)lMsg;
  }else if(lMsg instanceof JDFQuery){
    lQu=(JDFQuery)lMsg;
  }else if(lMsg instanceof JDFAcknowledge){
    lAck=(JDFAcknowledge)lMsg;
  }

  JDFPResponse lResp=null;
  if(lCom!=null){
    lResp=HandleCommand(lTyp,lCom);
  }else if(lQu!=null){
    lResp=HandleQuery(lTyp);
  }else if(lAck!=null){
    lResp=HandleAcknowledge(lTyp,lAck);
  }


  sLogger.info("QM_TJMFMsgHandlerFac.THandler done.");
  System.out.println(sep);

  return lResp;
}

/**
 * handles a ReturnQueueEntry command; other commands are not supported
 * @return always null
 * @param pTyp
 * @param pCom
 */
private JDFPResponse HandleCommand(String pTyp,JDFCommand pCom){
  JDFPResponse lResp=null;
  // Stays empty when there is no HTTP parameter map or no myId parameter. Only the first myId
  // value is used.
  String lMyId="";
  try{
    // A failed cast or lookup is caught and printed, so a missing context only loses the request
    // id.
    Map lParamMap  = (Map)GetContextObj("Http.ParameterMap");
    if(lParamMap!=null){
      String lIds[] =(String[])lParamMap.get("myId");
      if(lIds!=null){
        lMyId=lIds[0];
        sLogger.info("    triggered for my req:"+lMyId);
      }
    }
  }catch (Throwable ex){
    ex.printStackTrace();
  }
  if(sQEReturn.equals(pTyp)){
    // Only the first ReturnQueueEntryParams element is read.
    JDFReturnQueueEntryParams lRet=pCom.getReturnQueueEntryParams(0);
    VString lAborted= lRet.getAborted();
    if(lAborted!=null&&lAborted.size()>0){
      // aborted entries are not handled
    }
    String lUrl=lRet.getURL();
    sLogger.info("ReturnJMF: received <"+lUrl+">");
    // Pairs the request id with the returned URL, and listeners receive this pair as the new
    // value.
    String lDat[]= new String[2];
    lDat[0]=lMyId;
    lDat[1]=lUrl;
    QM_TFW.GetInstance().SubmitPropertyChange("JMFReturned", Boolean.FALSE, lDat);
    if(lUrl!=null && lUrl.length()>0){
      int lCol= lUrl.indexOf(':');
      String lProt=lCol<=0 ? "cid:" : lUrl.substring(0,lCol+1);
      if("cid:".equals(lProt)){
        // The cid reference is resolved against the related MIME parts into a file, which is
        // published as event "ou".
        File lFile=com.dorviza.jdf.core.JDF_TUtl.CidURL2File(lUrl, getRelatedFiles());
        sLogger.info("ReturnJMF: received into file "+lFile);
        QM_TFW.GetInstance().SubmitEv("ou",lFile,null);
      }else if("file:".equals(lProt)|| "http:".equals(lProt) || "ftp:".equals(lProt)){
        sLogger.info("ReturnJMF: planning to fetch "+lUrl);
        // Remote URLs are not fetched here; they are posted as "faou" with the request id for a
        // later fetch.
        QM_TFW.GetInstance().SubmitEv("faou",lUrl,lMyId);
      }else{
        sLogger.info("TJMFMsgHandlerFac.THandler:unsupported protocol "+lProt);
      }
    }else{
      sLogger.info("ReturnJMF:error: No JDF attached for "+lMyId);
      // Adds a note to the URL slot before the same pair is reported as an error.
      lDat[1]+=";no jdf attached/referred";
      QM_TFW.GetInstance().SubmitPropertyChange("JMFReturnedError", Boolean.FALSE, lDat);
    }
  }else{
    throw new JDF_ENotSupportedException("QM_TJMFMsgHandlerFac: command not supported (yet):"+pTyp);
  }
  // Always null, because lResp is never assigned, so commands get no response document.
  return lResp;
}

/**
 * handles KnownMessages and SubmissionMethods queries
 * @param pTyp
 * @return the response
 */
private JDFPResponse HandleQuery(String pTyp){
  // Null when no response wrapper exists. The SubmissionMethods branch dereferences it, so that
  // branch needs a response.
  JDFResponse lResp= getResponse()!=null ? this.getResponse().getResponse() : null;

  if(sQKnownMsgs.equals(pTyp)){
    JDFMessage lMsg=this.getMessage().getMessage();
    boolean lListCom=true;
    boolean lListQu=true;

    // Without KnownMsgQuParams both flags stay true, and everything handled here is advertised.
    JDFKnownMsgQuParams lPars=lMsg.getKnownMsgQuParams(0);
    if(lPars!=null){
      lListCom=lPars.getListCommands();
      lListQu=lPars.getListQueries();
    }

    if(lListCom){
      // ReturnQueueEntry is advertised as the only command, matching HandleCommand.
      JDFMessageService lMS= this.getResponse().getResponse().appendMessageService();
      lMS.setCommand(true);
      lMS.setType(sQEReturn);
    }
    if(lListQu){
      // The two queries advertised are exactly the two handled by this method.
      JDFMessageService lMS= this.getResponse().getResponse().appendMessageService();
      lMS.setQuery(true);
      lMS.setType(sQKnownMsgs);

      lMS= this.getResponse().getResponse().appendMessageService();
      lMS.setQuery(true);
      lMS.setType(sQSubmMeths);
    }
  }else if(sQSubmMeths.equals(pTyp)){
    // A method is enabled only when its user property equals "1". A missing or any other value
    // disables it.
    String lYes="1";
    boolean lFiles=lYes.equals(QM_TFW.GetInstance().GetUsrProperty("sm.file"));
    boolean lMime=lYes.equals(QM_TFW.GetInstance().GetUsrProperty("sm.mime"));
    boolean lHttp=lYes.equals(QM_TFW.GetInstance().GetUsrProperty("sm.http"));
    boolean lFtp=lYes.equals(QM_TFW.GetInstance().GetUsrProperty("sm.ftp"));
    // The element is appended even when no method is enabled, leaving it without packaging or
    // schemes.
    JDFSubmissionMethods lSM=lResp.appendSubmissionMethods();
    if(lMime){
      Vector lPackaging=new Vector(2);
      lPackaging.addElement(JDFAutoSubmissionMethods.EnumPackaging.MIME);
      lSM.setPackaging(lPackaging);
    }
    // Schemes are added in the order http, file, ftp. For example, sm.http="1" and sm.ftp="1" give
    // "http ftp".
    Vector lUrSl= new Vector(3);
    if(lHttp){
      lUrSl.addElement("http");
    }
    if(lFiles){
      lUrSl.addElement("file");
    }
    if(lFtp){
      lUrSl.addElement("ftp");
    }
    if(lUrSl.size()>0){
      lSM.setURLSchemes(new VString(lUrSl));
    }
  }else{
    throw new JDF_ENotSupportedException("QM_TJMFMsgHandlerFac: query not supported (yet):"+pTyp);
  }
  // Returns the wrapper whose response element was filled above.
  return getResponse();
}

/**
 * acknowledges are ignored
 * @param pTyp
 * @return null
 * @param pAck
 */
private JDFPResponse HandleAcknowledge(String pTyp,JDFAcknowledge pAck){
  // we won't support it
  return null;
}

} // handler inner class


}
