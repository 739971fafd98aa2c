/*
 * Shared string constants for talking to the JDF server: its identifier, the names of remote calls
 * and their parameters, and keys for job creation and configuration sections. JDF_TProxy passes
 * the call-name values as the name of each RPC, and JDF_TDBCFG builds its database property path
 * from the server name.
 */
package com.dorviza.jdf.srv;

public interface JDF_IIF {
    // server id
    public final static String sServerName = "JDFServer";
    // methods
    public final static String sMeth = "M";
    public final static String sP1 = "P1";
    public final static String sP2 = "P2";
    public final static String sP3 = "P3";
    public final static String sP4 = "P4";
    // method types
    public final static String sProcessJDF = "ProcessJDF";
    public final static String sAuditJDF = "AuditJDF";
    public final static String sInfoJDF = "InfoJDF";
    public final static String sStopIt = "StopIt";
    public final static String sHelp = "Help";
    // getting/setting user configurable data
    public final static String sGetUsrCfg = "gucfg";
    public final static String sSetUsrCfg = "sucfg";
    // creating a job directly from a JDF file
    public final static String sCreateJob = "creajob";
    public final static String sDoProcessJDF = "DoProcessJDF";
    public final static String sPingJMFSite = "PingJMF";
    public final static String sGetJMFWebAddr = "GetJMFWebAddr";
    public final static String sDropTables = "droptables";
    // parsing the BS cfg. file
    public final static String sParseCfgFile = "parsecfg";
    public final static String sBSTic2JDF = "bstic2jdf";
    public final static String sResolveSN = "ResolveSN";
    // job creation definitions
    public final static String sJC_Depth = "Depth";
    public final static String sJC_Name = "Name";
    public final static String sJC_Dir = "Dir";
    public final static String sJC_Template = "Templ";
    public final static String sJC_CopyArr = "Copy";
    public final static String sJC_Cat2XP = "Cat2XP";
    public final static String sJC_Cat3XP = "Cat3XP";
    public final static String sJC_Cat4XP = "Cat4XP";
    public final static String sJC_Cat5XP = "Cat5XP";
    public final static String sJC_Cat6XP = "Cat6XP";
    public final static String sJC_Cat7XP = "Cat7XP";
    // The section
    public final static String sJobCreation = "JC";
    /**
     * Both end with a slash, so a following name can be appended directly.
     */
    public final static String sHandlerSetting = "HandlerSettings/";
    public final static String sMessageListener = "MessageListeners/";
}
