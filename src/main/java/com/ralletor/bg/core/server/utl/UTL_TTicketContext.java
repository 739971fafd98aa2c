/*
 * Overwrites an existing entry in a parameter table while keeping that entry's type. A new value
 * of the same class, or any value over a BG_TAnyNull placeholder, is stored as given; when convert
 * is set, a String is parsed into the old value's type, chosen by its class name without the
 * package. The boolean result reports whether the stored value actually changed.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

public abstract class UTL_TTicketContext  {

  /**
   * Private constructor: the class holds only static helpers.
   */
  private UTL_TTicketContext(){};	

  public static boolean ReplaceParam( Hashtable pars, 
				      String key, 
				      boolean convert, 
				      Object newValue)
  {
    boolean retval = false;
    // A key that is absent or maps to null is never added; the method then returns false.
    Object valOrig = pars.get(key);

    // Null test 
    if (valOrig != null )
    {
      Object v = null;
      // isInstance also accepts a subclass of the stored value's class.
      if (SameClass(valOrig, newValue))
      {
	v = newValue;
      }
      else if ( valOrig instanceof BG_TAnyNull )
      {
	v = newValue;
      }
      else if ( convert  && (newValue instanceof String))
      {
	try
	{
	  String toCl = BaseClassName(valOrig);
	  
	  if ( toCl.equals("BG_TURL") )
	  {
	    // Backslashes become slashes and the hex-encoded path gets a file: prefix before parsing.
	    String toBeParsed=
	      "file:"+BG_TURL.ToHex(((String)newValue).replace('\\','/'));
	    v = new BG_TURL( toBeParsed );
	  }
	  else if ( (valOrig instanceof Boolean) && (newValue != null) )
	  {
	    if ( ((String)newValue).equalsIgnoreCase("true") )
	      v = Boolean.TRUE;
	    else if ( ((String)newValue).equalsIgnoreCase("false") )
	      v = Boolean.FALSE;
	    else
	    {
	      // A string other than true or false is read as a number: values from -0.001 to 0.0001
	      // give FALSE, so "0.00005" is false and "2" is true.
	      Double d = Double.valueOf( (String)newValue );
	      // if d != 0, then v = true
	      if (d.doubleValue() > 0.0001 || d.doubleValue() < -0.001)
	      {
		v = Boolean.TRUE;
	      }
	      else
	      {
		v = Boolean.FALSE;
	      }
	    }
	  }
	  else 
	  { 
	    // Numeric targets all parse through Double and then narrow, so "3.7" for an Integer entry
	    // stores 3; a non-numeric string throws and is caught below, and an unsupported type
	    // leaves v null so the table is unchanged.
	    Double d = Double.valueOf( (String)newValue );
	    
	    if      ( toCl.equals("Byte") )
	      v = new Byte( d.byteValue() );
	    else if ( toCl.equals("Short") )
	      v = new Short( d.shortValue() );
	    else if ( toCl.equals("Integer") )
	      v = new Integer( d.intValue() );
	    else if ( toCl.equals("Long") )
	      v = new Long( d.longValue() );
	    else if ( toCl.equals("Double") )
	      v = d;
            else if ( toCl.equals("Boolean") )
            {
	      if (d.doubleValue() > 0.0001 || d.doubleValue() < -0.001)
                v = Boolean.TRUE;
              else
                v = Boolean.FALSE;
            }
	    else if ( toCl.equals("BG_TUInt8") )
	      v = new BG_TUInt8( d.intValue() );
	    else if ( toCl.equals("BG_TUInt16") )
	      v = new BG_TUInt16( d.intValue() );
	    else if ( toCl.equals("BG_TUInt32") )
	      v = new BG_TUInt32( d.longValue() );
	    else
	      System.out.println("Converting to "+toCl+" not supported.");
	  }
	}
	catch (Throwable e)
	{
	  // Any failure is only printed; v stays null, nothing is stored and false is returned.
	  e.printStackTrace();	
	}
      }
      if ( v != null )
      {
	Object o = pars.put( key, v);
	// put returns the previous value, so writing a value equal to the old one still returns false.
	if (! v.equals(o) )
	  retval = true;
      }
    }
    return retval;
  }

  /**
   * Returns true if obj is an instance of the class of objOrig,
   * false if objOrig is null
   */
  private static boolean SameClass (Object objOrig, Object obj )
  {
    return (objOrig==null) ? false :
      objOrig.getClass().isInstance(obj);
  }

  /**
   * Returns the classname without prefix. 
   * Examples: "bgtypes.Byte" becomes "Byte"
   *           "utl.dbase.Table" becomes "Table"
   */
  private static String BaseClassName( Object obj )
  {
    if ( obj == null )
      return "null:";
    
    String str = obj.getClass().getName();
    int ind = str.lastIndexOf('.'); 
    if (ind<0) ind = -1; 
    // With no dot lastIndexOf gives -1 and the increment makes 0, keeping the whole name;
    // "java.lang.Integer" has its last dot at 9, so the result starts at 10, giving "Integer".
    ++ind;
    return str.substring(ind);
  }

}
