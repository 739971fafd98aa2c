package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * A scheduling iterator for algorithmically determined hourly executions.
 * The iterator iterates infinitely (until Scheduler is stopped).
 * The iterator can be used to get periodic (period =  1 hour) execution at fixed times.
 * @see DailyIterator
 *
 * @see MonthlyIterator
 */
public class HourlyIterator implements ScheduleIterator {
   private final int iMinuteOfHour;
   private final int iSecond;
   private final int iFrequency;
   private final Calendar iCalendar = Calendar.getInstance();

   /**
    * Constructs Hourly Iterator allowing to get execution at fixed time every
    * <b>frequency</b> hours.
    * Last date is recalculated to current date with given
    * <b>minute</b> and <b>second</b> values.
    *
    * @param minute minute of hour for first execution
    * @param second second for first execution
    * @param frequency frequency (number of hours)
    */
   public HourlyIterator(int minute, int second, int frequency) {
      this(minute, second, new Date(), frequency);
   }

   /**
    * Constructor that allows specification of start date for iteration.
    *
    * @param minute minute of hour for first execution
    * @param second second for first execution
    * @param date first iteration date
    * @param frequency frequency (number of hours)
    */
   public HourlyIterator(int minute, int second, Date date, int frequency) {
      iMinuteOfHour = minute;
      iSecond = second;
      iFrequency = frequency;

      iCalendar.setTime(date);
      iCalendar.set(Calendar.MINUTE, iMinuteOfHour);
      iCalendar.set(Calendar.SECOND, iSecond);
      iCalendar.set(Calendar.MILLISECOND, 0);
      // Step back so the first next() can fall in the current hour. Started at 10:20 with minute
      // 30, the anchor becomes 09:30 and frequency 1 first gives 10:30; with minute 15 the anchor
      // stays 10:15 and the first run is 11:15.
      while (!iCalendar.getTime().before(date)) {
         // Back one hour to allow next hour to be the first date
         iCalendar.add(Calendar.HOUR_OF_DAY, -1);
      }
   }

   public Date next() {
      // Frequency 2 from a 09:30 anchor gives 11:30, then 13:30.
      iCalendar.add(Calendar.HOUR_OF_DAY, iFrequency);
      return iCalendar.getTime();
   }
}
