/*
 * Bridges a server's event broker to listeners inside this component. Listeners register filter
 * tables together with a handler, and every received event is forwarded to all registered
 * handlers. SetBSServer starts a daemon thread that retries connecting an EB_TListener; once
 * connected, it adds the filters of all parties registered so far. AddListener adds a party's
 * filters directly when a connection already exists. iInterestedParties is shared by callers, the
 * prober and HandleEvent.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class JDF_TBSEventProvider implements EB_IHandler {
  private static Logger sLogger                = Logger.getLogger(JDF_TBSEventProvider.class);

  //~ Instance fields --------------------------------------------------------------------------------------------------

  private String iBSServer;
  private EB_TListener iEBListener;
  private ArrayList iInterestedParties = new ArrayList(8);

//~ Methods ----------------------------------------------------------------------------------------------------------

  // Stops the BS listener
  void Stop() {
    if (iEBListener != null) {
      iEBListener.Stop();
    }

  }

  /**
   * Events sent before a connection exists are dropped without notice; broadcast failures are
   * logged, not thrown.
   */
  void SendEvent(Hashtable aEvt) {
    if (iEBListener != null) {
      try {
        iEBListener.Broadcast(aEvt);
      } catch (Throwable tt) {
        sLogger.error(this, tt);
      }
    }
  }

  /**
   * The party stays in the list even if registering its filters fails, so a later prober
   * connection replays them.
   */
  synchronized void AddListener(Hashtable[] aEventList, EB_IHandler aEBHandler) {
    TBSEventListInfo li = new TBSEventListInfo(aEventList, aEBHandler);

    iInterestedParties.add(li);
    try {
      DoRegister(li);
    } catch (Throwable t) {
      sLogger.error("BS-EventListener setup failed.", t);
    }
  }

  // ** SET JobCatalogServer and start probing for its EventBroker in a background thread.
  synchronized void SetBSServer(String aServer) {
    iBSServer = aServer;
    try {
      // **Create the Prober Thread as a daemon thread
      Thread t = new Thread(new TEBProber(), "EB-Probing");
      t.setDaemon(true);
      t.start();
    } catch (Throwable t) {
      sLogger.error("BS-EventBroker Thread-setup failed.", t);
    }
  }

  private void DoRegister(TBSEventListInfo aInfo) throws Exception {
    if (iEBListener != null) {
      // Does nothing while unconnected, leaving registration to the prober; aInfo.iFilters must be
      // non-null.
      for (int i = 0; i < aInfo.iFilters.length; i++) {
        iEBListener.AddFilter(aInfo.iFilters[i]);
      }
    }
  }

  // Interface from EB_IHandler
  // **Method is called by the EventProvider whenever a BS-event is received
  @Override
  public void HandleEvent(Hashtable anEvt) {
    // The list is copied under the lock so handlers run without holding it. Every handler receives
    // each event, whatever filters it registered, and one handler's failure is logged while the
    // rest still run.
    Object[] parties;
    synchronized (this) {
      parties = iInterestedParties.toArray();
    }
    for (int i = 0; i < parties.length; i++) {
      try {
        TBSEventListInfo li = (TBSEventListInfo) parties[i];
        li.iEBHandler.HandleEvent(anEvt);
      } catch (Throwable tt) {
        sLogger.error("BS-Event processing failed.", tt);
      }
    }
  }
//~ Inner Classes ----------------------------------------------------------------------------------------------------

  private static class TBSEventListInfo {
    Hashtable[] iFilters; // a filter must be set!
    EB_IHandler iEBHandler;

    TBSEventListInfo(Hashtable[] aFilters, EB_IHandler aHandler) {
      iFilters = aFilters;
      iEBHandler = aHandler;
    }
  }

  /**
   * Klasse TEBProber. Die Klasse proben den BS-Server nach eine EventBroker. Wenn der
   * EventBroker entdeckt wird, wird eine Verbindung gemacht
   */
  private class TEBProber implements Runnable {
    @Override
    public void run() {
      // Up to 20 attempts, each failed one followed by a 10-second pause, so probing gives up
      // after about 200 seconds; a successful connection ends the loop early.
      int iTryCount = 20;

      while ((iTryCount > 0) && (iEBListener == null)) {
        iTryCount--;

        // probe for BS
        try {
          EB_TListener li = new EB_TListener(iBSServer);
          li.SetHandler(JDF_TBSEventProvider.this);
          // Setting iEBListener ends the loop even if a DoRegister call below throws; that error
          // is only logged by the catch.
          iEBListener = li;
          sLogger.info("BS-EventBroker connected towards " + iBSServer);
          for (Iterator il = iInterestedParties.iterator(); il.hasNext();) {
            DoRegister((TBSEventListInfo) il.next());
          }
        } catch (Throwable t) {
          // Only the final failure logs the stack trace. Earlier failures log the attempt number;
          // after the first failure iTryCount is 19, so the message ends in attempt1.
          if (iTryCount == 0)
            sLogger.error("Problem connecting BS-EventBroker towards " + iBSServer, t);
          else
            sLogger.error("Problem connecting BS-EventBroker towards " + iBSServer + " attempt" + (20 - iTryCount));
        }

        if (iEBListener == null) {
          // wait a little before retrying
          try {
            Thread.sleep(10000);
          } catch (Throwable t) {
          }
        }
      }
    }
  }
}
