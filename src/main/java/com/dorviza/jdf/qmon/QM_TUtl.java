package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.IOException;

/**
* Some QMON related utilities.
*/
class QM_TUtl{

    private QM_TUtl() { super(); }


    /**
     * Open web page at the given URL.
     */
    static boolean OpenURL(String url) throws Exception{
        if (BG_TUtils.RunningOnMac()) {
            OpenURLMac(url);
        } else {
            OpenURLNT(url);
        }
        // Always returns true; a failed start on Windows only prints a stack trace.
        return true;
	}
	
    /**
     * Open web page at the given URL on Windows.
     */
    private static boolean OpenURLNT(String fUrlS){
        String[] ljCmdA = {
            "cmd.exe",
            "/c",
            "start",
            "\"\"",
            "$URLS"
        };
        // A quote in the URL would end the quoted argument for cmd.exe.
        String lUrl = (fUrlS == null) ? null : fUrlS.replace("\"", "%22");
        ljCmdA[ljCmdA.length-1] = (String) "\"" + lUrl + "\"";
        System.out.println("OpenURL: "+ljCmdA[ljCmdA.length-1]);
        try {
            Runtime.getRuntime().exec(ljCmdA);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
	}
	
    /**
     * Open web page at the given URL on Mac.
     */
    private static boolean OpenURLMac(String fUrlS) throws IOException{
        String[] ljCmdA = {
            "open",
            "$URLS"
        };
        System.out.println("OpenURL:"+fUrlS);
        // Passed as its own argument with no quoting, so no shell parses the URL.
        ljCmdA[ljCmdA.length-1] = fUrlS;
        Runtime.getRuntime().exec(ljCmdA);
        return true;
    }
}
