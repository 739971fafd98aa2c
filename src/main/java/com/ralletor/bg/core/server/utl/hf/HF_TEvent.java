package com.ralletor.bg.core.server.utl.hf;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
* HF_TEvent is "thrown" to HF_IEventListeners. All files were intercepted
* in the scope of a directory (folder), registered with HFEngine.
* HF_TEvent contains the files that have been
* intercepted for a particular folder.
*
*/
public final class HF_TEvent {
    /**
     * default type. we have successfully picked up incoming work
     */
    public final static byte sInput = 1;
    /**
     * we had a problem handling the workdir
     */
    public final static byte sError = 2;
    /**
     * Events default to sInput; only the constructor taking an exception makes them sError.
     */
    private byte iTyp = sInput;
    private File iHF;
    private File iWorkDir;
    private File[] iFiles;
    private long iTime;
    private HF_EException iExc;


    HF_TEvent(File hf, File workDir, File[] files) {
        iHF = hf;
        iWorkDir = workDir;
        iFiles = files;
        iTime = System.currentTimeMillis();
    }

    /**
     * Used when files could not be moved into the working directory; the exception explains why.
     */
    HF_TEvent(File hf, File workDir, File[] files, HF_EException e) {
        this(hf, workDir, files);
        iExc = e;
        iTyp = sError;
    }

    /**
     * the kind of event, sInput or sError
     *
     * @return my type
     */
    public byte GetType() {
        return iTyp;
    }

    /**
     * the monitored hotfolder
     *
     * @return the hot folder
     */
    public File GetHotFolder() {
        return iHF;
    }

    /**
     * the working directory into which the files of this event were moved
     *
     * @return the directory
     */
    public File GetWorkFolder() {
        return iWorkDir;
    }

    /**
     * the files of this event, as paths in the working folder
     *
     * @return Files
     */
    public File[] GetFiles() {
        // The internal array is returned as is, so changes by one listener are seen by the
        // listeners called after it.
        return iFiles;
    }

    /**
     * For error events, the reason the files could not be moved; null otherwise
     *
     * @return additional info
     */
    public HF_EException GetException() {
        return iExc;
    }

    /**
     * the moment in time when this event was created,
     * taken from System.currentTimeMillis()
     *
     * @return the number of milliseconds since the standard base time known as
     * "the epoch"
     * The time is expressed in UTC (UCT)
     */
    public long GetWhen() {
        return iTime;
    }

    @Override
    public String toString() {
        StringWriter buf = new StringWriter(256);
        PrintWriter pw = new PrintWriter(buf);
        // Unknown types print no header; the exception trace, if any, is appended after the time
        // line.
        if (iTyp == sError) {
            pw.println("Error:");
        } else if (iTyp == sInput) {
            pw.println("Inp:");
        }
        if (iHF != null) {
            pw.println("HF:" + iHF.toString());
        }
        if (iWorkDir != null) {
            pw.println("WD:" + iWorkDir.toString());
        }
        if (iFiles != null) {
            for (int i = 0; i < iFiles.length; i++) {
                pw.println("  File:" + iFiles[i].toString());
            }
        }
        pw.println("\ntime:" + iTime);
        if (iExc != null) {
            iExc.printStackTrace(pw);
        }
        pw.flush();
        pw.close();
        return buf.toString();
    }
}
