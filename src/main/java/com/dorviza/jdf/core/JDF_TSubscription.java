package com.dorviza.jdf.core;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFSignal;
import org.cip4.jdflib.resource.process.JDFNotificationFilter;

public class JDF_TSubscription {

  private static Logger sLogger = Logger.getLogger(JDF_TSubscription.class);

  private static final String sHW = "1";

  private transient boolean iShadow = false;

  private String iRid;

  private String iChannelID;

  private String iDestUrl;

  private String iCanonUrl;

  private String iJobID;

  private String iJobPartID;

  private String iType;

  private Date iCreated;

  private Date iFirstFailure;

  private boolean iHardWired;

  private JDFQuery iQuery;

  private String iUnParsed;

  private transient File iBackUpDir;

  /**
   * -1 until a count is set, so incBackUpMsgs on a fresh object yields 0.
   */
  private transient int iBackUpMsgs = -1;

  JDF_TSubscription(JDFQuery that, String url, String canonURL, boolean hw) {
    iDestUrl = url;
    iCanonUrl = canonURL;
    iHardWired = hw;
    UpdatePersistentQuery(that);
  }

  /**
   * Array order is fixed: rid, channel, url, canonical url, hardwired flag, job id, job part id,
   * type, created, first failure, unparsed query.
   */
  JDF_TSubscription(Object[] that) {
    iRid = (String) that[0];
    iChannelID = (String) that[1];
    iDestUrl = (String) that[2];
    iCanonUrl = (String) that[3];
    // Only the string "1" means hardwired; any other value, including null, reads as false.
    iHardWired = sHW.equals(that[4]);
    iJobID = (String) that[5];
    iJobPartID = (String) that[6];
    iType = (String) that[7];
    iCreated = (Date) that[8];
    iFirstFailure = (Date) that[9];
    iUnParsed = (String) that[10];
  }

  JDF_TSubscription CreateShadow() {
    return new JDF_TSubscription(this);
  }

  /**
   * Shadow copies only the delivery target and channel: no query, job filter, dates or id, and
   * getPersistentQuery never parses for it.
   */
  private JDF_TSubscription(JDF_TSubscription that) {
    iShadow = true;
    iChannelID = that.iChannelID;
    iDestUrl = that.iDestUrl;
    iCanonUrl = that.iCanonUrl;
    iHardWired = that.iHardWired;
  }

  /**
   * return the query, parsing the stored string on first access
   * 
   * @return
   */
  public JDFQuery getPersistentQuery() {
    // A shadow never holds an unparsed string, so it skips parsing and returns whatever iQuery
    // holds, normally null.
    if (!iShadow) {
      if (iUnParsed != null) {
        // The lock only covers the parse; the null test outside it can race, so two threads may
        // each parse the same string.
        synchronized (this) {
          String temp = iUnParsed;
          try {
            JDFParser parser = new JDFParser();
            JDFDoc d = parser.parseString(temp);
            iQuery = JDF_TSubscription.FindJDFQuery(d);
          } catch (Throwable ex) {
            sLogger.error("Bad Subscription:" + temp, ex);
          } finally {
            // Cleared even when parsing fails, so a bad stored query is logged once and never
            // retried; iQuery then stays null.
            iUnParsed = null;
          }
        }
      }
    }
    return (iQuery);
  }

  /**
   * update the persistent query
   * 
   * @param q
   */
  void UpdatePersistentQuery(JDFQuery q) {
    iQuery = q;
    iUnParsed = null;

    // Each update resets the creation date, so it records the last time the query was set.
    iCreated = new Date();
    final String empty = "";
    iChannelID = q.getID();
    // Empty attribute values are stored as null, so equals and the getters treat "missing" and
    // "empty" alike.
    if (empty.equals(iChannelID)) {
      iChannelID = null;
    }
    iType = q.getType();
    if (empty.equals(iType)) {
      iType = null;
    }
    VElement vF = q.getChildElementVector("NotificationFilter", null, null, true, 0, false);

    // Only the first NotificationFilter supplies job and part ids; with none, both become null.
    if (vF != null && vF.size() > 0) {
      JDFNotificationFilter notificationFilter = (JDFNotificationFilter) vF.elementAt(0);
      iJobID = notificationFilter.getJobID();
      if (empty.equals(iJobID)) {
        iJobID = null;
      }
      iJobPartID = notificationFilter.getJobPartID();
      if (empty.equals(iJobPartID)) {
        iJobPartID = null;
      }
    } else {
      iJobID = null;
      iJobPartID = null;
    }
  }

  /**
   * set the internal id
   * 
   * @param rid
   */
  void setID(String rid) {
    iRid = rid;
  }

  /**
   * return the internal id
   * 
   * @return
   */
  String getID() {
    return (iRid);
  }

  /**
   * return the Query-channelID
   * 
   * @return
   */
  public String getChannelID() {
    return (iChannelID);
  }

  /**
   * return the URL
   * 
   * @return
   */
  String getURL() {
    return (iDestUrl);
  }

  /**
   * return the canonical URL
   * 
   * @return
   */
  String getCanonURL() {
    return (iCanonUrl);
  }

  /**
   * returns the jobid from the NotificationFilter
   * 
   * @return
   */
  String getJobID() {
    return (iJobID);
  }

  /**
   * returns the jobPartid from the NotificationFilter
   * 
   * @return
   */
  String getJobPartID() {
    return (iJobPartID);
  }

  /**
   * returns the type from the Query
   * 
   * @return
   */
  String getType() {
    return (iType);
  }

  /**
   * returns the creationDate
   * 
   * @return
   */
  Date getCreationDate() {
    return (iCreated);
  }

  /**
   * returns the First failure
   * 
   * @return
   */
  Date getFirstFailure() {
    return (iFirstFailure);
  }

  /**
   * returns true if the subscription is hardwired
   * 
   * @return
   */
  boolean isHardWired() {
    return (iHardWired);
  }

  /**
   * returns the hardwired flag as "1" or "0"
   * 
   * @return
   */
  String getHardWired() {
    return (iHardWired ? sHW : "0");
  }

  /**
   * returns the backupdir
   * 
   * @return
   */
  File getBackUpDir() {
    return (iBackUpDir);
  }

  /**
   * sets the backupdir
   * 
   * @param file
   */
  void setBackUpDir(File file) {
    iBackUpDir = file;
  }

  /**
   * returns the number of backed up messages
   * 
   * @return
   */
  int getBackUpMsgs() {
    return (iBackUpMsgs);
  }

  /**
   * sets the number of backed up messages
   * 
   * @param i
   */
  void setBackUpMsgs(int i) {
    iBackUpMsgs = i;
  }

  /**
   * increase the number of backed up messages
   * 
   */
  void incBackUpMsgs() {
    iBackUpMsgs++;
  }

  /**
   * return the Query as a String.
   * 
   * @return
   */
  String getQueryStr() {
    String queryStr = null;
    JDFQuery q = getPersistentQuery();
    if (q != null) {
      // Serialises the whole owner document of the query, not only the query element.
      JDFDoc doc = new JDFDoc(q.getOwnerDocument());
      queryStr = doc.write2String(1);
    }
    return (queryStr);
  }

  public String GetDescr() {
    return ("URL=" + iDestUrl + " ChannelID=" + getChannelID());
  }

  /**
   * Equality uses only destination URL and channel id, both null-safe, so a shadow equals its
   * source; hashCode is not overridden to match.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof JDF_TSubscription)) {
      return false;
    }
    JDF_TSubscription other = (JDF_TSubscription) obj;
    if (iDestUrl != null) {
      if (!iDestUrl.equals(other.getURL())) {
        return (false);
      }
    } else {
      if (other.getURL() != null) {
        return (false);
      }
    }
    String urlChan = other.getChannelID();
    String chan = getChannelID();
    if (chan != null) {
      if (urlChan == null)
        return (false);
      else
        return (chan.equals(urlChan));
    } else {
      if (urlChan != null)
        return (false);
    }
    return (true);
  }

  /**
   * set the refID of the forwarded signal to the channel ID
   * 
   * @param doc
   */
  void PrepareForward(JDFDoc doc) {
    // Hardwired targets receive signals unchanged; other targets get refID set to the channel id,
    // which may be null.
    if (!iHardWired) {
      JDFJMF jmf = (JDFJMF) doc.getRoot();
      JDFSignal s = (JDFSignal) jmf.getMessageElement(JDFMessage.EnumFamily.Signal, null, 0);
      if (s != null) {
        s.setrefID(getChannelID());
      }
    }
  }

  /**
   * find the first Query in the JMF root of the document
   * 
   * @param jdfDoc
   * @return
   */
  static JDFQuery FindJDFQuery(JDFDoc jdfDoc) {
    JDFQuery q = null;
    JDFJMF jmf = jdfDoc.getJMFRoot();
    VElement vQuery = jmf.getMessageVector(JDFMessage.EnumFamily.Query, null);
    if (vQuery != null) {
      int i = 0;
      // Stops at the first element of the query vector; returns null when the vector is null or
      // empty.
      while (q == null && i < vQuery.size()) {
        q = (JDFQuery) vQuery.elementAt(i);
        i++;
      }
    }
    return (q);
  }
}
