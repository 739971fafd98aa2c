package com.dorviza.jdf.core;

import java.io.File;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * class that handles finishedtask events (notifications).
 */
final class JDF_TFinishedTasksHandler extends JDF_TFinishedTasksBaseHandler
{
	JDF_TFinishedTasksHandler()
	{
		super("FinishedTasksHandler","Type",sTM);
	}
    
    /**
     * addSubscription.
     * @param subscr
     * @param fc
     */
    public void addSubscription(Object subscr,JDF_TFileContext fc)
    {
        // Only a String[] of task ids is supported; any other subscription is ignored.
        if(subscr instanceof String[])
        {
            String[] taskIds=(String[])subscr;
            // Triggers are keyed to the queue entry id when there is one, otherwise to the JDF
            // file as JDFProcessor parks it in the hot folder's wait dir.
            String qeid=fc.getQEId();
            String ac="qe";
            Object acData=qeid;
            if(qeid==null)
            {
                ac="hf";
                acData=new File(fc.getHotFolder().getWaitDir(),fc.getJDFFile().getName());
            }
    
            for(int i=0;i<taskIds.length;i++)
            {
                RegisterTrigger(taskIds[i],ac,acData);
            }
        }
    }
    
    /**
     * DoIt.
     * @param ev
     */
    protected synchronized void DoIt(Hashtable ev)
    {
        String taskId=(String)ev.get("TaskID");
        if(taskId==null)
        {
            // Events without a TaskID are dropped.
            return;
        }
        sLogger.debug("Received Task finished:"+taskId);
        FireTrigger(taskId,null,true);
    }
    
    
    /**
     * ListDebugInfo.
     * @param out
     */
    synchronized void ListDebugInfo(PrintWriter out)
    {
        out.println("Finished TasksHandler:");
        out.println("---------");
    }
}
