/*
 * Turns a table of date-selector entries into a concrete Date, choosing the case by the string
 * stored under Val. The Today, Tomorrow and TodayPlus cases start from the current date and time,
 * shift it by whole days, then copy the hour, half-day and minute from the Time entry and zero the
 * seconds and milliseconds. JobDueDate returns the caller's due date unchanged, Other returns the
 * stored Date entry, and any other Val gives null.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class UTL_TDateSelector
{
  public static final String sDS4_Today		= "Today";
  public static final String sDS4_Tomorrow	= "Tomorrow";
  public static final String sDS4_TodayPlus	= "TodayPlus";
  public static final String sDS4_JobDueDate	= "JobDueDate";
  public static final String sDS4_Other		= "Other";
  public static final String sDS4_Val		= "Val";
  public static final String sDS4_Num		= "Num";
  public static final String sDS4_Date		= "Date";
  public static final String sDS4_Time		= "Time";

  public static Date DateSelectorPanel4Value2Date( Date jobduedate, Hashtable value)
  {
    // Val must be present and a String, because its value is compared directly below.
    String val = (String)value.get(sDS4_Val);

    if (val.equals(sDS4_Today))
    {
      Date time = (Date)value.get(sDS4_Time);
      Calendar cal = GregorianCalendar.getInstance();
      Calendar caltime = GregorianCalendar.getInstance();
      caltime.setTime(time);

      // HOUR is the 12-hour field, so AM_PM is copied as well; a Time of 14:30 reads as HOUR 2
      // with AM_PM PM, and setting both yields 14:30 today.
      cal.set(Calendar.HOUR, caltime.get(Calendar.HOUR));	
      cal.set(Calendar.AM_PM, caltime.get(Calendar.AM_PM));	
      cal.set(Calendar.MINUTE, caltime.get(Calendar.MINUTE));	
      cal.set(Calendar.SECOND, 0);	
      cal.set(Calendar.MILLISECOND, 0);	
      return cal.getTime();
    }

    if (val.equals(sDS4_Tomorrow))
    {
      Calendar cal = GregorianCalendar.getInstance();
      Date time = (Date)value.get(sDS4_Time);
      Calendar caltime = GregorianCalendar.getInstance();
      caltime.setTime(time);

      // add rolls over month and year ends, so 31 January becomes 1 February at the chosen time.
      cal.add(Calendar.DATE, 1);	
      cal.set(Calendar.HOUR, caltime.get(Calendar.HOUR));	
      cal.set(Calendar.AM_PM, caltime.get(Calendar.AM_PM));	
      cal.set(Calendar.MINUTE, caltime.get(Calendar.MINUTE));	
      cal.set(Calendar.SECOND, 0);	
      cal.set(Calendar.MILLISECOND, 0);	
			
      return cal.getTime();
    }

    if (val.equals(sDS4_TodayPlus))
    {
      Calendar cal = GregorianCalendar.getInstance();
      Date time = (Date)value.get(sDS4_Time);
      // Num may be any Number and is truncated by intValue; with Num 3 on a Monday the result is
      // Thursday at the Time entry's hour and minute, and a negative Num moves back.
      int num = ((Number)value.get(sDS4_Num)).intValue();
      Calendar caltime = GregorianCalendar.getInstance();
      caltime.setTime(time);

      cal.add(Calendar.DATE, num);	
      cal.set(Calendar.HOUR, caltime.get(Calendar.HOUR));	
      cal.set(Calendar.AM_PM, caltime.get(Calendar.AM_PM));	
      cal.set(Calendar.MINUTE, caltime.get(Calendar.MINUTE));	
      cal.set(Calendar.SECOND, 0);	
      cal.set(Calendar.MILLISECOND, 0);	
			
      return cal.getTime();
    }

    if (val.equals(sDS4_JobDueDate))
    {
      return jobduedate;
    }

    if (val.equals(sDS4_Other))
    {
      return (Date)value.get(sDS4_Date);
    }
		
    // Reached when Val matches none of the five cases.
    return null;
  }

}
