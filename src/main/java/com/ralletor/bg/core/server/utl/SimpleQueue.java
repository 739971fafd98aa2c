/*
 * A growable first-in-first-out queue of SimpleQueueEntry objects kept in a circular array, with
 * blocking removal and an active flag, saved and restored through Java serialization. Producers
 * call AddQueueEntry, which grows the array when full and wakes one waiter; consumers call
 * GetHeadEntry, which waits while the queue is empty. StopWorking wakes all waiters and makes
 * removal throw SimpleQueueNotActiveException until StartWorking or Reset.
 */
package com.ralletor.bg.core.server.utl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *  Implements a general queue that has some additional properties compared to
 *  Vector
*/
public class SimpleQueue implements Serializable
{
    private SimpleQueueEntry[] iArray;
    /**
     * iSize always equals iArray.length; element i of the queue lives at (iBegin + i) % iSize.
     */
    private int    iBegin, // position of head element
                   iCount, // number of elements
                   iCapacityIncrement,
                   iSize;
    private boolean iActive;

    public SimpleQueue() {
	this(20, 10);
    }

    public SimpleQueue(int initialCapacity, int capacityIncrement) {
	iSize = initialCapacity;
	iCapacityIncrement = capacityIncrement;
        iArray = new SimpleQueueEntry[iSize];
	Reset();
    }

    public synchronized void Reset() {
        iBegin = 0;
	iCount = 0;
	for (int i=0; i < iArray.length; i++) iArray[i] = null;
        StartWorking();
    }

    public synchronized void StartWorking() {
        iActive = true;
        notifyAll();
    }

    public synchronized void StopWorking() {
        iActive = false;
        notifyAll();
    }

    public synchronized boolean IsEmpty() {
	return iCount == 0;
    }

    public synchronized int NbrOfEntries() {
	return iCount;
    }

    public synchronized boolean IsActive() { return iActive; }

    public synchronized void AddQueueEntry(SimpleQueueEntry entry) {
        if (entry == null) return;
	// Growth copies entries in queue order to the front of the larger array: a full 20-slot queue
	// with head at 15 moves slots 15..19 and 0..14 to 0..19 of a 30-slot array.
	if (iCount >= iSize) { // increment capacity
	    int oldSize = iSize;
	    iSize += iCapacityIncrement;
            SimpleQueueEntry[] tempBuf = new SimpleQueueEntry[iSize];
	    for (int i=0; i<iCount; i++) {
		tempBuf[i] = iArray[(iBegin+i)%oldSize];
	    }
	    iBegin = 0;
	    iArray = tempBuf;
	}
        int pos = (iBegin+iCount)%iSize;
	iArray[pos] = entry;
	iCount++;
	notify();
    }

    /**
     * Blocks for infinite time
     */
    public SimpleQueueEntry GetHeadEntry() throws Exception { return GetHeadEntry_(-1);}

    public SimpleQueueEntry GetHeadEntry(long timeOut) throws Exception { return GetHeadEntry_(timeOut); }

    /**
     * A positive timeOut waits once and returns null if the queue is still empty; otherwise it
     * waits until an entry arrives, ignoring interrupts.
     */
    private synchronized SimpleQueueEntry GetHeadEntry_(long timeOut) throws SimpleQueueNotActiveException {
        SimpleQueueEntry ret = null;
	if (iActive) {
	    while (iCount <= 0) {
		try { if (timeOut > 0) wait(timeOut); else wait();}
		catch (InterruptedException e) {}
		// Stopping while waiting ends the wait with an exception instead of an entry.
		if (! iActive) {
		    throw new SimpleQueueNotActiveException("Queue was stopped");
		}
        if (timeOut > 0) break;
	    }
        if (iCount > 0) {
        	ret = iArray[iBegin];
        	iArray[iBegin] = null;
        	iCount--;
        	// The head resets to slot 0 once the queue is empty.
        	if (iCount > 0) iBegin = (iBegin + 1) % iSize;
        	else iBegin = 0;
        }
	}
	else throw new SimpleQueueNotActiveException("Queue is not active");
	return ret;
    }

    private synchronized SimpleQueueEntry EntryAt(int index) {
	return iArray[(iBegin+index)%iSize];
    }

    /**
     * Returns null and prints a message when the file cannot be read or its class is unknown.
     */
    public static SimpleQueue RestoreFromFile(String fileName) {
	SimpleQueue que = null;
	try {
	    FileInputStream fin = new FileInputStream(fileName);
	    ObjectInputStream in = new ObjectInputStream(fin);
	    que = (SimpleQueue)in.readObject();
	    fin.close();
	}
	catch (IOException e) {
	    System.out.println("Queue not restored from file:" + fileName);
	}
	catch (ClassNotFoundException e) {
	    System.out.println("class not found ");
	}
	return que;
    }

    public static void  SaveToFile(String fileName, SimpleQueue que) {
	try {
	    FileOutputStream fout = new FileOutputStream(fileName);
	    ObjectOutputStream out = new ObjectOutputStream(fout);
	    out.writeObject(que);
	    out.flush();
	    fout.close();
	}
	catch (IOException e) {
	    System.out.println("Queue not saved to file:" + fileName);
	}
    }
}
