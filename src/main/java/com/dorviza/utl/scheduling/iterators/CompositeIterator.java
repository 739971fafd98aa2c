package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A composite <tt>ScheduleIterator</tt>. This iterator combines schedule iterators,
 * allowing unions.
 * @see DailyIterator
 * @see OffsetIterator
 * @see MonthlyIterator
 * @see RestrictedDailyIterator
 * @see WeeklyIterator
 *
 */
public class CompositeIterator implements ScheduleIterator {
   /**
    * Kept ascending; iOrderedIterators.get(i) is the iterator that produced iOrderedTimes.get(i),
    * so both lists always change at the same index.
    */
   private List iOrderedTimes = new ArrayList();
   private List iOrderedIterators = new ArrayList();

   /**
    * Creates a composite iterator from an array of iterators.
    * The iterator returns all scheduled execution times in the set union of
    * iterators; that is, the iterator returns a scheduled execution time t if
    * t is a scheduled execution time of one or more of the iterators.
    *
    * @param iterators array of iterator to combine
    * 
    */
   public CompositeIterator(ScheduleIterator[] iterators) {
      for (int i = 0; i < iterators.length; i++) {
         insert(iterators[i]);
      }
   }

   /**
    * Inserts an iterator into its position in <tt>iOrderedTimes</tt>.
    */
   private void insert(ScheduleIterator iterator) {
      //Determine next scheduled execution time for iterator.
      Date time = iterator.next();

      // An exhausted iterator is dropped
      if (time == null) {
         return;
      }

      // Do a binary search to find insertion point for iterator.
      int index = Collections.binarySearch(iOrderedTimes, time);

      if (index < 0) {
         // binarySearch returns -(insertion point) - 1 when absent, e.g. -3 gives index 2. An
         // equal time is inserted beside its match.
         index = -index - 1;
      }
      iOrderedTimes.add(index, time);
      iOrderedIterators.add(index, iterator);
   }

   /**
    * Returns the earliest pending time once, even if several iterators share it; each of those
    * iterators is advanced and reinserted. Returns null when all are exhausted.
    */
   public synchronized Date next() {
      Date time = null;

      // Remove first date from iterator, collecting all other iterators
      // that have equivalent dates
      while (!iOrderedTimes.isEmpty() &&
              (time == null || time.equals(iOrderedTimes.get(0)))) {
         // Since this method is synchronized on this object, these two list
         // modifications become atomic.

         time = (Date) iOrderedTimes.remove(0);

         // Insert iterator at correct position to satisfy order in iOrderedTimes
         insert((ScheduleIterator) iOrderedIterators.remove(0));
      }
      return time;
   }
}
