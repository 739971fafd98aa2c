package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * A restricted <tt>ScheduleIterator</tt>. This iterator returns scheduled
 * execution times from the union of specified days of the week at specified
 * time of day. For example, to schedule a task to execute at 15:06:24
 * on Thursdays and Sundays ("Events at the Meeting House"), use:
 * <pre>
 <tt>
 RestrictedDailyIterator it =
 new RestrictedDailyIterator(15, 6, 24,
 new int[ ] { Calendar.THURSDAY, Calendar.SUNDAY });
 </tt>
 </pre>
 *
 * @see DailyIterator
 * 
 * @see WeeklyIterator
 */
public class RestrictedDailyIterator implements ScheduleIterator {
   private final int iHourOfDay;
   private final int iMinute;
   private final int iSecond;
   /**
    * Sorted private copy; the binarySearch in next() needs ascending order.
    */
   private final int[] iDays;
   private final Calendar iCalendar = Calendar.getInstance();

   /**
    * Creates a restricted iterator.
    *
    * @param hourOfDay time of day at which iterator generates execution times
    * @param minute time of day at which iterator generates execution times
    * @param second time of day at which iterator generates execution times
    * @param days days of the week on which iterator will generate execution
    * times; valid values are Calendar.SUNDAY, Calendar.MONDAY, etc.
    * @throws IllegalArgumentException Thrown when a value in days is not
    *                                  a valid day of week.
    */
   public RestrictedDailyIterator(int hourOfDay, int minute,
                                  int second, int[] days) {
      this(hourOfDay, minute, second, days, new Date());
   }


   /**
    * Constructor that allows specification of start date for iteration.
    *
    * @param hourOfDay time of day at which iterator generates execution times
    * @param minute time of day at which iterator generates execution times
    * @param second time of day at which iterator generates execution times
    * @param days days of the week on which iterator will generate execution times;
    *        valid values are Calendar.SUNDAY, Calendar.MONDAY, etc.
    * @param date first iteration date. Execution time on this date might be generated.
    *
    * @throws IllegalArgumentException Thrown when a value in days is not
    *                                  a valid day of week.
    */
   public RestrictedDailyIterator(int hourOfDay, int minute,
                                  int second, int[] days, Date date) {
      // Runs before any field is set. Valid values are 1 to 7, Calendar.SUNDAY to
      // Calendar.SATURDAY; duplicates pass.
      checkDays(days);
      iHourOfDay = hourOfDay;
      iMinute = minute;
      iSecond = second;
      // Cloned so later changes to the caller's array do not affect this iterator.
      iDays = (int[]) days.clone();
      Arrays.sort(iDays);

      iCalendar.setTime(date);
      iCalendar.set(Calendar.HOUR_OF_DAY, iHourOfDay);
      iCalendar.set(Calendar.MINUTE, iMinute);
      iCalendar.set(Calendar.SECOND, iSecond);
      iCalendar.set(Calendar.MILLISECOND, 0);
    // Back one day to allow next day to be the first date
      if (!iCalendar.getTime().before(date)) {
         // Started Thursday 10:00 for Thursdays at 15:06:24, the anchor moves to Wednesday and the
         // first result is that Thursday 15:06:24; started at 16:00 instead, the anchor stays on
         // Thursday and the first result is a week later.
         iCalendar.add(Calendar.DAY_OF_MONTH, -1);
      }
   }

   public Date next() {
      // Advances at least one day, so a result is never repeated; days must be non-empty or this
      // loop never ends.
      do {
         iCalendar.add(Calendar.DAY_OF_MONTH, 1);
      } while (Arrays.binarySearch(iDays, iCalendar.get(Calendar.DAY_OF_WEEK))
              < 0);
      return iCalendar.getTime();
   }

   private static void checkDays(int[] days) {
      for (int i = 0; i < days.length; i++) {
         if (days[i] < 1 || days[i] > 7) {
            throw new IllegalArgumentException("Invalid day of week:" + days[i]);
         }
      }
   }
}
