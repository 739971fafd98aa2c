package com.ralletor.bg.core.server.utl;

/**
 * Known units of measurement (length units and pixel density units)
 * and conversions between them.
 */
public class UTL_TUnits
{
     public static final String sMM   = "mm";
     public static final String sIN   = "inch";
     /**
      * milli-inch unit of measurement
      */
     public static final String sMIL   = "mil";

     public static final String sCM   = "cm";
     public static final String sPT   = "point";

  /** Pixel units:
   * pixels per cm, pixels per inch and lines per mm
   */
  public static final String sPPCM   = "ppcm";
  public static final String sPPI    = "ppi";
  public static final String sLPMM   = "lpmm";

  private UTL_TUnits(){};

  public static final String[] sUnits =
  {
   sMM, sIN, sMIL, sCM, sPT, sPPCM, sPPI, sLPMM
  };

  /**
   * The comparison is case-sensitive, unlike the conversion methods, which lower-case their unit
   * names.
   */
  public static boolean isKnownUnit( String unit )
  {
    if( unit == null ) return false;
    for( int i=0; i<sUnits.length; i++ )
    {
      if( sUnits[i].equals( unit ) ) return true;
    }
    return false;
  }

  /**
   * Converts a value between units. Pixel units are converted with
   * convertPixelValue, all other units with convertUnitValue.
   * An unknown unit gives an IllegalArgumentException.
   *
   * @param from_val	value for the conversion
   * @param from_unit_	unit from which from_val must be converted
   * @param to_unit_	unit to which from_val must be converted
   * @return 		The converted value
   */
  static public double convertValue(double from_val, String from_unit_, String to_unit_)
  {
      // Only the source unit decides the branch; a length target with a pixel source throws in
      // convertPixelValue.
      String from_unit = from_unit_.toLowerCase();
      if ( from_unit.equals(sPPCM) ||
           from_unit.equals(sPPI)  ||
           from_unit.equals(sLPMM)  )
      {
	  return convertPixelValue(from_val,from_unit_,to_unit_);
      }
      else
      {
	  return convertUnitValue(from_val,from_unit_,to_unit_);
      }
  }

  /**
   * Converts through mil as an intermediate, e.g. 25.4 mm gives 1000 mil and then 1 inch. Both
   * units are lower-cased, and pixel units throw.
   */
  static public double convertUnitValue(double from_val, String from_unit_, String to_unit_)
  {
    double to_val = from_val;
    double mil_val;
    String from_unit = from_unit_.toLowerCase();
    String to_unit   =   to_unit_.toLowerCase();

    // same so do nothing
    if (from_unit.equals(to_unit))
	return to_val;

    if (from_unit.equals(sIN))
	mil_val = from_val*1000.0;
    else if (from_unit.equals(sMIL))
	mil_val = from_val;
    else if (from_unit.equals(sCM))
	mil_val = from_val*1000.0/2.54;
    else if (from_unit.equals(sMM))
	mil_val = from_val*100.0/2.54;
    else if (from_unit.equals(sPT))
	mil_val = from_val*1000.0/72.0;
    else
	throw new IllegalArgumentException ("Unknown unit "+from_unit);

    if (to_unit.equals(sIN))
	return mil_val*0.001;
    else if (to_unit.equals(sMIL))
	return mil_val;
    else if (to_unit.equals(sCM))
	return mil_val*0.00254;
    else if (to_unit.equals(sMM))
	return mil_val*0.0254;
    else if (to_unit.equals(sPT))
	return mil_val*72.0/1000.0;
    else
	throw new IllegalArgumentException ("Unknown unit "+to_unit);
  }

  /**
   * Converts through ppi, e.g. 100 ppcm gives 254 ppi and then 10 lpmm.
   */
  static public double convertPixelValue(double from_val, String from_unit_, String to_unit_)
  {
    double to_val = from_val;
    String from_unit = from_unit_.toLowerCase();
    String to_unit   =   to_unit_.toLowerCase();

    // same so do nothing
    if (from_unit.equals(to_unit))
	return to_val;

    double ppi_val;

    if (from_unit.equals(sPPCM))
	ppi_val = from_val*2.54;
    else if (from_unit.equals(sLPMM))
	ppi_val = from_val*25.4;
    else if (from_unit.equals(sPPI))
	ppi_val = from_val;
    else
	throw new IllegalArgumentException ("Unknown unit "+from_unit);

    if (to_unit.equals(sPPCM))
	return ppi_val/2.54;
    else if (to_unit.equals(sLPMM))
	return ppi_val/25.4;
    else if (to_unit.equals(sPPI))
	return ppi_val;
    else
	throw new IllegalArgumentException ("Unknow unit "+to_unit);
  }
}
