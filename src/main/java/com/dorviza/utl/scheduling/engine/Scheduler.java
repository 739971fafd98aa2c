package com.dorviza.utl.scheduling.engine;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A simple task scheduler built on <tt>java.util.Timer</tt>.
 * This class is thread-safe.
 *
 */
public class Scheduler {
   private static Logger sLogger = Logger.getLogger(Scheduler.class);
   /**
    * A single Timer thread runs every task in turn, so a slow task delays all others.
    */
   private final Timer iTimer = new Timer();

   /**
    * Adds and schedules the specified task for execution according to the
    * specified scheduling iterator.
    *
    * @param task task to be scheduled. Should not have been added to the engine.
    * @param iterator iterator which will be used to determine the scheduled execution time for task. Should not be null.
    * @throws IllegalStateException Thrown when the Task passed in is not in the virgin state.
    */
   public void schedule(SchedulerTask task, ScheduleIterator iterator) {
      reschedule(task, iterator, true);
   }

   /**
    * Stops the scheduler: no tasks that are scheduled later will run.
    */
   public void cancel() {
      // After this, Timer rejects further schedule calls with IllegalStateException, including the
      // reschedule made when a running task finishes.
      iTimer.cancel();
   }

   /**
    * (Re)schedule the specified task for execution according to the
    * specified scheduling iterator. 
    *
    * @param task task to be scheduled.
    * @param iterator iterator which will be used to determine the scheduled
    * execution time for task. Should not be null.
    * @param newTask true if this scheduling represents the addition of a new task.
    */
   private void reschedule(SchedulerTask task, ScheduleIterator iterator,
                           boolean newTask) {
      // The iterator is consulted outside the task lock; a null result ends the repetition by
      // cancelling the task.
      Date time = iterator.next();

      if (time == null) {
         task.cancel();
      } else {
         // Ensuring that while the scheduler thread might modify state, a
         // background thread does not. This could cause the task state to be
         // different from the state of the underlying timer as well.
         synchronized (task.iLock) {
            // Checked before the canceled test so adding a canceled task throws instead of
            // silently returning.
            if (newTask && !task.isStateVirgin()) {
               throw new IllegalStateException("Task already scheduled or canceled");
            }
            if (task.isStateCanceled()) {
               // A task canceled while it was running is not scheduled again.
               return;
            }
            if (newTask) {
               // mark the task as scheduled
               task.setState(1);
            }

            // A new TimerTask is needed for every run, because a java.util.TimerTask instance can
            // be scheduled only once.
            SchedulerTimerTask timerTask = new SchedulerTimerTask(task, iterator);

            task.setTimerTask(timerTask);

            sLogger.info("Task <" + task.getTaskName() + "> next run scheduled for: " + time);
            // One-shot schedule; a time already in the past runs as soon as possible.
            iTimer.schedule(task.getTimerTask(), time);
         }
      }
   }

   /**
    * Removes canceled tasks from the scheduling queue.
    *
    * @return Number of tasks removed
    */
   protected int purgeTimer() {
      return iTimer.purge();
   }

   /*
    * SchedulerTimerTask consists of a reference to Task (task to be scheduled)
    * and a reference to TaskScheduler (scheduler where task is scheduled);
    * it serves as bridge between the two. It also implements the
    * task repeatability feature.
    */
   private class SchedulerTimerTask extends TimerTask {
      private SchedulerTask iSchedulerTask;
      private ScheduleIterator iIterator;

      SchedulerTimerTask(SchedulerTask iSchedulerTask, ScheduleIterator iIterator) {
         this.iSchedulerTask = iSchedulerTask;
         this.iIterator = iIterator;
      }

      public void run() {
         try {
            iSchedulerTask.run();
         } catch (RuntimeException e) {
            sLogger.error("Task <" + iSchedulerTask.getTaskName() + "> failed", e);
         }
         // The next time is fetched only after run() returns; if that time has already passed, the
         // task fires again at once.
         Scheduler.this.reschedule(iSchedulerTask, iIterator, false);
      }
   }
}
