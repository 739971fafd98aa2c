package com.dorviza.utl.ftp;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * This class contains the specific data for an FTP server
 */
public class F_TSrvInfo {

    static {
        // The ftp localization database must be registered before the captions below are
        // translated at class initialisation.
        Loc.addDatabase("ftp");
    }

    /**
     * Index 0 is ASCII and index 1 is binary in both arrays; the values are the FTP TYPE codes.
     */
    public static final String[] sFileTrfModeLoc = {Loc.translate("ftp.caption.ascii"),Loc.translate("ftp.caption.binary")};
    public static final String[] sFileTrfModeVal = {"A","I"};

    static final String sConnModeActive    = "ACTIVE";
    static final String sConnModePassive   = "PASSIVE";

    /*
    * Host or IP of the server
    */
    private static final String sHost        = "HOST";
    /*
    * username for logging in
    */
    private static final String sUser        = "USERNAME";
    /*
    * password for logging in
    */
    private static final String sPWrd        = "PASSWORD";
    /*
    * timeout for a connection
    */
    private static final String sTime        = "TIMEOUT";
    /*
    * the connection mode (Passive/Active)
    */
    private static final String sConnMode    = "MODE";
    /*
    * the filetransfer mode (A for ascii I for binary)
    */
    private static final String sFileTrfMode = "TYPE";
    /*
    * the unique (internal) ID
    */
    private static final String sIntID       = "ID";
    /*
    * If true then create secure session
    */
    private static final String sSecure      = "SECURE"; // val is Boolean

    /**
     * Holds settings keyed by the constants above; values are Strings except TIMEOUT (Long) and
     * SECURE (Boolean).
     */
    protected Hashtable iFtpSession;

    private boolean             iVague = false;
    private F_TSrvInfoHandler   iHndr;

    /**
     * A copy of the given table is kept. A new empty session defaults to binary transfer and
     * active mode.
     */
    public F_TSrvInfo(Hashtable pSession) {
        super();

        if (pSession != null) {
            iFtpSession = new Hashtable(pSession);
        } else {
            iFtpSession = new Hashtable(10);
            setFileTrfMode(1); // as Binary
            setPassive(false); //as Active
        }
    }

    /**
     * Builds a placeholder from an id of the form "ftp:user@host" that holds only id, host and
     * user. The remaining fields are loaded from the handler on first access.
     */
    F_TSrvInfo(F_TSrvInfoHandler pHndr, String pIntID) {
        super();
        iVague  = true;
        iHndr   = pHndr;

        iFtpSession = new Hashtable(8);

        InsIntID(pIntID);
        int lInd = pIntID.indexOf('@');
        // Taking the host after the '@' assumes the id contains one; without it the whole id
        // becomes the host and the user substring call fails.
        setHost(pIntID.substring(lInd+1));
        setUser(pIntID.substring(pIntID.indexOf("ftp:")+4,lInd));
    }

    /**
     * Runs at most once: even when the lookup fails, the placeholder flag and the handler are
     * cleared, so the session stays partial. Fields from the stored site override the local ones.
     */
    private void ResolveSelf() {
        try {
            if (iHndr != null) {
                F_TSrvInfo lFsInf = iHndr.RetrieveSite(getIntID());
                if (lFsInf != null) {
                    iFtpSession.putAll(lFsInf.iFtpSession);
                }
            }
        } catch (Throwable pThr) {
            pThr.printStackTrace();
        } finally {
            iVague = false;
            iHndr = null;
        }
    }

    void InsIntID(String pIntID) {
        setVal(sIntID,pIntID);
    }

    protected String  getIntID() {
        return getVal(sIntID,false);
    }

    /**
     * Returns an internal id for the ftp site, built from the user name and the hostname,
     * or null if either is missing.
     */
    String  CalcIntID() {

        String lValHost = getHost(false);
        if (lValHost == null) {
            return null;
        }
        String lUsr = getUser(false);
        if (lUsr == null) {
            return null;
        }

        StringBuffer lIntID = new StringBuffer(80);
        lIntID.append("ftp:");
        lIntID.append(lUsr);
        lIntID.append("@");
        lIntID.append(lValHost);

        return lIntID.toString();
    }

    public Hashtable getAllData() {
        if (iVague) {
            ResolveSelf();
        }

        // SECURE is also left out of the returned copy.
        Hashtable lHasht = new Hashtable(6);
        // We do not return the id
        Object lHostOb = iFtpSession.get(sHost);
        if (lHostOb != null) {
            lHasht.put(sHost,lHostOb);
        }
        Object lUserOb = iFtpSession.get(sUser);
        if (lUserOb != null) {
            lHasht.put(sUser,lUserOb);
        }
        Object lPW = iFtpSession.get(sPWrd);
        if (lPW != null) {
            lHasht.put(sPWrd,lPW);
        }
        Object lTim = iFtpSession.get(sTime);
        if (lTim != null) {
            lHasht.put(sTime,lTim);
        }
        Object lModeObj = iFtpSession.get(sConnMode);
        if (lModeObj != null) {
            lHasht.put(sConnMode,lModeObj);
        }
        Object lTypeOb = iFtpSession.get(sFileTrfMode);
        if (lTypeOb != null) {
            lHasht.put(sFileTrfMode,lTypeOb);
        }
        return lHasht;
    }

    public void setHost(String pHost) {
        setVal(sHost, pHost);
    }


    public void setUser(String pUser) {

        setVal(sUser, pUser);
    }

    public void setPassWord(String pPassword) {
        setVal(sPWrd, pPassword);
    }

    public void setTimeout(Long pTimeout) {
        setVal(sTime, pTimeout);
    }

    /**
     * The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setFileTrfMode(int pFileTrfModeIndex) {
        setVal(sFileTrfMode, sFileTrfModeVal[pFileTrfModeIndex]);
    }

    /**
     * Sets the mode for the current ftp connection.
     *
     * @param pPassive If it is true then we put it on passive otherwise on active.
     */
    public void setPassive(boolean pPassive) {
        setVal(sConnMode, pPassive ? sConnModePassive : sConnModeActive);
    }

    public void setSecure(boolean pSecure) {
        setVal(sSecure, pSecure ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Host and user do not trigger resolution, because a placeholder already holds them.
     */
    public String getHost(boolean pBlankifNull) {
        return getVal(sHost, pBlankifNull);
    }

    public String getUser(boolean pBlankifNull) {
        return getVal(sUser, pBlankifNull);
    }

    public String getPassWord(boolean pBlankifNull) {
        if (iVague) {
            ResolveSelf();
        }

        return getVal(sPWrd, pBlankifNull);
    }

    /**
     * Returns true if the connection mode is PASSIVE
     */
    public boolean isPassive() {
        if (iVague) {
            ResolveSelf();
        }

        String lVal = getVal(sConnMode, false);
        return sConnModePassive.equals(lVal);
    }

    public boolean isSecure() {
        if (iVague) {
            ResolveSelf();
        }

        return (Boolean.TRUE.equals(iFtpSession.get(sSecure)));
    }

    public Long getTimeout() {
        if (iVague) {
            ResolveSelf();
        }
        Long lTo = (Long) iFtpSession.get(sTime);
        // Defaults to 10000 ms when no timeout has been stored.
        return lTo == null ? new Long(10000) : lTo;
    }

    public String getFileTrfMode() {
        if (iVague) {
            ResolveSelf();
        }
        return getVal(sFileTrfMode, false);
    }

    public int getFileTrfModeIndex() {
        String   lValTrfMode     = getFileTrfMode();
        int   lIndex;
        if (lValTrfMode == null) {
            lIndex = 1;
        } else {
            // An unknown stored code gives -1, which reports as neither ASCII nor a valid index.
            lIndex = FindStr(sFileTrfModeVal, lValTrfMode);
        }
        return lIndex;
    }

    public boolean isAscii() {
        return (getFileTrfModeIndex()==0);
    }

    /**
     * Retrieves the string value associated with a key sKey (sHost etc). If it is missing and pBlankifNull is true
     * then the return value is "", if pBlankifNull is false then it is null.
      */
    protected String getVal(String pKey, boolean pBlankifNull) {
        String lRetVal = (String) iFtpSession.get(pKey);

        if (pBlankifNull && lRetVal == null) {
            lRetVal = "";
        }
        return lRetVal;
    }

    /**
     * Puts a key (String) and value to the FTP Session hashtable; a null or empty value removes the key
     */
    protected void setVal(String pKey, Object pVal) {
        // A null value or an empty String removes the key, so getVal never returns "" from
        // storage.
        if (pVal != null) {
            if (pVal instanceof String && ((String)pVal).length() <= 0) {
                iFtpSession.remove(pKey);
            } else {
                iFtpSession.put(pKey, pVal);
            }
        } else {
            iFtpSession.remove(pKey);
        }
    }

    /**
     * looks for a string in an array of strings and returns the index of the occurrence
     * @return the index of the occurrence, -1 if not found
     */
    protected int FindStr(String[] pStrings, String pStr) {
        int lRet = -1;
        for (int i=0; i < pStrings.length && lRet < 0; i++) {
            String lCur = pStrings[i];
            if (lCur.equals(pStr)) {
                lRet = i;
            }
        }
        return lRet;
    }

    /**
     * Orders servers by host, then by user. A missing value counts as "", which keeps placeholders
     * and full entries comparable.
     */
    static class TComp implements Comparator {

        public int compare(Object pFtp1, Object pFtp2) {

            F_TSrvInfo l1  = (F_TSrvInfo) pFtp1;
            F_TSrvInfo l2  = (F_TSrvInfo) pFtp2;

            int lRet = l1.getHost(true).compareTo(l2.getHost(true));
            if (lRet == 0) {
                lRet = l1.getUser(true).compareTo(l2.getUser(true));
            }

            return lRet;
        }

        public boolean equals(Object pOb) {
            return this == pOb;
        }

    }
}
