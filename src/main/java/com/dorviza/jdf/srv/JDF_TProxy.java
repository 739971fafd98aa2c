/*
 * Client-side proxy for the JDF server. Each public method makes one RPC through a client bound to
 * the server name, passing a JDF_IIF call name, a timeout and the arguments, and casts the reply
 * to the type it returns. A timeout of -1 is passed for DoProcessJDF and infoJDF.
 */
package com.dorviza.jdf.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The proxy class encapsulating server calls for JDF Server
 */
public class JDF_TProxy {
    private BGM_TClient iServer;

    public JDF_TProxy(String url) throws Exception {
        iServer = new BGM_TClient(url, JDF_IIF.sServerName);
    } // end of () constructor

    public void CancelConnection() {
        if (iServer != null)
            iServer.CancelConnection();
    }

    /**
	 * processJDF
     * 
	 * @param jdfFiles
	 */
    public void ProcessJDF(BG_TURL[] jdfFiles, BG_TURL srcPool) throws Exception {
        // An empty array returns without contacting the server, while a null array throws
        // NullPointerException.
        if (jdfFiles.length <= 0) {
            return;
        }
        Vector v = new Vector(jdfFiles.length);
        synchronized (v) {
            for (int i = 0; i < jdfFiles.length; ++i)
                v.addElement(jdfFiles[i]);
        }
        iServer.RPC(60000, JDF_IIF.sProcessJDF, v, srcPool);
    }

    public Object DoProcessJDF(BG_TURL jdfFile, String inputRes) throws Exception {
        return iServer.RPC(-1/*timeout*/, JDF_IIF.sDoProcessJDF, jdfFile, inputRes);
    }

    /**
	 * creates a job directly from a JDF file
     */
    public String[] CreateJobFromJDF(BG_TURL jdfFile, Hashtable<?, ?> cfg) throws Exception {
        // The reply is expected as a Vector of strings; copyInto throws ArrayStoreException if any
        // element is not a String.
        Vector v = (Vector) iServer.RPC(120000, JDF_IIF.sCreateJob, jdfFile, cfg);
        String[] lRet = new String[v.size()];
        v.copyInto(lRet);
        return lRet;
    }

    public void auditJDF(final BG_TURL jdfFile) throws Exception {
        iServer.RPC(60000, JDF_IIF.sAuditJDF, jdfFile);
    }

    public Hashtable<?, ?> infoJDF(final BG_TURL jdfFile, String jmfRequest) throws Exception {
        return (Hashtable) iServer.RPC(-1, JDF_IIF.sInfoJDF, jdfFile, jmfRequest);
    }

    public URL GetJMFWebAddress() throws Exception {
        return GetJMFWebAddress("JDFP", "JMF");
    }

    /**
     * Returns null when the reply is not a String, for example when it is null; a String that is
     * not a valid URL throws MalformedURLException.
     */
    private URL GetJMFWebAddress(String pFamily, String pType) throws Exception {
        URL url = null;
        Object o = iServer.RPC(40000, JDF_IIF.sGetJMFWebAddr, pFamily, pType);
        if (o instanceof String)
            url = new URL((String) o);
        return url;
    }

    /**
	 * check if a connection can be made to this URL
	 */
    public boolean PingJMFSite(URL url) throws Exception {
        boolean lRet = false;
        if (url != null) {
            String lURL = url.toString();
            if (lURL.toLowerCase().startsWith("http"))
                lRet = ((Boolean) iServer.RPC(150000, JDF_IIF.sPingJMFSite, lURL)).booleanValue();
        }
        return lRet;
    }

    /**
	 * get user configuration data
     */
    public Object GetUsrConfig(String id) throws Exception {
        return iServer.RPC(60000, JDF_IIF.sGetUsrCfg, id);
    }

    /**
	 * set user configuration data
     */
    public void SetUsrConfig(String id, Object val) throws Exception {
        iServer.RPC(60000, JDF_IIF.sSetUsrCfg, id, val);
    }

}
