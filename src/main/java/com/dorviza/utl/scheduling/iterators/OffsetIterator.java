package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * An offset <tt>ScheduleIterator</tt>. This iterator decorates another iterator
 * and offset its scheduled execution times by specified offset.
 * The iterator can be used with any type of decorated iterator, but is especially
 * convenient when used to schedule reoccurring tasks with start times as
 * offset from scheduled execution time.
 * @see DailyIterator
 *
 */
public class OffsetIterator implements ScheduleIterator {
   private final ScheduleIterator iScheduleIterator;
   private final int iField;
   private final int iOffset;
   private final Calendar iCalendar = Calendar.getInstance();

   /**
    * Creates an offset iterator.
    *
    * @param iterator the ScheduleIterator to decorate
    * @param field field which should be offset; valid values are
    * Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE,
    * Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR and Calendar.WEEK_OF_YEAR
    *
    * @param offset length of offset, expressed in terms of <tt>field</tt>
    *
    */
   public OffsetIterator(ScheduleIterator iterator, int field, int offset) {
      iScheduleIterator = iterator;
      iField = field;
      iOffset = offset;
   }

   public Date next() {
      Date time = iScheduleIterator.next();

      if (time == null) {
         // Exhaustion of the decorated iterator passes straight through.
         return null;
      }
      iCalendar.setTime(time);
      // Negative offsets move earlier: HOUR_OF_DAY with -1 turns 09:00 into 08:00. Each call
      // consumes exactly one result of the decorated iterator.
      iCalendar.add(iField, iOffset);
      return iCalendar.getTime();
   }
}
