package com.ralletor.bg.core.server.utl.hf;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* HF_TEngine is an engine to associate one or more "hot" directories with
* a "working" directory. An external
* component is notified asynchronously of files that have become present
* in a hot folder. At that point the file is in the working directory. It is up
* to the external component to further process the file.
*
* HF_TEngine can notify multiple classes,
* implementing HF_IEventListener-interface. One can register/unregister
* hot folders and event listeners.
*
* <P>
* The engine uses a limited number of multi-purpose worker threads (TDirPoller).
* At startup a default number of worker threads is setup. From time to time, 
* when the generation of HF-events lags too much, an extra similar thread will
* be spawned, up to a "max" limit (to be set by caller). 
*
* <P>
* The engine is implemented as a producer-consumer. One producer schedules the
* administered hot folders for scanning by the pollers. A queue is used to post
* HF-events to an event-dispatcher (consumer).
*
*/
public class HF_TEngine {

    // minimum poll interval in milliseconds, overridable via the "hf.minpollintv" system property
    private final static long sMinPollIntv = Integer.getInteger("hf.minpollintv", 1000 * 10).longValue();

    private ThreadGroup iThreadGroup;
    private ArrayList<TDirPoller> iDirPollers;
    private int iMaxActivePollers = 50;
    private int iMinActivePollers = 5;
    private int iPollerCounter = 0;
    private boolean iCanceled = false;
    private long iMaxSleepTime = Long.MAX_VALUE;

    private ArrayList<TFolder> iFolders;
    private SimpleQueue iToDoQueue;
    private ArrayList<HF_IEventListener> iListeners;
    private SimpleQueue iHFEventQueue;
    private SimpleQueue iWakeUpQueue;
    private int iDbgLvl;

    /**
     * Create a HF_TEngine, under a specified name. A thread group is also
     * created, in which the pollers and other worker threads are created.
     *
     * @param name the name
     */
    public HF_TEngine(String name) {
        iThreadGroup = new ThreadGroup(name);
        iThreadGroup.setDaemon(true);
        iDirPollers = new ArrayList<TDirPoller>(20);
        iFolders = new ArrayList<TFolder>(100);
        iListeners = new ArrayList<HF_IEventListener>(10);
        iHFEventQueue = new SimpleQueue(50, 20);
        iToDoQueue = new SimpleQueue(100, 20);
        iWakeUpQueue = new SimpleQueue(3, 2);
        iDbgLvl = Integer.getInteger("hf.dbglvl", 0).intValue();
    }

    /**
     * sets max nbr of pollers,. default 50
     *
     * @param max threads
     */
    public void SetMaxAntThreads(int max) {
        iMaxActivePollers = max;
    }

    ////////////////////////////////////////////////////////////////////////////
    // INTERFACE TO ADD/REMOVE LISTENERS
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Add an HF_IEventListener to the listeners, notified of the appearance of
     * new files (present in the targetDir) (notified as HF_TEvent).
     *
     * @param l the object implementing HF_IEventListener
     */
    public void AddHFListener(HF_IEventListener l) {
        synchronized (iListeners) {
            iListeners.add(l);
        }
    }

    /**
     * Remove a HF_IEventListener from the listeners. The object has no longer
     * to be notified of the appearance of new files.
     *
     * @param l the object you had to notify
     */
    public void RemoveHFListener(HF_IEventListener l) {
        synchronized (iListeners) {
            iListeners.remove(l);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // INTERFACE TO ADD/REMOVE HOTFOLDERS
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Add (register) a hot directory/workingDirectory pair. The
     * directory is observed for new files at every poll interval.
     * The files ready to be processed are moved into the working directory.
     *
     * @param dir the hot directory to be observed
     * @param workDir after poll iteration the ready-files are MOVED here
     * @param pollInterval in seconds !!!
     * @return success
     * @exception HF_EDupRegException repeated hotfolder
     * @exception HF_EWDException for systems failures with the working
     * directory
     * @exception HF_ENotExistException directory doesn't exist
     */
    public boolean AddHotFolder(File dir, File workDir, int pollInterval)
            throws HF_EDupRegException, HF_EWDException, HF_ENotExistException {
        return AddHotFolder(dir, workDir, pollInterval, null);
    }

    /**
     * Add (register) a hot directory/workingDirectory pair. The
     * directory is observed for new files at every poll interval.
     * The files ready to be processed are moved into the working directory.
     *
     * @param dir the hot directory to be observed
     * @param workDir after poll iteration the ready-files are MOVED here
     * @param pollInterval in seconds !!!
     * @param idleTimes times during which the hotfolder is asleep, guaranteed
     * no action
     * @return success
     * @exception HF_EDupRegException repeated hotfolder
     * @exception HF_EWDException for systems failures with the working
     * directory
     * @exception HF_ENotExistException directory doesn't exist
     */
    public boolean AddHotFolder(File dir, File workDir, int pollInterval, String[] idleTimes)
            throws HF_EDupRegException, HF_EWDException, HF_ENotExistException {
        boolean retval = false;
        synchronized (iFolders) {
            boolean found = false;
            TFolder hf;
            Iterator it = iFolders.iterator();

            if (!dir.isDirectory()) {
                throw new HF_ENotExistException(dir.toString());
            }

            // found is never set inside the loop; a duplicate leaves by the exception instead, so
            // the loop only ends when the list is exhausted.
            while (!found && it.hasNext()) {
                hf = (TFolder) it.next();
                if (hf.iDir.equals(dir)) {
                    throw new HF_EDupRegException(dir.toString());
                }
            }

            if (!found) {
                // A missing working directory is created, with its parents; an existing one must
                // be writable, otherwise no file could be moved into it.
                if (!workDir.exists()) {
                    boolean ok = workDir.mkdirs();
                    if (!ok) {
                        throw new HF_EWDException("Could not be created:" + workDir);
                    }
                } else {
                    boolean ok = workDir.canWrite();
                    if (!ok) {
                        throw new HF_EWDException("Not writable:" + workDir);
                    }
                }

                hf = new TFolder(dir, workDir, pollInterval, idleTimes);
                // The smallest poll interval becomes the scheduler's longest sleep, so no folder
                // waits longer than its own interval before being considered; the value is only
                // lowered here, and UnHotFolder recomputes it.
                if (hf.iPollIntv < iMaxSleepTime) {
                    iMaxSleepTime = hf.iPollIntv;
                }
                iFolders.add(hf);
                retval = true;
                // Queued straight away when the engine runs, so a new folder is scanned without
                // waiting for the scheduler's next pass; iQueued stops the scheduler from queueing
                // it a second time.
                if (iToDoQueue.IsActive()) {
                    SimpleQueueEntry qe = new SimpleQueueEntry(hf);
                    hf.iQueued = true;
                    iToDoQueue.AddQueueEntry(qe);
                    // urgent wake-up queue max size
                    if (iWakeUpQueue.NbrOfEntries() < 5) {
                        iWakeUpQueue.AddQueueEntry(qe);
                    }
                }
            }
        }

        Debug(1, "AddHotFolder", dir.toString(), "" + retval);
        return retval;
    }

    /**
     * Set the IdleTimes during which it is guaranteed that no file will be
     * detected as new (and hence moved). Idle times are pairs of start and end
     * times in 24-hour "hh:mm" format.
     * <br>A single pair whose start is after its end, e.g. "22:00","04:00",
     * wraps around midnight.
     *
     * @param dir the hot directory
     * @param idleTimes times during which the hotfolder is asleep, guaranteed
     * no action
     * @return success
     */
    public boolean SetIdleTimes(
            File dir,
            String[] idleTimes) {
        boolean retval = false;
        synchronized (iFolders) {
            TFolder hf;
            Iterator it = iFolders.iterator();
            // Every matching folder is updated, unlike SetFilters which stops at the first match;
            // registration rejects duplicates, so at most one matches.
            while (it.hasNext()) {
                hf = (TFolder) it.next();
                if (hf.iDir.equals(dir)) {
                    hf.SetIdleTimes(idleTimes);
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Set filters for a hotfolder. A file name must match one of the patterns.
     * A new filter will replace older ones.
     *
     * @param dir the hot directory
     * @param patterns Filters as RegExp-Patterns
     * @return success
     */
    public boolean SetFilters(
            File dir,
            Pattern[] patterns) {
        boolean retval = false;
        synchronized (iFolders) {
            TFolder hf;
            Iterator it = iFolders.iterator();
            while (!retval && it.hasNext()) {
                hf = (TFolder) it.next();
                if (hf.iDir.equals(dir)) {
                    hf.SetFilters(patterns);
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Stop polling the specified directory for new files.
     *
     * @param dir the specified directory, no longer to be polled !!
     * @return success
     */
    public boolean UnHotFolder(File dir) {
        boolean retval = false;
        synchronized (iFolders) {
            // The minimum is rebuilt from the remaining folders only; with none left it is
            // Long.MAX_VALUE, so the scheduler sleeps until woken.
            long maxSleepTime = Long.MAX_VALUE;
            TFolder hf;
            Iterator it = iFolders.iterator();
            while (it.hasNext()) {
                hf = (TFolder) it.next();
                if (hf.iDir.equals(dir)) {
                    it.remove();
                    retval = true;
                } else {
                    if (hf.iPollIntv < maxSleepTime) {
                        maxSleepTime = hf.iPollIntv;
                    }
                }
            }
            iMaxSleepTime = maxSleepTime;
        }
        Debug(1, "UnHotFolder", dir.toString(), "" + retval);
        return retval;
    }
    ////////////////////////////////////////////////////////////////////////////
    // INTERFACE TO START/STOP A HFENGINE
    ////////////////////////////////////////////////////////////////////////////

    /**
     * One must start the folder-polling mechanism before one can receive
     * events.
     */
    public void Start() {
        // Stop first so a second Start never leaves an earlier set of pollers and dispatcher
        // running beside the new ones.
        Stop();
        iCanceled = false;
        iWakeUpQueue.StartWorking();
        iToDoQueue.StartWorking();
        iHFEventQueue.StartWorking();
        for (int i = 0; i < iMinActivePollers; i++) {
            // Base pollers get Long.MAX_VALUE as request budget and in practice run until the
            // to-do queue stops; the extra ones started by the scheduler exit after 1000 scans.
            StartHFPoller(Long.MAX_VALUE);
        }
        Thread t1 = new Thread(iThreadGroup, new TEventDispatcher(),
                iThreadGroup.getName() + "TEventDispatcher");
        t1.setDaemon(true);
        t1.start();
        Thread t2 = new Thread(iThreadGroup, new TToDoGenerator(),
                iThreadGroup.getName() + "TToDoGenerator");
        t2.setDaemon(true);
        t2.start();
    }

    private boolean StartHFPoller(long reqsCounter) {
        boolean retval = false;
        TDirPoller poller = null;
        // Only the size check and name counter are under the lock; the poller joins iDirPollers
        // itself once its thread runs, so a burst of calls can briefly exceed iMaxActivePollers.
        synchronized (iDirPollers) {
            if (iDirPollers.size() < iMaxActivePollers) {
                iPollerCounter++;
                poller = new TDirPoller(iThreadGroup.getName() + "TDirPoller" + iPollerCounter, reqsCounter);
            }
        }
        if (poller != null) {
            Thread t = new Thread(iThreadGroup, poller, poller.GetName());
            t.setDaemon(true);
            t.start();
            retval = true;
        }
        return retval;
    }

    /**
     * Stops the HF Engine. The implementation of HotFolders no longer polls the
     * folders, nor notifies HF_IEventListeners. Blocks until all pollers have
     * finished. <br>You can start again with Start
     */
    public void Stop() {
        iCanceled = true;
        iWakeUpQueue.StopWorking();
        iToDoQueue.StopWorking();
        iHFEventQueue.StopWorking();
        // Pollers leave when the stopped to-do queue makes them exit; this polls every two seconds
        // until all have unregistered, so Stop can block up to two seconds longer than needed.
        while (NbrActivePollers() > 0) {
            // block
            try {
                Thread.sleep(2000);
            } catch (Throwable t) {
            }
        }
        // Cleared after the wait, so a poller that has not yet registered when Stop is called is
        // not counted and may register late.
        iDirPollers.clear();
    }

    /**
     * To show info on the various steps of the folder-polling mechanism to
     * System.out.
     *
     * <br>Higher levels show more; the system will get slow at high levels.
     *
     * @param lvl level, typically 0 1 2 3
     */
    public void SetDebugLevel(int lvl) {
        iDbgLvl = lvl;
        Debug(0, "SetDebugLevel", "" + lvl);
    }

    private void Debug(int lvl, String s1, String s2) {
        Debug(lvl, s1, s2, "");
    }

    private void Debug(int lvl, String s1, String s2, long l1) {
        Debug(lvl, s1, s2, "" + l1);
    }

    private void Debug(int lvl, String s1, String s2, String s3) {
        if (lvl > iDbgLvl) {
            return;
        }
        System.out.print("HF_TEngine:");
        System.out.print(s1);
        System.out.print(":");
        System.out.print(s2);
        System.out.print(":");
        System.out.println(s3);

    }

    ////////////////////////////////////////////////////////////////////////////
    // HERE'S THE ACTUAL WORK
    ////////////////////////////////////////////////////////////////////////////
    private static class TFolder {

        private File iDir;
        private File iWorkDir;
        private long iPollIntv;
        private String[] iIdleTimes = null;
        private long iLastPolled = 1;
        private boolean iQueued = false;
        private Pattern iFilters[];


        TFolder(File dir, File workDir, long pollIntv, String[] idleTimes) {
            iDir = dir;
            iWorkDir = workDir;
            // The interval arrives in seconds and is held in milliseconds, then raised to
            // sMinPollIntv; e.g. 3 seconds becomes 3000 ms, which is lifted to 10000 ms with the
            // default minimum.
            iPollIntv = 1000 * pollIntv;
            if (iPollIntv < sMinPollIntv) {
                iPollIntv = sMinPollIntv;
            }
            SetIdleTimes(idleTimes);
        }

        private void SetIdleTimes(String[] idleTimes) {
            if (idleTimes != null) {
                String[] its = null;
                // Times are compared as strings, which orders correctly only for zero-padded
                // "hh:mm"; e.g. "22:00","04:00" gives the ranges 00:00-04:00 and 22:00-24:00.
                if (idleTimes.length == 2 && (idleTimes[0].compareTo(idleTimes[1]) > 0)) {
                    // wrap-around past midnight, e.g. 22:00 -> 04:00,
                    // becomes 00:00-04:00 and 22:00-24:00
                    its = new String[4];
                    its[0] = "00:00";
                    its[1] = idleTimes[1];
                    its[2] = idleTimes[0];
                    its[3] = "24:00";
                } else {
                    // Other inputs are copied as given, so later changes to the caller's array do
                    // not affect the folder; an odd length makes IsIdleNow read past the end.
                    its = new String[idleTimes.length];
                    System.arraycopy(idleTimes, 0, its, 0, idleTimes.length);
                }
                // The array is swapped whole under the lock, and IsIdleNow reads the reference
                // under the same lock, so a reader sees either the old or the new set.
                synchronized (this) {
                    iIdleTimes = its;
                }
            }
        }

        private synchronized void SetFilters(Pattern[] pats) {
            iFilters = pats;
        }

        private boolean CompliesWith(File f) {
            boolean retval = true;
            if (iFilters != null) {
                try {
                    // With filters set, a name must fully match at least one pattern; an empty
                    // filter array therefore rejects every file, and any failure while matching
                    // also rejects it.
                    retval = false;
                    for (int i = 0; !retval && i < iFilters.length; i++) {
                        Matcher m = iFilters[i].matcher(f.getName());
                        retval = m.matches();
                    }
                } catch (Throwable t) {
                }
            }
            return retval;
        }

        private boolean IsIdleNow() {
            boolean retval = false;
            String[] its = null;
            synchronized (this) {
                its = iIdleTimes;
            }
            if (its != null) {
                String hhmm = NowAshhmm(Calendar.getInstance());
                for (int i = 0; !retval && i < its.length; i += 2) {
                    // Each pair is start-inclusive, end-exclusive; "24:00" as an end covers 23:59
                    // because "23:59" sorts below it.
                    if (hhmm.compareTo(its[i]) >= 0 && hhmm.compareTo(its[i + 1]) < 0) {
                        retval = true;
                    }
                }
            }
            return retval;
        }

        /**
         * Hours and minutes are left-padded to two digits so the string comparisons against
         * "hh:mm" idle times order correctly, e.g. 9:05 becomes "09:05".
         */
        private static String NowAshhmm(Calendar tim) {
            String hAsStr = "" + tim.get(Calendar.HOUR_OF_DAY);
            if (hAsStr.length() < 2) {
                hAsStr = "0" + hAsStr;
            }
            String mAsStr = "" + tim.get(Calendar.MINUTE);
            if (mAsStr.length() < 2) {
                mAsStr = "0" + mAsStr;
            }
            return hAsStr + ":" + mAsStr;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    private class TDirPoller implements Runnable {

        private String iNam;
        private long iCounter;

        TDirPoller(String nam, long counter) {
            iNam = nam;
            iCounter = counter;
        }

        String GetName() {
            return iNam;
        }

        public void run() {

            RegisterHFPoller(this);
            long reqsDone = 0;
            try {
                // The loop ends after iCounter scans or when the to-do queue is stopped; a stopped
                // queue also surfaces as SimpleQueueNotActiveException from GetHeadEntry, which is
                // not printed.
                while (reqsDone < iCounter && iToDoQueue.IsActive()) {
                    reqsDone++;
                    SimpleQueueEntry entry = iToDoQueue.GetHeadEntry();
                    TFolder toScan = (TFolder) entry.GetTaskDescription();

                    // The lateness check reads the clock only when debugging, and flags scans
                    // starting more than 20% past the interval, e.g. over 12000 ms for a 10000 ms
                    // interval.
                    if (iDbgLvl > 0) {
                        // don't ask for System.currentTimeMillis unless
                        // you'll need it
                        long delta = System.currentTimeMillis() - toScan.iLastPolled;
                        if (delta > 1.2 * toScan.iPollIntv) {
                            Debug(1, "ScanDir", "Not respecting poll interval", toScan.iDir.toString());
                            Debug(1, "ScanDir", "  poll interval", toScan.iPollIntv);
                            Debug(1, "ScanDir", "  real elapsed", delta);
                        }
                    }

                    // mostly crashes will be avoided
                    try {
                        ScanDir(toScan);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // Clearing iQueued and stamping iLastPolled after the scan, even a failed one,
                    // lets the scheduler queue the folder again one interval later.
                    toScan.iQueued = false;
                    toScan.iLastPolled = System.currentTimeMillis();
                }
            } catch (Exception e) {
                if (!(e instanceof SimpleQueueNotActiveException)) {
                    e.printStackTrace();
                }
            } finally {
                UnRegisterHFPoller(this);
            }
        }

        void ScanDir(TFolder hf) {
            FileChannel ch = null;
            FileLock lock = null;


            if (iDbgLvl > 2) {
                Debug(3, Thread.currentThread().getName(), hf.iDir.toString(), System.currentTimeMillis());
            }

            if (hf == null) {
                return;
            }
            if (hf.iDir == null) {
                return;
            }

            if (hf.IsIdleNow()) {
                if (iDbgLvl > 2) {
                    Debug(3, hf.iDir.toString(), ":in idle period");
                }
                return;
            }

            File[] fs = hf.iDir.listFiles();
            if (fs != null && fs.length > 0) {
                File[] rfs = new File[fs.length];
                int filesReady = 0;
                for (int i = 0; i < fs.length; i++) {
                    boolean fileReady = false;

                    try {

                        try {
                            if (fs[i].isDirectory()) {
                                // directories are skipped
                            } else if (!hf.CompliesWith(fs[i])) {
                                if (iDbgLvl >= 1) {
                                    Debug(1, hf.iDir.toString(), ":no compliance with filter for " + fs[i].getName());
                                }
                            }
                            else {

                                try {
                                    // Opening for read/write fails while the file is read-only,
                                    // held by a writer or gone; a failure leaves ch null and is
                                    // handled just below.
                                    ch = FileChannel.open(fs[i].toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
                                } catch (Exception e) {
                                    // an unsuccessful open is handled below
                                }

                                if (ch == null) {
                                    // the file could not be opened for writing;
                                    // try to change its attributes first
                                    boolean chged = BG_TUtils.SetFileAttribute(
                                            fs[i], (short) 5, false);

                                    if (!chged) {
                                        Debug(2, "Spotted file(1), however not accessible:", fs[i].toString());
                                        ch = null;
                                        lock = null;
                                        // An inaccessible file is skipped for this scan only; it
                                        // is retried on the next poll.
                                        continue;
                                    }
                                    ch = FileChannel.open(fs[i].toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
                                }

                                // a file still being written by another process
                                // cannot be locked
                                lock = ch.tryLock();

                                if ((lock != null)) {
                                    lock.release();
                                    fileReady = true;
                                } else {
                                    Debug(1, "Spotted file(1), yet incomplete:", fs[i].toString());
                                }

                                ch.close();
                                ch = null;
                                lock = null;
                            }
                        } catch (Exception e) {
                            if (iDbgLvl > 1) {
                                e.printStackTrace();
                            }
                            Debug(1, "Spotted file(2), but unready to process:", fs[i].toString());
                            if (ch != null) {
                                try {
                                    ch.close();
                                } catch (Exception ce) {
                                }
                            }
                            ch = null;
                            lock = null;
                        }
                    } finally {
                        ch = null;
                        lock = null;
                    }

                    if (fileReady) {
                        rfs[filesReady++] = fs[i];
                    }

                }
                // Only files that passed the open-and-lock test are moved; with none, no event is
                // raised.
                if (filesReady <= 0) {
                    return;
                }

                // now - let's try to move the (ready) file to the
                // right location. File.renameTo will auto-fail here,
                // if a destination file exists. If that is the case,
                // remove that file.

                File[] mfs = new File[filesReady];
                int filesMoved = 0;
                File[] nmfs = new File[filesReady];
                int filesNotMoved = 0;
                for (int i = 0; i < mfs.length; i++) {
                    boolean moved;
                    File dest = new File(hf.iWorkDir, rfs[i].getName());
                    moved = rfs[i].renameTo(dest);

                    // A failed rename is retried once after deleting an existing destination, or
                    // after recreating a working directory that has disappeared; otherwise the
                    // file is reported as not moved.
                    if (!moved) {
                        if (dest.exists()) {
                            // delete the existing destination file and retry
                            if (dest.delete()) {
                                moved = rfs[i].renameTo(dest);
                            } else {
                                moved = false;
                            }
                        } else if (!hf.iWorkDir.exists()) { // re-construct
                            Debug(0, "reconstructing directory ", hf.iWorkDir.toString());
                            if (hf.iWorkDir.mkdirs()) {
                                moved = rfs[i].renameTo(dest);
                            } else {
                                moved = false;
                            }
                        } else {
                            moved = false;
                        }
                    }

                    if (moved) {
                        mfs[filesMoved++] = dest;
                    } else {
                        nmfs[filesNotMoved++] = dest;
                    }
                }

                // Moved and unmoved files go out as separate events, the second of type sError
                // carrying HF_EWDMoveException, both listing the destination paths.
                if (filesMoved > 0) {
                    File[] efs = new File[filesMoved];
                    for (int i = 0; i < efs.length; i++) {
                        efs[i] = mfs[i];
                    }
                    HF_TEvent ev = new HF_TEvent(hf.iDir, hf.iWorkDir, efs);
                    iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(ev));
                }

                if (filesNotMoved > 0) {
                    File[] enmfs = new File[filesNotMoved];
                    for (int i = 0; i < enmfs.length; i++) {
                        enmfs[i] = nmfs[i];
                    }
                    HF_TEvent ev = new HF_TEvent(hf.iDir, hf.iWorkDir, enmfs, new HF_EWDMoveException());
                    iHFEventQueue.AddQueueEntry(new SimpleQueueEntry(ev));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    private class TToDoGenerator implements Runnable {

        public void run() {
            // The lag threshold is 10 queued folders, or half the folder count once there are more
            // than 20.
            int tooMuch = 10;
            long timeWhenExtraHFPollerStarted = System.currentTimeMillis();
            while (iToDoQueue.IsActive()) {
                long now = System.currentTimeMillis();
                long sleepTime;
                synchronized (iFolders) {
                    sleepTime = iMaxSleepTime;
                    TFolder hf;
                    Iterator it = iFolders.iterator();
                    while (it.hasNext()) {
                        hf = (TFolder) it.next();
                        if (hf.iQueued) {
                            // already waiting to be scanned
                        } else {
                            // A folder is due once its next poll time is less than 20 ms away;
                            // otherwise the earliest next due time shortens this round's sleep.
                            long delta = hf.iLastPolled + hf.iPollIntv - now;
                            if (delta < 20) {
                                hf.iQueued = true;
                                iToDoQueue.AddQueueEntry(new SimpleQueueEntry(hf));
                            } else if (delta < sleepTime) {
                                sleepTime = delta;
                            }
                        }
                    }

                    tooMuch = 10;
                    if (iFolders.size() > 20) {
                        tooMuch = iFolders.size() / 2;
                    }
                }
                Thread.yield();
                // start an extra poller when the to-do queue lags
                if (now - timeWhenExtraHFPollerStarted > iMaxSleepTime) {
                    int queueSize = iToDoQueue.NbrOfEntries();
                    if (queueSize > tooMuch) {
                        Debug(0, "ToDoGenerator", "queueSize", queueSize);
                        Debug(0, "ToDoGenerator", "limit", tooMuch);
                        boolean ok = StartHFPoller(1000);
                        if (ok) {
                            timeWhenExtraHFPollerStarted = System.currentTimeMillis();
                            Debug(0, "ToDoGenerator", "started extra HFPoller", timeWhenExtraHFPollerStarted);
                        } else {
                            Debug(0, "ToDoGenerator", "no extra HFPoller started, already enough threads", "" + iDirPollers.size());
                        }
                    }
                }
                try {
                    // Sleeps until the next folder is due, or earlier when AddHotFolder posts a
                    // wake-up; timeouts and errors are ignored and the loop re-checks the queue
                    // state.
                    iWakeUpQueue.GetHeadEntry(sleepTime);
                } catch (Throwable e) {
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    private class TEventDispatcher implements Runnable {

        public void run() {
            while (iHFEventQueue.IsActive()) {
                try {
                    SimpleQueueEntry entry = iHFEventQueue.GetHeadEntry();
                    HF_TEvent ev = (HF_TEvent) entry.GetTaskDescription();
                    DispatchEvent(ev);
                } catch (SimpleQueueNotActiveException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void DispatchEvent(HF_TEvent ev) {
            // Unlocked fast path; the listeners are then copied under the lock so handlers run
            // without holding it and may add or remove listeners.
            if (iListeners.size() <= 0) {
                return;
            }

            HF_IEventListener[] ls = null;
            synchronized (iListeners) {
                ls = new HF_IEventListener[iListeners.size()];
                iListeners.toArray(ls);
            }

            for (int i = 0; i < ls.length; i++) {
                try {
                    // A failing listener is ignored so the remaining listeners still receive the
                    // event.
                    ls[i].HandleHFEvent(ev);
                } catch (Throwable t) {
                }
            }
        }
    }

    private synchronized void RegisterHFPoller(TDirPoller poller) {
        synchronized (iDirPollers) {
            iDirPollers.add(poller);
        }
        Debug(1, "RegisterHFPoller", poller.GetName());
    }

    private synchronized void UnRegisterHFPoller(TDirPoller poller) {
        boolean retval = false;
        synchronized (iDirPollers) {
            // Removal relies on identity, since TDirPoller does not override equals.
            retval = iDirPollers.remove(poller);
        }
        Debug(1, "UnRegisterHFPoller", poller.GetName());
    }

    private synchronized int NbrActivePollers() {
        int retval = 0;
        synchronized (iDirPollers) {
            retval = iDirPollers.size();
        }
        return retval;
    }
}
