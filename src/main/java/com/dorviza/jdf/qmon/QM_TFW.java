/*
 * Runs the QMon tool: main turns command-line options into one mode, sets up log4j, then either
 * starts the queue-monitor window or runs a one-shot command (submit a queue entry, post a JMF
 * file, a MIME file or a folder, unpack or pack a MIME file). In monitor mode a single QM_TFW
 * wraps a JMF web interface and opens frames, each with its own model and subscription model, and
 * acts as the PropertyChangeSupport source those models listen to. Events are not fired directly:
 * SubmitEv and SubmitPropertyChange queue Hashtables that one daemon thread drains, so property
 * changes and URL opening run off the caller's thread. Closing the last frame stops the web
 * interface and the queue, and user settings are cached from and written back to a properties file
 * under the user's .qmon folder.
 */
package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.jdf.clt.JDF_TMimePacker;
import com.dorviza.jdf.clt.JMF_TMimePoster;
import com.dorviza.jdf.core.JDF_TMimeHandler;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_TController;
import com.dorviza.jdf.core.JMF_TWebInterface;
import com.dorviza.jdf.jmf.sender.JMFSender;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFrame;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;

/**
 Framework class for QmonUI
 **/
public class QM_TFW extends PropertyChangeSupport implements BG_IFreeable, WindowListener{
  /**
   * Assigned only inside InitLog4j, so it stays null if log4j setup throws before the getLogger
   * call; the event thread's catch block uses it.
   */
  private static Logger sLogger;
  /**
   * Command value for a queued property change; the event thread answers it by calling
   * firePropertyChange with the queued prop, old and new values.
   */
  private static final String sFPC = "fpc";
  /**
   * Queued with a File in P1; the event thread opens that file's path.
   */
  static final String sOpenURL = "ou";
  /**
   * Queued with a URL string in P1 and a target file name in P2; the event thread fetches the URL
   * if needed and then opens the result.
   */
  static final String sFetchAndOpenURL = "faou";
  /**
   * The event thread's run loop here has no branch for this value or the two that follow.
   */
  static final String sINTQEJMFReturned = "JMFReturned";
  static final String sINTQEJMFReturnedError = "JMFReturnedError";
  static final String sSignalReceived = "sr";
  /**
   * Set only by Monitor, so it is null in every command-line mode other than the monitor.
   */
  private static QM_TFW sInstance;
  
  public static QM_TFW GetInstance(){return sInstance;}
  
  private JMF_TWebInterface iJMFWebInterface;
  private TEvHandler iEvHandler;
  
  
  /**
   * Frames currently open; StartFr adds, FrameClosed removes, and an empty list triggers Stop.
   */
  private ArrayList iFrames = new ArrayList(10);
  /**
   * Never decremented, so each frame gets distinct names even after others close: the first frame
   * uses model prefix "0_" and subscription name "QmonFrame0", the next "1_" and "QmonFrame1".
   */
  private int iCounter = 0;
  
  /**
   * The web interface doubles as the source bean, so PropertyChangeEvents fired by the event
   * thread report it as their source.
   */
  QM_TFW(JMF_TWebInterface aJMFWebInterface){
    super(aJMFWebInterface);
    iJMFWebInterface = aJMFWebInterface;
    iEvHandler = new TEvHandler("QM_TFW.EventHandler");
  }
  
  //---------------------------------------------------------------------------
  public void BGFree(){
    // Drops only the reference; the queue is not stopped here, and Stop's null check keeps it
    // usable afterwards.
    iEvHandler = null;
    System.out.println("QM_TFW->BGFree");
  }
  
  //---------------------------------------------------------------------------
  
  
  private static void InitLog4j(){
    // System property log4j reads for its configuration URL; when it is already set it wins over
    // every file lookup below.
    String lProperty = "log4j.configuration";
    String lPropValue = null;
    
    try{
      lPropValue = System.getProperty(lProperty);
      if(lPropValue != null){
        // A plain path is made into a file: URI, so "conf/log.properties" becomes a file URI
        // resolved against the working directory.
        if(!lPropValue.startsWith("file:")){
          lPropValue = new File(lPropValue).toURI().toASCIIString();
        }
      } else {
        // Attempt to find a configuration file before using the basic configurator
        String lLog4jlFileName = "qmonlog4j.properties";
        
        // First check the user folder
        File lUser = new File(System.getProperty("user.home"), "Esko");
        File lLog4jFile = new File(lUser, lLog4jlFileName);
        if (lLog4jFile.exists()) {
          lPropValue = lLog4jFile.toURI().toASCIIString();
        } else {
          // If not found, check the com_win folder
          String lRoot = BG_TUtils.CalcRoot(null);
          File lRootCom_Win = new File(lRoot, "com_win");
          File lLog4jFileInRoot = new File(lRootCom_Win, lLog4jlFileName);
          if (lLog4jFileInRoot.exists()) {
            lPropValue = lLog4jFileInRoot.toURI().toASCIIString();
          } else {
            // If not found in either, check the class loader
            URL lLog4jURL = QM_TFW.class.getClassLoader().getResource("com_win/" + lLog4jlFileName);
            if (lLog4jURL != null) {
              lPropValue = lLog4jURL.toURI().toASCIIString();
              
            } else {
              // If still not found, check the system class loader
              lLog4jURL = ClassLoader.getSystemResource("com_win/" + lLog4jlFileName);
              if (lLog4jURL != null) {
                lPropValue = lLog4jURL.toURI().toASCIIString();
              }
            }
          }
        }
      }
      // Only the system property is set here; log4j reads it when the first Logger is requested at
      // the getLogger call below, so the property must be in place before that call, and ignoreTCL
      // tells log4j not to use the thread context class loader.
      if(lPropValue != null){
        System.out.println("log4j: using "+lPropValue);
        Properties lP = System.getProperties();
        lP.put(lProperty, lPropValue);
        lP.put("log4j.ignoreTCL","true");
      } else {
        System.out.println("log4j: using basic configurator.");
        BasicConfigurator.configure();
      }
      sLogger = Logger.getLogger(QM_TFW.class);
      sLogger.info("Starting QMon");
      
    } catch(Throwable t){
      // Any failure, including URI conversion errors, is printed and startup goes on without a
      // logger.
      System.out.println("Problem initializing log4j:"+t.getMessage());
    }
  }
  //---------------------------------------------------------------------------
  private void Start(){
    // The handler starts before the first frame so that events queued while the frame is built are
    // processed.
    iEvHandler.Start();
    StartFr();
  }
  //---------------------------------------------------------------------------
  private void Stop(){
    // Both references can be null: the web interface when Monitor failed to build it, the handler
    // after BGFree.
    if(iJMFWebInterface!=null)
      iJMFWebInterface.Stop();
    if(iEvHandler!=null)
      iEvHandler.Stop();
  }
  //---------------------------------------------------------------------------
  private  static final void CenterWindow(Window a){
    Dimension lSS = a.getToolkit().getScreenSize();
    Dimension lSz = a.getSize();
    // Integer centering: with a 1920x1080 screen and an 800x600 frame the location is (560, 240);
    // the frame size comes from its constructor.
    a.setLocation((lSS.width -lSz.width)/2,(lSS.height-lSz.height)/2);
  }
  //---------------------------------------------------------------------------
  JFrame StartFr(){
    // Each frame gets its own messenger, model and subscription model, all sharing the one web
    // interface.
    QM_TMsger lMsger = new QM_TMsger("QMon");
    QM_TModel lModel = new QM_TModel(lMsger,iJMFWebInterface,iCounter+"_");
    QM_TModelSubscr lModelS = new QM_TModelSubscr("QmonFrame"+iCounter,lMsger,iJMFWebInterface);
    this.addPropertyChangeListener(lModel);// model listens for EventSource
    lModelS.SetEventSource(this);         // modelS triggers EventSource
    JFrame lFrame = new QM_TFrame(lModel,lModelS);
    iFrames.add(lFrame);
    iCounter++;
    //Show the frame
    CenterWindow(lFrame);
    // Registering this class lets windowClosing route back to FrameClosed, which undoes the
    // registrations made here.
    lFrame.addWindowListener(this);
    lFrame.setVisible(true);
    return lFrame;
  }
  
  //------------------------------------------------------------------------------
  private void FrameClosed(QM_TFrame a){
    a.removeWindowListener(this);
    // Unhooks the frame's model so queued property changes no longer reach a closed frame.
    removePropertyChangeListener(a.GetModel());
    iFrames.remove(a);
    // Once the last frame is gone the web interface and queue stop, and the daemon event thread
    // leaves its loop.
    if(iFrames.size()<=0)
      Stop();
  }
  public void windowClosed(WindowEvent e){ }
  public void windowOpened(WindowEvent e){ }
  public void windowDeactivated(WindowEvent e){}
  public void windowIconified(WindowEvent e){}
  public void windowDeiconified(WindowEvent e){ }
  public void windowActivated(WindowEvent e){}
  /**
   * Only closing is handled; the cast holds because only StartFr registers this listener, and only
   * on QM_TFrame instances.
   */
  public void windowClosing(WindowEvent e){
    QM_TFrame lFr = (QM_TFrame)e.getWindow();
    FrameClosed(lFr);
  }
  //------------------------------------------------------------------------------
  
  void SubmitEv(String a,Object p1,Object p2){
    // Null parameters are left out because Hashtable rejects null values; the run loop reads P1
    // and P2 by key.
    Hashtable lHt = new Hashtable(4);
    lHt.put("cmd",a);
    if(p1!=null)
      lHt.put("P1",p1);
    if(p2!=null)
      lHt.put("P2",p2);
    
    iEvHandler.Submit(lHt);
  }
  
  void SubmitPropertyChange(String aName,Object aOld,Object aNew){
    // Old and new values go straight into the Hashtable, so both must be non-null or put throws
    // NullPointerException.
    Hashtable lHt = new Hashtable(4);
    lHt.put("cmd",sFPC);
    lHt.put("prop",aName);
    lHt.put("old",aOld);
    lHt.put("new",aNew);
    iEvHandler.Submit(lHt);
  }
  //------------------------------------------------------------------------------
  private static JMF_TWebInterface MakeJMFWebInterface(InputStream aConfigStream, int aPort) {
    // The millisecond timestamp gives each start its own jmf_ subfolder under the tmp folder.
    String lTimeStamp =  new SimpleDateFormat( "yyyyMMddHHmmssSSS" ).format( new Date() );
    
    File lQMonRoot = new File(System.getProperty("user.home"), ".qmon");
    File lQMonTmpdir = new File(lQMonRoot, "tmp");
    File lQMonWebRoot = new File(lQMonRoot, "webroot");
    
    File lWebInterfaceTmpDir = new File(lQMonTmpdir, "jmf_" + lTimeStamp);
    
    // The whole tmp folder is wiped at every start and recreated; Monitor calls this before
    // constructing QM_TFW, whose event handler also creates the same folder.
    JDF_TUtl.DeleteFile(lQMonTmpdir);
    if (!lQMonTmpdir.exists()) {
      lQMonTmpdir.mkdirs();
    }
    
    if (!lQMonWebRoot.exists()) {
      lQMonWebRoot.mkdirs();
    }
    
    // The template carries a "dataroot" entry pointing at the webroot folder URI; if defining it
    // fails, the trace is printed and the interface gets the template without it.
    T_TName lTName = new T_TName();
    try {
      lTName.Define("dataroot", T_TName.sName, T_TName.sTable);
      lTName.SetValue("dataroot", lQMonWebRoot.toURI().toASCIIString());
    } catch (Throwable t) {
      t.printStackTrace();
    }
        
    // The controller gets its own fresh template rather than the one holding dataroot.
    JMF_TController lJMFController = new JMF_TController(new T_TName(), null);
    lJMFController.SetTempDir(lWebInterfaceTmpDir);
    
    JMF_TWebInterface lJMFWebInterface = new JMF_TWebInterface(lJMFController);
    // The port is applied even when it is 0; only a nonzero port is announced.
    if (aPort != 0) {
      System.out.println("WebServer will be bound to " + aPort);
    }
    lJMFWebInterface.SetTemplate(lTName);
    lJMFWebInterface.SetIp("");
    lJMFWebInterface.SetPort(aPort);
    lJMFWebInterface.SetTempDir(lQMonTmpdir);
    // The stream may be null when no JDFP.xml was found, and Monitor closes it right after this
    // method returns, so it has to be read before then.
    lJMFWebInterface.AddConfigStream(aConfigStream);
    
    // Signals for the "subscriptions" key are handed to a QM_TSubscriptionDataHandler.
    lJMFController.AddSignalListenerFactory("subscriptions", new QM_TSubscriptionDataHandler());
    
    return lJMFWebInterface;
  }
  //------------------------------------------------------------------------------
  String GetUsrProperty(String a){
    // Returns null for a key that was never saved or when the file is missing.
    return(GetUsrProperties().getProperty(a));
  }
  //------------------------------------------------------------------------------
  void SaveUsrProperty(String aKey, String aValue){
    // Each save rewrites the whole file at once, not just the changed key.
    GetUsrProperties().put(aKey,aValue);
    SaveUsrProperties();
  }
  //------------------------------------------------------------------------------
  private Properties iUsrProps;
  /**
   * Loaded once and cached; a missing file yields an empty set, and a load error leaves whatever
   * was read before it.
   */
  private Properties GetUsrProperties(){
    if(iUsrProps==null){
      iUsrProps = new Properties();
      File lFl = GetUsrPropertiesFile();
      if(lFl.exists()){
        try{
          iUsrProps.load(new FileInputStream(lFl));
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    return iUsrProps;
  }
  //------------------------------------------------------------------------------
  private void SaveUsrProperties(){
    File lFl = GetUsrPropertiesFile();
    try{
      // Stores every cached entry, so keys loaded from the file are written back along with new
      // ones.
      GetUsrProperties().store(new FileOutputStream(lFl),null);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  //------------------------------------------------------------------------------
  private static File GetUsrPropertiesFile(){
    // Creates the .qmon folder as a side effect so that saving never fails on a missing parent
    // folder.
    File lHome = new File(System.getProperty("user.home"), ".qmon");
      if (!lHome.exists())
        lHome.mkdirs();
      
    File lPropFlPath = new File(lHome,"qm_tframe");
    return lPropFlPath;
  }
  //------------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  private class TEvHandler implements Runnable{
    private String iName;
    private SimpleQueue iQueue;
    private Thread iThread = null;
    private File iTmpDir;
    
    TEvHandler(String aName){
      iName = aName;
      iQueue = new SimpleQueue(40,10);
      
      // Files fetched over http or ftp are written here before being opened.
      File lHome = new File(System.getProperty("user.home"), ".qmon");
      iTmpDir = new File(lHome,"tmp");
      if (!iTmpDir.exists())
        iTmpDir.mkdirs();
    }
    //----------------------------------------------------------------------------
    void Start(){
      iQueue.StartWorking();
      // A thread is made only when none is running; calling Start again only reactivates the
      // queue, and run resets iThread on exit so a later Start can make a new one.
      if(iThread==null){
        iThread = new Thread(this,iName);
        // Daemon, so the worker alone never keeps the JVM alive.
        iThread.setDaemon(true);
        iThread.start();
      }
    }
    //----------------------------------------------------------------------------
    void Stop(){
      // Only marks the queue inactive; the loop ends when IsActive turns false or GetHeadEntry
      // throws SimpleQueueNotActiveException.
      iQueue.StopWorking();
    }
    //----------------------------------------------------------------------------
    void Submit(Hashtable aHt){
      iQueue.AddQueueEntry(new SimpleQueueEntry(aHt));
    }
    //----------------------------------------------------------------------------
    public void run(){
      boolean lWorking = true;
      while(lWorking && iQueue.IsActive()){
        try{
          Exception lExc = null;
          String lMsg = null;
          // A null entry leaves nothing to do and the loop checks the queue again.
          SimpleQueueEntry lQE = iQueue.GetHeadEntry();
          if(lQE!=null){
            Hashtable lHt = (Hashtable)lQE.GetTaskDescription();
            String lCmd = (String)lHt.get("cmd");
            if(sFPC.equals(lCmd)){
              String lProp = (String)lHt.get("prop");
              Object lOld = lHt.get("old");
              Object lNew = lHt.get("new");
              // Listeners, the frame models, are called on this worker thread rather than on the
              // Swing event thread.
              firePropertyChange(lProp,lOld,lNew);
            } else if(sOpenURL.equals(lCmd)) {
              File lSource = (File) lHt.get("P1");
              try{
                // Errors opening the file are printed so the loop keeps running.
                QM_TUtl.OpenURL(lSource.toString());
              } catch(Exception e) {
                e.printStackTrace();
              }
            } else if(sFetchAndOpenURL.equals(lCmd)) {

              String lSource = (String)lHt.get("P1");
              String lFname = (String)lHt.get("P2");
              
              String lProt = lSource.substring(0, lSource.indexOf(':')+1);
              File lResultFile = null;
              
              // A file: URL is opened in place without copying.
              if ("file:".equals(lProt))
                lResultFile = JDF_TUtl.FileURL2File(lSource);
              else if ("http:".equals(lProt)) {
                // "job1" becomes "job1.jdf"; a later fetch under the same name overwrites the
                // earlier download.
                if (!lFname.endsWith(".jdf"))
                  lFname = lFname + ".jdf";
                
                lResultFile = new File(iTmpDir, lFname);
                JDF_TUtl.HttpURL2File(lSource, lResultFile);
              } else if ("ftp:".equals(lProt)) {
                if (!lFname.endsWith(".jdf"))
                  lFname = lFname + ".jdf";
                
                lResultFile = new File(iTmpDir, lFname);
                
                try {
                  // An ftp failure is printed, and the open step below still runs on the target
                  // file.
                  JDF_TUtl.FtpURL2File(new URI(lSource), lResultFile);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              
              try{
                QM_TUtl.OpenURL(lResultFile.toString());
              } catch(Exception e) {
                e.printStackTrace();
              }

            }
          }
        } catch (SimpleQueueNotActiveException lNAE){
          // An inactive queue ends the loop; any other exception is logged and the loop goes on.
          lWorking = false;
        }catch (Exception e) {
          sLogger.error(this,e);
        } finally {
        }
      }
      // Cleared so a later Start creates a fresh thread.
      iThread=null;
    }
    //----------------------------------------------------------------------------
  }
  //------------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  public static void main(String[] aArgs) {
    // Options may come in any order and unknown ones are ignored; the last mode option given wins,
    // and "mon" is the default when none is given.
    int lI = 0;
    int lPort = 0;
    String lMode = "mon";

    File lConfig = null;
    String lSub = null;
    String lPost = null;
    String lReturnUrl = null;
    String lServer = null;
    String lFlUrl = null;
    String lDirUrl = null;
    String lOutDir = null;
    while(lI < aArgs.length){
      String lArg = aArgs[lI++];
      if (lArg.startsWith("-jdfp=")) {
        lConfig = new File(lArg.substring(6));
      }  else if (lArg.startsWith("-submit=")) {
        lSub = lArg.substring(8);
        lMode = "sub";
      }  else if (lArg.startsWith("-post=")) {
        lPost = lArg.substring(6);
        lMode = "post";
      }  else if (lArg.startsWith("-postmime=")) {
        lFlUrl = lArg.substring(10);
        lMode = "postmime";
      }  else if (lArg.startsWith("-postdir=")) {
        lDirUrl = lArg.substring(9);
        lMode = "postdir";
      } else if (lArg.startsWith("-returnurl=")){
        lReturnUrl = lArg.substring(11);
      } else if (lArg.startsWith("-jdfserver=")){
        lServer = lArg.substring(11);
      } else if (lArg.startsWith("-port=")){
        // A non-numeric port throws NumberFormatException out of main before logging is set up.
        lPort = Integer.parseInt(lArg.substring(6));
      } else if (lArg.startsWith("-mimeunpack=")) {
        lMode = "um";
        lFlUrl = lArg.substring(12);
      }  else if (lArg.startsWith("-mimepack=")) {
        lMode = "m";
        lFlUrl = lArg.substring(10);
      }  else if (lArg.startsWith("-out=")) {
        lOutDir = lArg.substring(5);
      } else if (lArg.startsWith("-help")){
        // PrintUsage exits the JVM, so no option after "-help" is read.
        PrintUsage();
      }

    }
    
    // Logging starts only after parsing, so "-help" and a bad port end the run before any log
    // output.
    InitLog4j();
    
    if (lMode.equals("mon")) {
      Monitor(lConfig, lPort);
    } else if (lMode.equals("sub")) {
      SubmitQE(lSub, lReturnUrl, lServer);
    } else if (lMode.equals("post")) {
      PostJMF(lPost, lServer);
    } else if (lMode.equals("postmime")) {
      PostMime(lFlUrl, lServer);
    } else if (lMode.equals("postdir")) {
      PostDir(lDirUrl, lServer);
    } else if (lMode.equals("um")) {
      UnPackMimeFile(lFlUrl, lOutDir);
    } else if (lMode.equals("m")) {
      PackMimeFile(lFlUrl, lOutDir);
    }    
  }
  
  private static void Monitor(File aConfig, int aPort){
    File lConfigFile = null;
    
    Properties lPrps = new Properties();
    // A preset locale is passed on; otherwise the install root is given so localization can find
    // its data there.
    String lLoc = System.getProperty("dev.dat.locale");
    if(lLoc!=null){
      lPrps.setProperty("dev.dat.locale", lLoc);
    } else {
      String lRoot = BG_TUtils.CalcRoot(null);
      lPrps.setProperty("bg.client.root",lRoot);
    }
    Loc.SetContextProperties(lPrps);
    Loc.addDatabase("applications");
    Loc.addDatabase("qmon");
    
    // Without -jdfp the lookup order is working folder, then the install root's dat folder, then
    // the user's home folder, each for JDFP.xml.
    if(aConfig==null){
      String lCfgName = "JDFP.xml";
      lConfigFile = new File(lCfgName);
      if (!lConfigFile.exists()) {
        String lRoot = BG_TUtils.CalcRoot(null);
        File lRootDat = new File(lRoot, "dat");
        lConfigFile = new File(lRootDat, lCfgName);
      }
      if (!lConfigFile.exists()) {
        File lHome = new File(System.getProperty("user.home"));
        lConfigFile = new File(lHome, lCfgName);
      }
    } else {
      lConfigFile = aConfig;
    }
    
    // A missing file, even one named with -jdfp, falls through to the two jar resource paths
    // below.
    if(!lConfigFile.exists()) {
      lConfigFile = null;
    }
    
    
    
    JMF_TWebInterface lWebInterFace=null;
    InputStream lInfilePath = null;
    try{
      if(lConfigFile!=null){
        System.out.println("Using Configuration data:"+lConfigFile.getCanonicalPath());
        lInfilePath = new FileInputStream(lConfigFile);
      } else {
        ClassLoader lResourceHandler = QM_TFW.class.getClassLoader();
        String lPrefix = "Trying Configuration data:";
        try {
          // Resource errors are swallowed so the second path is still tried.
          lInfilePath =
            BG_TUtils.GetResource(lResourceHandler, "dat/jdf/qmon/JDFP.xml", lPrefix);
        } catch (Throwable e) {
          // try next
        }
        if(lInfilePath!=null)
          System.out.println("Using Configuration data from jar file(1)");
        else {
          try {
            lInfilePath = BG_TUtils.GetResource(lResourceHandler, "dat/qmon/JDFP.xml", lPrefix);
          } catch (Throwable e) {
            // try next
          }
          if(lInfilePath!=null)
            System.out.println("Using Configuration data from jar file(2)");
        }
        if(lInfilePath==null){
          System.out.println("No Configuration data (JDFP.xml) found.");
        }
      }
      // Called even with a null stream, so the monitor can start without configuration data.
      lWebInterFace = MakeJMFWebInterface(lInfilePath, aPort);
    } catch (Throwable e) {
      // On failure the web interface stays null and a QM_TFW is still built around it.
      e.printStackTrace();
    } finally {
      if (lInfilePath != null) {
        try {
          // Closed in finally on every path; MakeJMFWebInterface must have read it by now.
          lInfilePath.close();
        } catch (Throwable t) {
        }
        lInfilePath = null;
      }
    }
    // The singleton returned by GetInstance exists only from here on.
    sInstance = new QM_TFW(lWebInterFace);
    sInstance.Start();
  }
  
  private static void SubmitQE(String aSub, String aReturnUrl, String aServer){
    // A missing return URL or server prints usage and exits the JVM, so the model is never built
    // without them.
    if(aReturnUrl==null)
      PrintUsage();
    if(aServer==null)
      PrintUsage();
    
    try{
      QM_TMsger lMsger = new QM_TMsger("QMon");
      // The model gets no web interface and a fixed prefix; it only posts to the server installed
      // next.
      QM_TModel lModel = new QM_TModel(lMsger,null,"abc");
      lModel.InstallPoster(aServer);
      
      lModel.SubmitReqMime(aSub, false, true, "file", aReturnUrl);
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }
  
  private static void PostJMF(String aJMFPath, String aServer){
    if(aServer==null)
      PrintUsage();
    
    try{
      // The argument may be a file URL or a plain path; when FileURL2File yields null the text is
      // used as a path.
      File lFile = JDF_TUtl.FileURL2File(aJMFPath);
      if(lFile==null)
        lFile = new File(aJMFPath);
      if(!lFile.exists()) {
        System.out.println("File not found:"+lFile);
        // A missing file or an unparsable document ends the JVM with status 0.
        System.exit(0);
      }
      JDFDoc lDoc = JDF_TUtl.File2JDF(lFile);
      if(lDoc==null){
        System.out.println("No JDF doc found in:"+lFile);
        System.exit(0);
      }
      JMFSender lSender = new JMFSender(new URL(aServer));
      JDFDoc lResp = lSender.post(lDoc);
      if(lResp!=null){
        System.out.println();
        // write2String(2) prints the response with an indent of two.
        System.out.println(lResp.write2String(2));
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }
  
  private static void PostMime(String aPath, String aServer){
    if(aServer==null)
      PrintUsage();
    
    try{
      File lFile = JDF_TUtl.FileURL2File(aPath);
      if(lFile==null)
        lFile = new File(aPath);
      if(!lFile.exists()) {
        System.out.println("File not found:"+lFile);
        System.exit(0);
      }
      JMF_TMimePoster lPoster = new JMF_TMimePoster(new URL(aServer));
      // Element 0 is reported on failure and element 1 is printed on success.
      Object[] lResp = lPoster.PostRequest(lFile, false);
      if(lPoster.IsOK(lResp)){
        System.out.println();
        System.out.println();
        System.out.println(lResp[1]);
      } else {
        System.out.println("Post Failed:"+lResp[0]);
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }
  
  private static void PostDir(String aPath, String aServer){
    if(aServer==null)
      PrintUsage();
    
    try{
      File lDir = JDF_TUtl.FileURL2File(aPath);
      if(lDir==null)
        lDir = new File(aPath);
      if(!lDir.exists()) {
        System.out.println("Directory not found:"+aPath);
        System.exit(0);
      }
      JMFSender lSender = new JMFSender(new URL(aServer));
      // Only files directly in the folder are posted; subfolders are skipped and responses
      // discarded.
      File[] lFiles = lDir.listFiles();
      for(int p=0; p<lFiles.length; p++){
        File lPath = lFiles[p];
        if(lPath.isDirectory())
          continue;
        JDFDoc lDoc = null;
        try{
          // Parse errors leave lDoc null, so such a file is reported as ignored rather than ending
          // the loop.
          lDoc = JDF_TUtl.File2JDF(lPath);
        } catch(Exception e) {
          // not a JDF/JMF file: ignored below
        }
        if(lDoc!=null){
          System.out.println("Posting "+lPath.getName());
          lSender.post(lDoc);
        } else {
          System.out.println("Ignoring "+lPath);
        }
      }
      
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }


  private static void UnPackMimeFile(String aPath, String aOutPath) {
    if(aPath==null)
      PrintUsage();
    if(aOutPath==null)
      PrintUsage();
    
    try{
      // The output folder must already exist; it is not created.
      File lDir = new File(aOutPath);
      if(!lDir.exists()) {
        System.out.println("Directory for unpacking does not exist:"+lDir);
        System.exit(0);
      }
      
      File lFile = JDF_TUtl.FileURL2File(aPath);
      if(lFile==null)
        lFile = new File(aPath);
      if(!lFile.exists()) {
        System.out.println("File not found:"+lFile);
        System.exit(0);
      }

      //get Logger in front of the incomming data
      Logger lLogger = Logger.getLogger(JDF_TMimeHandler.class);
      Level lCurrentLevel = null;
      if(lLogger!=null) {
        lCurrentLevel=lLogger.getLevel();
        lLogger.setLevel(Level.DEBUG);
      }
    
      //get incomming data      
      FileInputStream lis = new FileInputStream(lFile);
      JDF_TMimeHandler lHan = new JDF_TMimeHandler();
      lHan.SetUnPackDir(lDir);
      //start parsing
      Object[] lRet =lHan.Parse(lis, null);
      System.out.println("---------");
      
      if (lis != null) {
        lis.close();
        lis = null;
      }
      
      if(lLogger!=null) {
        lLogger.setLevel(lCurrentLevel);
      }
      
      // The result is an array of arrays; every inner element is printed on its own line.
      if(lRet!=null){
        for(int i=0; i < lRet.length; i++){
          Object[] lRet2 = (Object[])lRet[i];
          for(int k=0; k < lRet2.length; k++)
            System.out.println(lRet2[k]);
        }
      }else{
        System.out.println("no mime parts found");
      }
      System.out.println("---------");
      
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }


  private static void PackMimeFile(String aPath, String aOutPath) {
    if(aPath==null)
      PrintUsage();
    if(aOutPath==null)
      PrintUsage();
    
    try{
      File lDir = new File(aOutPath);
      if(!lDir.exists()) {
        System.out.println("Directory for packing does not exist:"+lDir);
        System.exit(0);
      }
      
      File lFile = JDF_TUtl.FileURL2File(aPath);
      if(lFile==null)
        lFile = new File(aPath);
      if(!lFile.exists()) {
        System.out.println("File not found:"+lFile);
        System.exit(0);
      }
      
      // Output name: "job.jmf" becomes "job.mjm", "README" becomes "README.mjm", and ".hidden" has
      // its dot at position 0, so it becomes ".hidden.mjm".
      String lName = lFile.getName();
      int lPos = lName.lastIndexOf('.');
      String lFlName = null;
      if(lPos>0) {
        lFlName = lName.substring(0, lPos)+".mjm";
      } else {
        lFlName = lName+".mjm";
      }

      // An existing file of that name in the output folder is written over by Write2File.
      File lPckdFl = new File(aOutPath, lFlName);

      JDFParser lParser  = new JDFParser();
      JDFDoc lJMF        = lParser.parseFile(lFile.toString());

      JDF_TMimePacker lPacker = new JDF_TMimePacker();
      lPacker.SetJMF(lJMF,(short) 2);
      lPacker.Write2File(lPckdFl);

    } catch(Throwable e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Always ends the JVM with status 0, so no caller continues after calling it.
   */
  private static void PrintUsage(){
    System.out.println("Usage: [options] ");
    System.out.println("options:");
    System.out.println("start as queue monitor:");
    System.out.println("    -jdfp=<config.xml> [-port=<nr>]");
    System.out.println("MIME-post a SubmitQueueEntry (CPU):");
    System.out.println("    -submit=<jdf-file> -returnurl=<url> -jdfserver=<address>");
    System.out.println("post a JMF message:");
    System.out.println("    -post=<jmf-file> -jdfserver=<address>");
    System.out.println("post a mime file:");
    System.out.println("    -postmime=<mime-file> -jdfserver=<address>");
    System.out.println("post all jmf files in a folder:");
    System.out.println("    -postdir=<folder> -jdfserver=<address>");
    System.out.println("unpack a mime file:");
    System.out.println("    -mimeunpack=<mime-file> -out=<localdir>");
    System.out.println("pack a jmf into a mime file:");
    System.out.println("    -mimepack=<jmf-file> -out=<localdir>");
    System.out.println("print this help message: ");
    System.out.println("     -help");
    System.out.println("  ");
    System.out.println("Examples for the arguments:");
    System.out.println(" ");
    System.out.println(" \"-jdfserver=http://host:4411/JDFP/JMF\" ");
    System.out.println(" \"-jdfserver=http://host:4411/JDFP/DumpFile\" ");
    System.out.println(" \"-jdfserver=http://localhost:4410/JDFP/JMF?subscr=ae\" ");
    System.out.println(" \"-submit=file://host/share/dir/file.jdf\" ");
    System.out.println(" \"-submit=c:\\localdir\\file.jdf\" "); 
    System.out.println(" \"-post=c:\\localdir\\file.jdf\" "); 
    System.out.println(" \"-returnurl=file://host/share/dir/file.jdf\" ");
    System.out.println(" \"-mimeunpack=file://host/share/dir/file.jdf\" ");
    System.out.println(" \"-mimeunpack=c:\\localdir\\file.jdf\" ");
    System.out.println(" \"-out=c:\\localdir\" ");
    System.exit(0);
  }
}
