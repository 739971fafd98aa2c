package com.dorviza.utl.scheduling.engine;

import java.util.Date;

/**
 * A scheduling iterator.
 *
 */
public interface ScheduleIterator {
   /**
    * Returns the next execution time as a <tt>Date</tt>.
    *
    * @return the next execution time as a <tt>Date</tt> or <tt>null</tt>,
    *         if no more scheduled execution times exist
    */
   public Date next();
}
