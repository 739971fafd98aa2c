package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * A scheduling iterator for algorithmically determined weekly executions.
 * The iterator iterates infinitely (until Scheduler is stopped).
 * The iterator can be used to get periodic (period = 1 week) execution
 * at fixed times in given days of choosen week.
 * @see MonthlyIterator
 * @see HourlyIterator
 * @see DailyIterator
 */
public class WeeklyIterator implements ScheduleIterator {
   private RestrictedDailyIterator[] iIterators;
   private CompositeIterator iCompositeIterator;
   private final int iHourOfDay;
   private final int iMinute;
   private final int iSecond;
   private final int[] iDays;
   private final int iFrequency;
   private Date iLastDate;
   private final Calendar iCalendar = Calendar.getInstance();

   /**
    * Constructs Weekly Iterator allowing to get execution at fixed time every
    * week in <b>days</b> day of week.
    * Last date is recalculated to current date with given <b>hour</b>,
    * <b>minute</b>, <b>second</b> values.
    *
    * @param hourOfDay time of day at which iterator generates execution times
    * @param minute time of day at which iterator generates execution times
    * @param second time of day at which iterator generates execution times
    * @param days days of the week on which iterator will generate execution times;
    *        valid values are Calendar.SUNDAY, Calendar.MONDAY, etc.
    * @param frequency frequency (number of weeks)
    */
   public WeeklyIterator(int hourOfDay, int minute,
                         int second, int[] days, int frequency) {
      this(hourOfDay, minute, second, days, frequency, new Date());
   }

   /**
    * Constructor that allows specification of start date for iteration.
    *
    * @param hourOfDay hour of day for first execution
    * @param minute minute for first execution
    * @param second second for first execution
    * @param days days of the week on which iterator will generate execution
    *             times; valid values are Calendar.SUNDAY, Calendar.MONDAY, etc.
    * @param frequency frequency (number of weeks)
    * @param firstDate first iteration date
    * @throws IllegalArgumentException Thrown when a value in days is not
    *                                  a valid day of week.
    */
   public WeeklyIterator(int hourOfDay, int minute,
                         int second, int[] days, int frequency, Date firstDate) {
      iFrequency = frequency;
      iHourOfDay = hourOfDay;
      iMinute = minute;
      iSecond = second;
      iDays = (int[]) days.clone();
      Arrays.sort(iDays);

      iCalendar.setTime(firstDate);
      iCalendar.set(Calendar.HOUR_OF_DAY, iHourOfDay);
      iCalendar.set(Calendar.MINUTE, iMinute);
      iCalendar.set(Calendar.SECOND, iSecond);
      iCalendar.set(Calendar.MILLISECOND, 0);
      iIterators = new RestrictedDailyIterator[iDays.length];
      // Each day gets its own single-day RestrictedDailyIterator, which also rejects invalid day
      // values.
      initDailyIterators(iCalendar.getTime());
      // Results earlier than the construction instant are skipped by the refresh check in next().
      iLastDate = new Date();
      iCalendar.add(Calendar.WEEK_OF_MONTH, iFrequency * -1);
   }

   public Date next() {
      Date nextExecution = iCompositeIterator.next();
      //Check if a new week.
      iCalendar.setTime(nextExecution);
      Calendar lastCalendar = Calendar.getInstance();
      lastCalendar.setTime(iLastDate);

      // WEEK_OF_YEAR boundaries follow the default locale's first day of week. On reaching a new
      // week, skip frequency - 1 further weeks: with days {FRIDAY} and frequency 2, Friday of week
      // 11 becomes week 12, the iterators restart after it, and the next result is week 14.
      if (iCalendar.get(Calendar.WEEK_OF_YEAR) !=
              lastCalendar.get(Calendar.WEEK_OF_YEAR)
              ) {
         iCalendar.add(Calendar.WEEK_OF_MONTH, iFrequency - 1);
         // Restart the iterators the day after, so the time being returned is not produced again.
         iCalendar.add(Calendar.DAY_OF_MONTH, 1);
         initDailyIterators(iCalendar.getTime());
         iCalendar.add(Calendar.DAY_OF_MONTH, -1);
      }
      Date time = iCalendar.getTime();
      boolean refresh = iLastDate.after(time);
      iLastDate = time;
      // Times before the previous result are dropped by recursing, one call per dropped time; an
      // equal time is still returned.
      return refresh ? this.next() : time;
   }

   private void initDailyIterators(Date firstDate) {
      for (int idx = 0; idx < iDays.length; idx++) {
         iIterators[idx] = new RestrictedDailyIterator(iHourOfDay, iMinute, iSecond,
                 new int[]{iDays[idx]}, firstDate);
      }
      iCompositeIterator = new CompositeIterator(iIterators);
   }
}
