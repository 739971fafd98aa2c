/*
 * Captures System.out or System.err by swapping in a PrintStream that writes into a pipe, while a
 * daemon thread reads the pipe line by line and hands each line to an OutForwarder. One lazily
 * made instance exists per stream. Start installs the pipe and starts the reader; Reset interrupts
 * the reader, and the reader's exit closes the pipe and restores the original stream.
 */
package com.ralletor.bg.core.server.utl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

public class OutRedirector implements Runnable {
    private static OutRedirector sStdOutRedirector;
    private static OutRedirector sStdErrRedirector;

    /**
     * Streams replaced by PrepareRedirection, kept so the reader's exit can put them back.
     */
    private static PrintStream sOutOrig;
    private static PrintStream sErrOrig;

    private boolean iForStdOut;

    private Thread iReader;
    private BufferedReader iInp;
    private PipedOutputStream iOutPipeOut;
    private OutForwarder iForwarder;

    /**
     * The second null check inside the lock stops two racing first callers from each creating an
     * instance.
     */
    public static OutRedirector GetStdOutRedirector() {
        if (sStdOutRedirector == null) {
            synchronized (OutRedirector.class) {
                if (sStdOutRedirector == null) {
                    sStdOutRedirector = new OutRedirector(true);
                }
            }
        }
        return sStdOutRedirector;
    }
    public static OutRedirector GetStdErrRedirector() {
        if (sStdErrRedirector == null) {
            synchronized (OutRedirector.class) {
                if (sStdErrRedirector == null) {
                    sStdErrRedirector = new OutRedirector(false);
                }
            }
        }
        return sStdErrRedirector;
    }

    private OutRedirector(boolean forStdOut) {
        iForStdOut = forStdOut;
    }

    public void SetForwarder(OutForwarder forwarder) {
        iForwarder = forwarder;
    }

    /**
     * Does nothing while a reader exists; the pipe is installed before the thread starts so the
     * reader never sees it missing.
     */
    public synchronized void Start() {
        if (iReader != null) return;
        else {
            iReader = new Thread(this, (iForStdOut ? "stdout" : "stderr")+"_redirector");
            iReader.setDaemon(true);
            PrepareRedirection();
            iReader.start();
        }
    }

    /**
     * Flushing pushes pending output into the pipe, and the yields give the reader a chance to
     * drain it before the interrupt.
     */
    public synchronized void Reset() {
        if (iReader == null) return;
        else {
	    if (iForStdOut) System.out.flush();
            else System.err.flush();
	    Thread.yield();
	    Thread.yield();
            iReader.interrupt();
        }
    }

    private void MakePipe() throws IOException {
        iOutPipeOut = new PipedOutputStream();
        PipedInputStream outPipeIn = new PipedInputStream(iOutPipeOut);
        iInp = new BufferedReader(new InputStreamReader(outPipeIn));
    }


    /**
     * Failures are swallowed: the stream stays as it was, and if iInp was not set run ends at
     * once.
     */
    private void PrepareRedirection() {
        try {
            MakePipe();
            if (iForStdOut) {
                sOutOrig = System.out;
                System.setOut(new PrintStream(iOutPipeOut));
            }
            else {
                sErrOrig = System.err;
                System.setErr(new PrintStream(iOutPipeOut));
            }
        }
        catch (Throwable e) { }
    }
    private void ClosePipe() {
        try {
            iOutPipeOut.close();
            iInp.close();
        }
        catch (Throwable e) { }
        finally {
            iOutPipeOut = null;
            iInp = null;
        }
    }
    public void run() {
        // Returns at once when run is called other than through Start.
        if (iReader == null) return;
        try {
            while (iInp != null && ! Thread.interrupted()) {
                String line;
                try {
                    line = iInp.readLine();
                }
                catch (InterruptedIOException e) { throw e; }
                catch (IOException e) {
                    // the last thread that wrote has ended, and the pipe says so at once until
                    // another writes: wait a little, then read again for the next writer
                    Thread.sleep(1000);
                    continue;
                }
                // A null line means the pipe was closed, which ends the reader.
                if (line == null) break;
                else {
                    if (iForwarder != null) iForwarder.println(line);
                }
            }
        }
        catch (InterruptedIOException e) {
            // forward what is still buffered in the pipe
            try {
		// Reads the remaining characters one by one, forwarding each text up to a '\n'; text after
		// the last newline is not forwarded.
		StringBuffer buf = new StringBuffer(80);
                while (iInp.ready()) {
		    int ch = iInp.read();
		    if (ch != '\n') buf.append((char)ch);
		    else {
			iForwarder.println(buf.toString());
			buf.setLength(0);
		    }
                }
            }
            catch (Throwable ee) { }
        }
        catch (Throwable e) { }
        finally {
            // Restores the original stream and clears iReader, so a later Start can redirect
            // again.
            if (iForStdOut) {
                ClosePipe();
                if (sOutOrig != null) System.setOut(sOutOrig);
                sOutOrig = null;
            }
            else {
                ClosePipe();
                if (sErrOrig != null) System.setErr(sErrOrig);
                sErrOrig = null;
            }
            iReader = null;
        }
    }
}
