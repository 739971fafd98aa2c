/*
 * Splits a multipart MIME stream into one file per part inside a chosen directory and returns each
 * file with its content id. Parse reads the top header up to the first empty line to find the
 * boundary. For every part it then reads the headers, picks a file name and writes the body in one
 * of three ways: straight, through a Base64 decoder, or, for other transfer encodings, through a
 * pipe into a TCopier thread that decodes with MimeUtility. TCopier instances live inside pooled
 * TResource objects that all handlers share through a static pool. Parse borrows at most one per
 * call and waits for its copies to finish before returning it, or discards it when parsing fails.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.utl.mime.Base64;
import com.dorviza.utl.mime.MultipartStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * A MIME handler for handling streams and files in MIME.
 * It creates a list, for each content part in the MIME, of a File and the content-id.
 */
public final class JDF_TMimeHandler
{
    private static Logger sLogger = Logger.getLogger(JDF_TMimeHandler.class);

    private static final String sContentType = "content-type";

    private static final String sContentID = "content-id";
    private static final String sContentDisposition = "content-disposition";
    private static final String sContentTransferEncoding = "content-transfer-encoding";
    private static final String sCT_boundary = "boundary";

    private static final String sCD_filename = "filename";
    private static final String sCT_name = "name";

    /**
     * Numbers each new TCopier thread name; it is shared by all handlers and incremented without
     * locking.
     */
    private static int sTResourceNbr;
    private static TResourcePool sTResourcePool; //pool for TResources

    static
    {
        sTResourceNbr = 1;
        sTResourcePool = new TResourcePool(4);
    }

    /**
     * Must be set before Parse is called, because part files are created directly in this
     * directory.
     */
    private File iUnPackDir;

    /**
     * Set root directory to place decoded parts in.
     *
     * @param unpackDir
     */
    public void SetUnPackDir(File unpackDir)
    {
        iUnPackDir = unpackDir;
    }

    /**
     * Parse.
     * Decode all the parts in the InputStream.
     *
     * @param mpInputStream - InputStream of the multi part mime holding the data to be decoded.
     * @param suffixes      - list of suffixes to be used for naming the resource files
     * @return array of (Object[])[2] elements:{ File,ContentID }
     * File is the File handle of the data file, ContentID is a String for the content id.
     */
    public Object[] Parse(InputStream mpInputStream, String[] suffixes) throws Exception
    {
        // Stays null when no part is found, so Parse then returns null rather than an empty array.
        ArrayList files = null;
        // Part index, incremented at the top of the loop, so the first part is 0.
        int nFile = -1;
        TResource mimeBuf = null;
        boolean bFoundMimePart;
        Hashtable headers = MultipartStream.ParseHeaderFields(ReadHeader(mpInputStream));

        if (sLogger.isDebugEnabled())
        {
            sLogger.debug("HeaderFields file:");
            PrH(headers);
        }
        // The outer content-type header must be present and carry a boundary parameter; without
        // either, Parse fails before any file is written.
        Hashtable ct = (Hashtable) headers.get(sContentType);
        if (ct == null)
        {
            throw new IOException(sContentType + ":not found.");
        }
        String boundary = (String) ct.get(sCT_boundary);
        if (boundary == null)
        {
            throw new IOException(sContentType + ":no " + sCT_boundary + " found.");
        }

        File fUpDir = iUnPackDir;
        MultipartStream mpStream = new MultipartStream(mpInputStream, boundary.getBytes("UTF-8"));
        // A false result means the stream holds no part, so the loop body never runs.
        bFoundMimePart = mpStream.skipPreamble();
        sLogger.debug("skippedPreamble:found part:" + bFoundMimePart);
        File fPart = null;
        try
        {
            while (bFoundMimePart)
            {
                ++nFile;
                String fName = null;
                String sFileEnc = null;

                headers = MultipartStream.ParseHeaderFields(mpStream.ReadHeaderFields());
                if (sLogger.isDebugEnabled())
                {
                    sLogger.debug("HeaderFields part:");
                    PrH(headers);
                }
                // ct is reused here for the part's content-id header. GetSingleEntry takes a key
                // of that table as the id, and a part without one gets id_ plus its index, such as
                // id_0.
                ct = (Hashtable) headers.get(sContentID);
                Hashtable cd = (Hashtable) headers.get(sContentDisposition);
                Hashtable enc = (Hashtable) headers.get(sContentTransferEncoding);
                Hashtable tname = (Hashtable) headers.get(sContentType);
                if (enc != null)
                {
                    sFileEnc = GetSingleEntry(enc);
                }
                String cid = GetSingleEntry(ct);
                if (cid == null)
                {
                    cid = "id_" + nFile;
                }
                // The file name comes from the filename parameter of content-disposition first,
                // then from the name parameter of content-type, and otherwise is generated.
                if (cd != null)
                {
                    fName = (String) cd.get(sCD_filename);
                }
                if (fName == null && tname != null)
                {
                    fName = (String) tname.get(sCT_name);
                }
                // A generated name takes the suffix at the part's index and repeats the last
                // suffix once the array runs out. With suffixes {jmf, jdf}, parts 0, 1 and 2
                // become file_0.jmf, file_1.jdf and file_2.jdf, with a dot added where missing. A
                // non-null suffixes array needs at least one entry.
                if (fName == null)
                {
                    fName = "file_" + nFile;
                    if (suffixes != null)
                    {
                        String suffix;

                        if (nFile < suffixes.length)
                        {
                            suffix = suffixes[nFile];
                        }
                        else
                        {
                            suffix = suffixes[suffixes.length - 1];
                        }

                        if (!suffix.startsWith("."))
                        {
                            suffix = '.' + suffix;
                        }
                        fName = fName + suffix;
                    }
                }

                sLogger.debug("part:" + fName);
                //keep only the last path element so a part cannot be written outside the unpack directory
                fPart = new File(fUpDir, new File(fName).getName());
                OutputStream mpOut = new BufferedOutputStream(new FileOutputStream(fPart), 2048);
                OutputStream copyTo = null;

                // Only the exact lower-case strings base64 and binary are handled on this thread.
                // Any other encoding is decoded by MimeUtility on the copier thread, and a part
                // with no encoding header is written as is.
                if (sFileEnc != null)
                {
                    if (sFileEnc.equals("base64"))
                    {
                        copyTo = new Base64.OutputStream(mpOut, 0);
                    }
                    else if (sFileEnc.equals("binary"))
                    {
                        copyTo = mpOut;
                    }
                    else
                    {
                        // The pooled resource is borrowed at most once per Parse call and is
                        // reused for every later part that needs the copier.
                        if (mimeBuf == null)
                        {
                            mimeBuf = BorrowTResource();
                        }
                        PipedInputStream pipeIn = new PipedInputStream();
                        PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);

                        // Body bytes written to copyTo go into pipeOut. The copier reads them from
                        // pipeIn through the decoder and writes the result to mpOut, which it
                        // closes when done. A write blocks while the pipe buffer is full, until
                        // the copier drains it.
                        mimeBuf.GetCopier().Submit(MimeUtility.decode(pipeIn, sFileEnc), mpOut);
                        copyTo = new BufferedOutputStream(pipeOut, 2048);
                    }
                }
                else
                {
                    copyTo = mpOut;
                }

                try
                {
                    mpStream.readBodyData(copyTo);
                    Object[] obarr = new Object[2];
                    obarr[0] = fPart;
                    //remove <..>
                    obarr[1] = MultipartStream.SkipOuterChar(cid, '<', '>');
                    if (files == null)
                    {
                        files = new ArrayList(10);
                    }
                    files.add(obarr);
                }
                catch (Exception x)
                {
                    throw x;
                }
                finally
                {
                    // Closing copyTo ends the pipe, so the copier's read loop sees end of stream.
                    // For base64 and direct output, closing it closes the part file. Close errors
                    // are ignored.
                    try
                    {
                        copyTo.flush();
                        copyTo.close();
                    }
                    catch (Exception x)
                    {
                    }
                }

                // Reports whether another part follows the boundary.
                bFoundMimePart = mpStream.readBoundary();
                sLogger.debug("----");
            }
        }
        catch (Exception x)
        {
            // On failure the resource is thrown out of the pool rather than returned. mimeBuf is
            // cleared so the finally block below neither waits on it nor returns it.
            if (mimeBuf != null)
            {
                GiveUpTResource(mimeBuf);
            }
            mimeBuf = null;
            throw x;
        }
        finally
        {
            // Waits until the copier has written and closed every piped part, so the returned
            // files are complete; a part the copier failed on fails the Parse.
            if (mimeBuf != null)
            {
                mimeBuf.GetCopier().WaitUntilAllProcessed();
                // The error is cleared before the resource goes back to the pool, so the next
                // borrower does not see it. Only the last failure the copier kept is reported.
                Throwable copyError = mimeBuf.GetCopier().iError;
                mimeBuf.GetCopier().iError = null;
                ReturnTResource(mimeBuf);
                mimeBuf = null;
                if (copyError != null)
                {
                    throw new IOException("decoding a part failed", copyError);
                }
            }
        }
        return files != null ? files.toArray() : null;
    }

    /**
     * Reads single bytes, dropping carriage returns and casting each byte to a char, until an
     * empty line or end of stream. For two header lines followed by an empty line, it returns
     * those two lines and leaves the stream at the first byte after the empty line.
     */
    private static String[] ReadHeader(InputStream in) throws IOException
    {
        ArrayList list = new ArrayList(10);
        StringBuffer buffer = new StringBuffer(120);
        int character = 0;
        while (character >= 0)
        {
            character = in.read();
            if (character == '\n' || character == -1) //end of line or end of stream
            {
                String read = buffer.toString();
                buffer.setLength(0);
                if (read.length() <= 0)
                {
                    break;
                }
                list.add(read);
                continue;
            }
            if (character == '\r')
            {
                continue;
            }
            buffer.append((char) character);
        }
        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    private static void PrH(Hashtable h)
    {
        for (Enumeration enu = h.keys(); enu.hasMoreElements();)
        {
            Object ky = enu.nextElement();
            Object el = h.get(ky);

            sLogger.debug(ky + " : " + el);
        }
    }

    /**
     * Returns the key the enumeration yields last, or null for a null table. With a single key
     * that key is returned; with several, the choice follows Hashtable order.
     */
    private static String GetSingleEntry(Hashtable h)
    {
        String ret = null;
        if (h != null)
        {
            for (Enumeration enu = h.keys(); enu.hasMoreElements();)
            {
                ret = (String) enu.nextElement();
            }
        }
        return ret;
    }

    //TCopier is the threaded io-thread wrapper class.
    private static class TCopier implements Runnable
    {
        private String iName;
        private Thread iThread;
        private SimpleQueue iQueue;
        private boolean iIsIdle = true;
        private Throwable iError; //the last copy's failure, taken by Parse

        //constructor
        TCopier(int nbr)
        {
            iQueue = new SimpleQueue(10, 5);
            iName = (Thread.currentThread()).getName() + "_decoder" + nbr;
            iQueue.StartWorking();
        }

        /**
         * Each task is followed by a null entry; when run takes that entry, it wakes threads
         * waiting in WaitUntilAllProcessed. The thread is started on first use, and the queue is
         * told to start working again before each submission.
         */
        void Submit(InputStream in, OutputStream out)
        {
            Object tsk[] = new Object[2];
            tsk[0] = in;
            tsk[1] = out;
            Start();
            iQueue.StartWorking();
            iQueue.AddQueueEntry(new SimpleQueueEntry(tsk));
            iQueue.AddQueueEntry(new SimpleQueueEntry(null));
        }

        synchronized void SetIdle(boolean bIsIdle)
        {
            iIsIdle = bIsIdle;
            this.notifyAll();
        }

        synchronized boolean IsIdle()
        {
            return iIsIdle;
        }

        /**
         * Holds this object's lock while waiting, but wait releases it, so SetIdle and run can
         * still notify. Polls every 500 ms, first until the queue is empty and then until no copy
         * is running, because the last task may have been taken but not finished.
         */
        synchronized void WaitUntilAllProcessed()
        {
            while (!iQueue.IsEmpty())
            {
                try
                {
                    wait(500);
                }
                catch (Throwable x)
                {
                }
            }
            while (!IsIdle())
            {
                try
                {
                    wait(500);
                }
                catch (Throwable x)
                {
                }
            }
        }

        void Stop()
        {
            iQueue.StopWorking();
        }

        /**
         * The thread is a daemon, so it does not keep the JVM alive. run clears iThread on exit,
         * so a later Submit starts a new thread.
         */
        private void Start()
        {
            if (iThread == null)
            {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        //runnable-implementation
        public void run()
        {
            // Thread runs here until queue is not active anymore
            while (iQueue.IsActive())
            {
                try
                {
                    SimpleQueueEntry qV = iQueue.GetHeadEntry();
                    Object[] entry = (Object[]) qV.GetTaskDescription();
                    if (entry != null)
                    {
                        DoCopy((InputStream) entry[0], (OutputStream) entry[1]);
                    }
                    else
                    {
                        synchronized (this)
                        {
                            notifyAll();
                        }
                    }
                }
                catch (SimpleQueueNotActiveException x)
                {
                    // The queue is no longer active, which follows from Stop when the pool expires
                    // the resource, so the loop ends.
                    break;
                }
                catch (Throwable x)
                {
                    if (sLogger != null)
                    {
                        sLogger.error(this, x);
                    }
                }
            }
            // cleanup
            iThread = null;
        }

        /**
         * Copy errors are logged and kept in iError. The output is always closed and the idle flag
         * is restored afterwards.
         */
        private void DoCopy(InputStream in, OutputStream out)
        {
            byte buf[] = null;

            // Marking busy before reading keeps WaitUntilAllProcessed waiting after the queue has
            // already emptied.
            SetIdle(false);
            try
            {
                buf = new byte[1024];
                int nRead;
                while ((nRead = in.read(buf)) >= 0)
                {
                    out.write(buf, 0, nRead);
                }
            }
            catch (Throwable th)
            {
                iError = th;
                if (sLogger != null)
                {
                    sLogger.error(this, th);
                }
            }
            buf = null;
            try
            {
                in.close();
            }
            catch (Exception x)
            {
            }
            try
            {
                out.flush();
                out.close();
            }
            catch (Exception x)
            {
            }
            // Idle is restored only after out is closed, so a waiter wakes only once the part file
            // is complete.
            SetIdle(true);
        }
    }

    /**
     * Pool of up to four TResource objects, sized by the static initializer. Validation never
     * rejects a resource, and expiring one stops its copier's queue.
     */
    private static class TResourcePool extends DB_TResourcePool
    {
        TResourcePool(int size)
        {
            //leave at most 1 hour
            super(1000 * 60 * 60, size, size);
        }

        public Object CreateResource()
        {
            return new TResource();
        }

        public boolean ValidateResource(Object resource)
        {
            return true;
        }

        public void ExpireResource(Object resource)
        {
            try
            {
                if (resource != null)
                {
                    ((TResource) resource).Free();
                }
            }
            catch (Exception x)
            {
            }
        }
    }

    private static class TResource
    {
        private TCopier iCopier;

        /**
         * Stopping the queue ends the copier's run loop, and a later GetCopier builds a new
         * TCopier.
         */
        private void Free()
        {
            if (iCopier != null)
            {
                iCopier.Stop();
            }
            iCopier = null;
        }

        /**
         * Creates the copier on first use, giving it the next static number for its thread name.
         */
        TCopier GetCopier()
        {
            if (iCopier == null)
            {
                iCopier = new TCopier(sTResourceNbr++);
            }
            return iCopier;
        }

    }

    private TResource BorrowTResource()
    {
        return (TResource) sTResourcePool.CheckOut();
    }

    private void ReturnTResource(TResource tResource)
    {
        if (tResource != null)
        {
            sTResourcePool.CheckIn(tResource);
        }
    }

    /**
     * Removes the resource from the pool and then expires it, which stops its copier's queue. A
     * null resource still reaches ExpireResource, which ignores it.
     */
    private void GiveUpTResource(TResource tResource)
    {
        if (tResource != null)
        {
            sTResourcePool.ThrowOut(tResource);
        }
        sTResourcePool.ExpireResource(tResource);
    }
}
