/*
 * Copies a single file between the local disk and an FTP server named by an ftp URI. The nested
 * TConn splits the URI into host, port, user, password and remote path. Its Download and Upload
 * methods then open a non-secure ApacheFtpClient, log in, switch to binary mode, transfer one file
 * and disconnect. The two public methods turn every failure, including an unusable URI, into a
 * printed stack trace and a false result.
 */
package com.dorviza.utl.ftp;

import java.io.File;
import java.net.URI;

public abstract class F_TFtper {

    private F_TFtper() {
    }

    public static final String     sFtpProto = "ftp";

    /**
     * Connection parameters parsed from one URL; iValid is false when the scheme is not ftp, and
     * iPort stays 0 when no port is given.
     */
    private static class TConn {
        String iHost;
        int    iPort;
        String iUsr;
        String iPw;
        String iRemoteFil;
        boolean iValid=true;


        TConn(String pFtpURL) {
            iPort     = 0;

            if (pFtpURL!=null && pFtpURL.startsWith(sFtpProto)) {
                // skip the "ftp://" prefix
                int lPos = pFtpURL.indexOf('/',sFtpProto.length()+3);
                if (lPos > 0) {
                    iHost       = pFtpURL.substring(sFtpProto.length() + 3, lPos);
                    iRemoteFil  = pFtpURL.substring(lPos + 1);
                } else {
                    iHost       = pFtpURL.substring(sFtpProto.length() + 3);
                }
                lPos = iHost.indexOf('@');
                if (lPos>0) {
                    iUsr = iHost.substring(0,lPos);
                    iHost = iHost.substring(lPos+1);
                    lPos = iUsr.indexOf(':');
                    if (lPos>0) {
                        iPw  = iUsr.substring(lPos+1);
                        iUsr = iUsr.substring(0,lPos);
                    }
                }
                // A bad port is printed and ignored, leaving the port at 0.
                lPos         = iHost.indexOf(':');
                if (lPos>0) {
                    if (lPos+1<iHost.length()) {
                        try {
                            iPort = Integer.parseInt(iHost.substring(lPos + 1));
                        } catch (Throwable pThr) {
                            pThr.printStackTrace();
                        }
                    }
                    iHost = iHost.substring(0,lPos);
                }
            } else {
                iValid=false;
            }
        }

        TConn(URI pURI) {
            iPort     = 0;

            String pFtpURL = pURI.getScheme();
            // Only the plain "ftp" scheme is accepted, since the connection is made without TLS.
            if (pFtpURL!=null && sFtpProto.equalsIgnoreCase(pFtpURL)) {
                // URI.getPort returns -1 when no port is given, which leaves iPort at 0.
                int lPort = pURI.getPort();
                pFtpURL = pURI.getPath();
                iHost = pURI.getHost();
                iUsr  = pURI.getUserInfo();

                if (lPort>0) {
                    iPort = lPort;
                }
                // The leading "/" of the path is dropped, so a path of "" or "/" leaves iRemoteFil
                // null.
                if (pFtpURL!=null && pFtpURL.length()>1) {
                    iRemoteFil  = pFtpURL.substring(1);
                }
                if (iUsr!=null) {
                    int lPos = iUsr.indexOf(':');
                    if (lPos>0) {
                        iPw  = iUsr.substring(lPos+1);
                        iUsr = iUsr.substring(0,lPos);
                    }
                }
            } else {
                iValid=false;
            }
        }

        boolean Download(File pLocalFile) throws Exception {
            boolean         lRet=false;
            // The port is rejoined as "host:port" because ApacheFtpClient parses it back out;
            // 10000 is handed to the commons-net timeout setters in milliseconds, and no logger is
            // passed.
            ApacheFtpClient lApCl = new ApacheFtpClient(false, iPort > 0 ? iHost + ":" + iPort : iHost, iUsr, iPw, 10000L, null);

            if (lApCl.connectAndLogin()) {
                lApCl.binary();
                // downloadFile splits the path at its last slash, so "dir/f.txt" changes to "dir"
                // relative to the login directory and then retrieves "f.txt".
                lRet = lApCl.downloadFile(iRemoteFil, pLocalFile);
                lApCl.iApacheFTPClient.disconnect();
            }


            return lRet;
        }

        boolean Upload(File pLocalFile, String pRemoteName) throws Exception {
            boolean         lRet=false;
            ApacheFtpClient lApCl = new ApacheFtpClient(false, iPort > 0 ? iHost + ":" + iPort : iHost, iUsr, iPw, 10000L, null);

            if (lApCl.connectAndLogin()) {
                lApCl.binary();
                // The remote name goes to storeFile unchanged, relative to the login directory.
                lRet = lApCl.uploadFile(pLocalFile, pRemoteName);
                lApCl.iApacheFTPClient.disconnect();
            }


            return lRet;
        }

    }

    public static boolean FtpURI2File(URI pFtpURL, File pTo) {
        boolean    lRet;

        try {
            TConn lTConn = new TConn(pFtpURL);
            // A download needs a path in the URI, because that path names the remote file.
            if (!lTConn.iValid || lTConn.iRemoteFil==null) {
                throw new Exception("FTP GET:Invalid url:"+pFtpURL);
            }
            lRet = lTConn.Download(pTo);
        } catch (Throwable pThr) {
            lRet = false;
            pThr.printStackTrace();
        }
        return lRet;
    }

    public static boolean File2FtpURI(File pFrom, URI pFtpURL) {
        boolean    lRet;

        try {
            TConn lTConn = new TConn(pFtpURL);
            if (!lTConn.iValid) {
                throw new Exception("FTP PUT:Invalid ftp url:"+pFtpURL);
            }
            String lRemoteFileName = lTConn.iRemoteFil != null ? lTConn.iRemoteFil : pFrom.getName();
            lRet     = lTConn.Upload(pFrom, lRemoteFileName);
        } catch (Throwable pThr) {
            lRet = false;
            pThr.printStackTrace();
        }
        return lRet;
    }


}
