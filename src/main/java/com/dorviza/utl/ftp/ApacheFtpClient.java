package com.dorviza.utl.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.log4j.Logger;

/**
 * Wrapper around a Commons Net FTP or FTPS client. The host string may carry a port ("host:21")
 * and a start directory ("host/dir").
 */
public class ApacheFtpClient {
    private String iHost;
    private String iUser;
    private String iPassword;
    private String iRef;
    private int iTimeout;
    private String iStartDir  = null;
    private String iRootDir;
    /**
     * The log4j logger for writing messages to a logfile
     */
    protected Logger       iLogger;
    /*
     * The apache ftp client
     */
    public FTPClient iApacheFTPClient;


    public ApacheFtpClient(boolean pSecure, String pHost, String pUser, String pPassword, long pTimeout, Logger pLogger) throws Exception {
        iApacheFTPClient = pSecure ? new FTPSClient() : new FTPClient();
        iLogger   = pLogger;
        // With "srv/in", the host becomes "srv" and the start directory becomes "/in", keeping the
        // leading slash.
        int lIX = pHost.indexOf('/');

        if (lIX > 0) {
            iHost = pHost.substring(0, lIX);
            if (pHost.length() > lIX) {
                iStartDir = pHost.substring(lIX);
            }
        } else {
            iHost = pHost;
        }

        iUser     = pUser;
        iPassword = pPassword;
        // Timeouts are in milliseconds and are clamped to the int range expected by the client
        // setters.
        iTimeout  = (pTimeout > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) pTimeout;
        iRef      = "ftp@" + iHost + "@" + iUser;
    }

    public String GetHost() {
        return iHost;
    }

    public String AsStrRef() {
        return iRef;
    }

    public String GetRootDir() {
        return iRootDir;
    }

    /**
     * Connect to & Log in the FTP server
     *
     * @return boolean containing the result of the login attempt
     * @throws IOException Something goes wrong
     */
    public boolean connectAndLogin() throws IOException, UnknownHostException, FTPConnectionClosedException {
        boolean result;

        iApacheFTPClient.setDefaultTimeout(iTimeout);
        String lHost  = iHost;
        int    lPort  = -1;
        int    lColPO = iHost.lastIndexOf(":");

        // Port parsing uses the last ':'; a non-numeric suffix makes parseInt throw
        // NumberFormatException.
        if (lColPO > 0) {
            lHost = iHost.substring(0, lColPO);
            lPort = Integer.parseInt(iHost.substring(lColPO + 1));
        }
        // With no usable port, the unsplit host string is used and the default FTP port applies.
        if (lPort<=0) {
            iApacheFTPClient.connect(iHost);
        } else {
            iApacheFTPClient.connect(lHost, lPort);
        }
        // The socket and data timeouts can only be set on an open connection, so they are set
        // after connect.
        iApacheFTPClient.setSoTimeout(iTimeout);
        iApacheFTPClient.setDataTimeout(iTimeout);

        // After connection attempt, you should check the reply code to verify success.
        int    replyCode = iApacheFTPClient.getReplyCode();
        final boolean positiveCompletion = FTPReply.isPositiveCompletion(replyCode);

        if (positiveCompletion) {
            result = iApacheFTPClient.login(iUser, iPassword);
            if (!result) {

                iApacheFTPClient.disconnect();
                throw new IOException("Login for user " + iUser + " failed.");
            }
            // The root always ends in "/"; it is the given start directory if there is one,
            // otherwise the server's working directory after login.
            if (iStartDir != null) {
                iRootDir = iStartDir;
            } else {
                iRootDir = iApacheFTPClient.printWorkingDirectory();
            }
            if (iRootDir == null) {
                iRootDir = "/";
            } else if (!iRootDir.endsWith("/")) {
                iRootDir += "/";
            }
        } else {
            throw new IOException("Connecting to " + iHost + " failed. (" + replyCode + ")");
        }
        return result;
    }

    /**
     * Changes the working directory
     *
     * @param pRelDir new directory
     * @return boolean containing the result of the attempt
     * @throws IOException Something goes wrong
     */
    public boolean changeWD(String pRelDir) throws IOException {
        boolean result = false;
        // At most two attempts: after the first closed-connection failure the client reconnects,
        // logs in again and retries once.
        int numOfRetries = 1;

        while (numOfRetries >= 0) {
            numOfRetries--;
            try {

                result = iApacheFTPClient.changeWorkingDirectory(pRelDir);
                break;
            } catch (FTPConnectionClosedException e) {
                try {
                    if (connectAndLogin() == false) {
                        throw e;
                    }
                    // continue, to retry
                } catch (IOException loggingException) {
                    throw loggingException;
                }
            }
        }
        return result;
    }

    public void setPassiveMode(boolean pPassive) {
        if (pPassive) {
            iApacheFTPClient.enterLocalPassiveMode();
        } else {
            iApacheFTPClient.enterLocalActiveMode();
        }
    }

    /**
     * Sets the transfer mode to ASCII
     *
     * @return result of the attempt
     * @throws IOException Something goes wrong
     */
    public boolean ascii() throws IOException {
        return iApacheFTPClient.setFileType(FTPClient.ASCII_FILE_TYPE);
    }

    /**
     * Sets the transfer mode to BINARY
     *
     * @return result of the attempt
     * @throws IOException Something goes wrong
     */
    public boolean binary() throws IOException {
        return iApacheFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    /**
     * Downloads a file from the FTP-server
     *
     * @param pRemoteDir  the path of the file on the FTP server
     * @param pLocalFile  the destination on the local machine
     * @return boolean containing the result of the attempt
     * @throws IOException:                Something goes wrong
     * @throws FTPConnectionClosedException
     */
    public boolean downloadFile(String pRemoteDir, File pLocalFile) throws IOException, FTPConnectionClosedException {
        boolean result = false;
        FileOutputStream fos = null;
        String lBaseFile = pRemoteDir;
        String lWD=null;
        // "a/b/f.txt" gives directory "a/b" and file "f.txt". A path with no slash, or with a
        // slash only at index 0, changes to "/" and keeps the whole path as the file name.
        int lPolo = pRemoteDir.lastIndexOf('/');
        if (lPolo>0) {
            lBaseFile = lPolo+1<pRemoteDir.length() ? pRemoteDir.substring(lPolo +1): "";
            lWD = pRemoteDir.substring(0,lPolo);
        } else {
            lWD = "/";
        }

        // it is assumed 'binary()' or 'ascii()' is called PRIOR TO CALLING this method
        boolean lOk = true;
        if (lWD != null) {
            lOk = this.changeWD(lWD);
        }
        // Nothing is written locally when the directory change fails or the name ends in '/'.
        if (lOk && lBaseFile.length() > 0) {
            fos = new FileOutputStream(pLocalFile);
            // If retrieveFile throws, the output stream is not closed.
            result = iApacheFTPClient.retrieveFile(lBaseFile, fos);
            fos.close();
        }

        return result;
    }

    /**
     * Uploads a file to the FTP-server
     *
     * @param pLocalFile   the local file to upload
     * @param pRemoteName the remoteName that the file will get on the server
     * @return boolean containing the result of the attempt
     * @throws IOException:                Something goes wrong
     * @throws FTPConnectionClosedException
     */
    public boolean uploadFile(File pLocalFile, String pRemoteName) throws IOException, FTPConnectionClosedException {
        boolean result = false;
        FileInputStream fis = null;

        // it is assumed 'binary()' or 'ascii()' is called prior to calling this method
        fis = new FileInputStream(pLocalFile);
        try {
            result = iApacheFTPClient.storeFile(pRemoteName, fis);
        } finally {
            fis.close();
        }

        return result;
    }

}
