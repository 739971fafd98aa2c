package com.dorviza.jdf.core;

import java.util.Date;

import org.cip4.jdflib.core.JDFNodeInfo;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.util.JDFDate;

/**
 * Wrapper for NodeInfo
 */

public class JDFPNodeInfo
{
  /**
   * Reads the priority (clamped to 1..100) and the last end
   */
  public boolean MakeNodeInfo(JDFNodeInfo jdfNI)
  {
    iPrio = jdfNI.getJobPriority();
    // Clamped to 1..100; for example 0 becomes 1 and 250 becomes 100.
    if (iPrio < 1)
    {
      iPrio = 1;
    }
    if (iPrio > 100)
    {
      iPrio = 100;
    }

    JDFDate lE = jdfNI.getLastEnd();
    if (lE != null)
    {
      iLastEnd = new Date(lE.getTimeInMillis());
    }

    return true;
  }

  /**
   * Writes the priority and the last end into the node
   *
   * @param j
   * @return
   */
  public boolean StoreNodeInfo(JDFNode j)
  {
    JDFNodeInfo jdfNI = j.getCreateNodeInfo();
    if (jdfNI == null)
    {
      return false;
    }
    jdfNI.setJobPriority(iPrio);

    // Last end is written only when one was read or set; otherwise the node keeps its value.
    if (iLastEnd != null)
    {
      JDFDate lE = new JDFDate();
      lE.setTimeInMillis(iLastEnd.getTime());
      jdfNI.setLastEnd(lE);
    }

    return true;
  }

  /**
   * 50 is used when MakeNodeInfo was never called.
   */
  public int iPrio = 50;
  public Date iLastEnd = null;
}
