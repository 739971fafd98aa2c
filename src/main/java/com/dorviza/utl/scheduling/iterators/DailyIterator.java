package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * A scheduling iterator for algorithmically determined daily executions.
 * The iterator iterates infinitely (until Scheduler is stopped).
 * The iterator can be used to get periodic (period = 1 day) execution at fixed times.
 * @see HourlyIterator
 *
 * @see MonthlyIterator
 */
public class DailyIterator implements ScheduleIterator {
   private final int iHourOfDay;
   private final int iMinute;
   private final int iSecond;
   private final int iFrequency;
   private final Calendar iCalendar = Calendar.getInstance();

   /**
    * Constructs Daily Iterator allowing to get execution at fixed time every
    * <b>frequency</b> days.
    * Last date is recalculated to current date with given <b>hour</b>,
    * <b>minute</b> and <b>second</b> values.
    *
    * @param hourOfDay hour of day for first execution
    * @param minute minute for first execution
    * @param second second for first execution
    * @param frequency frequency (number of days)
    */
   public DailyIterator(int hourOfDay, int minute, int second, int frequency) {
      this(hourOfDay, minute, second, new Date(), frequency);
   }

   /**
    * Constructor that allows specification of start date for iteration.
    *
    * @param hourOfDay hour of day for first execution
    * @param minute minute for first execution
    * @param second second for first execution
    * @param date first iteration date
    * @param frequency frequency (number of days)
    */
   public DailyIterator(int hourOfDay, int minute, int second, Date date, int frequency) {
      iHourOfDay = hourOfDay;
      iMinute = minute;
      iSecond = second;
      iFrequency = frequency;

      iCalendar.setTime(date);
      iCalendar.set(Calendar.HOUR_OF_DAY, iHourOfDay);
      iCalendar.set(Calendar.MINUTE, iMinute);
      iCalendar.set(Calendar.SECOND, iSecond);
      iCalendar.set(Calendar.MILLISECOND, 0);

    // Back one day to allow next day to be the first date
      if (!iCalendar.getTime().before(date)) {
         // Steps back only one day, whatever the frequency. Started at 10:00 with hourOfDay 11,
         // the anchor becomes yesterday 11:00, so frequency 1 first gives today 11:00 and
         // frequency 3 gives 11:00 two days from today. With hourOfDay 9 the anchor stays today
         // 09:00 and the first run is frequency days later.
         iCalendar.add(Calendar.DAY_OF_MONTH, -1);
      }
   }

   public Date next() {
      // Adding days keeps the wall-clock time across daylight-saving changes.
      iCalendar.add(Calendar.DAY_OF_MONTH, iFrequency);
      return iCalendar.getTime();
   }
}
