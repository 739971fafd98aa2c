package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * A scheduling iterator for algorithmically determined monthly executions.
 * The iterator iterates infinitely (until Scheduler is stopped).
 * The iterator can be used to get periodic (period = 1 month) execution
 * at fixed times in given day of month.
 * @see HourlyIterator
 * @see DailyIterator
 */
public class MonthlyIterator implements ScheduleIterator {
   private final int iHourOfDay;
   private final int iMinute;
   private final int iSecond;
   private final int iDayOfMonth;
   private final Calendar iCalendar = Calendar.getInstance();

   /**
    * Constructs Monthly Iterator allowing to get execution at fixed time every
    * month in <b>dayOfMonth</b> day.
    * Last date is recalculated to current date with given <b>hour</b>,
    * <b>minute</b>, <b>second</b> and <b>dayOfMonth</b> values.
    *
    * @param hourOfDay hour of day for first execution
    * @param minute minute for first execution
    * @param second second for first execution
    * @param dayOfMonth day of month for first execution.
    */
   public MonthlyIterator(int hourOfDay, int minute, int second, int dayOfMonth) {
      iHourOfDay = hourOfDay;
      iMinute = minute;
      iSecond = second;
      iDayOfMonth = dayOfMonth;

      // Anchors on the current instant in the default time zone; no start date can be given.
      iCalendar.set(Calendar.HOUR_OF_DAY, iHourOfDay);
      iCalendar.set(Calendar.MINUTE, iMinute);
      iCalendar.set(Calendar.SECOND, iSecond);
      iCalendar.set(Calendar.MILLISECOND, 0);
      iCalendar.set(Calendar.DAY_OF_MONTH, Math.min(iDayOfMonth, iCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
   }

   public Date next() {
      // The first result is always in the next month: on the 5th with dayOfMonth 20 it gives the
      // 20th of next month. The day is clamped to the month's length, e.g. Jan 31 gives Feb 28
      // or 29, and later months return to the requested day.
      iCalendar.add(Calendar.MONTH, 1);
      iCalendar.set(Calendar.DAY_OF_MONTH, Math.min(iDayOfMonth, iCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
      return iCalendar.getTime();
   }
}
