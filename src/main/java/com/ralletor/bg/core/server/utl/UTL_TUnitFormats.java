/*
 * Builds one shared DecimalFormat per unit in a static initializer and returns the matching one
 * for a unit string.
 */
package com.ralletor.bg.core.server.utl;

import java.text.DecimalFormat;

public class UTL_TUnitFormats
{
  public static DecimalFormat MMFormat;
  public static DecimalFormat INFormat;
  public static DecimalFormat MILFormat;
  public static DecimalFormat PPIFormat;
  public static DecimalFormat PPCMFormat;

  static
  {
    MMFormat= new DecimalFormat();
    // At least one digit on each side of the point and at most four decimals: 3 prints as 3.0 and
    // 1.234567 as 1.2346.
    MMFormat.applyPattern("########0.0###");
    INFormat= new DecimalFormat();
    INFormat.applyPattern("########0.0#####");
    MILFormat= new DecimalFormat();
    MILFormat.applyPattern("########0.0##");
    PPIFormat= new DecimalFormat();
    PPIFormat.applyPattern("########0.0#####");
    PPCMFormat= new DecimalFormat();
    PPCMFormat.applyPattern("########0.0######");
  }

  /**
   * Matching is exact and case-sensitive, and the shared static instance is returned, so a change
   * a caller makes to it affects every later caller.
   */
  public static DecimalFormat formatForUnit( String unitValue )
  {
    if(unitValue.equals( UTL_TUnits.sMM ))
    {
      return MMFormat;
    }
    else if(unitValue.equals( UTL_TUnits.sIN ))
    {
      return INFormat;
    }
    else if(unitValue.equals( UTL_TUnits.sMIL ))
    {
      return MILFormat;
    }
    else if(unitValue.equals( UTL_TUnits.sPPI ))
    {
      return PPIFormat;
    }
    else if(unitValue.equals( UTL_TUnits.sPPCM ))
    {
      return PPCMFormat;
    }
    
    // Units such as cm, point and lpmm have no format here and land in this exception.
    throw new IllegalArgumentException("Unknown unit "+unitValue );
  }

}
