/*
 * Moves -Dname=value arguments into the system properties and returns the other arguments in
 * order, then turns two path-valued properties into file: URLs.
 */
package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public abstract class PropertyCatcher {
   public static String []CatchProperties(String[] args) {
      Vector v = new Vector(args.length);
      Properties props= System.getProperties();
      for (int i=0;i<args.length;i++) {
        if (args[i].startsWith("-D")) {
            int ind = args[i].indexOf('=');
            // Requires a non-empty name: "-Dfoo" and "-D=x" are dropped without being set or
            // returned, while "-Dx=" sets x to an empty string.
            if (ind >= 3) {
                String option = args[i].substring(2,ind);
                String value;
                if (args[i].length() > ind+1) value = args[i].substring(ind+1);
                else value = "";
                props.put(option,value);
            }
        }
        else {
            v.addElement(args[i]);
        }
      }
      String []retval = new String[v.size()];
      for (int k=0; k < retval.length; k++) {
        retval[k] = (String)v.elementAt(k);
      }
      HandleFileURLProperty("log4j.configuration");
      HandleFileURLProperty("java.security.auth.login.config");
      return retval;
   }

   private static void HandleFileURLProperty(String prop)
   {
      try {
         String l = System.getProperty(prop);
         // Only a value naming an existing file is rewritten, so a relative path becomes an
         // absolute file: URI; values already starting with file: are left alone.
         if (l != null && ! l.startsWith("file:")) {
            File f = new java.io.File(l);
            if (f.exists()) {
               Properties p = System.getProperties();
               p.put(prop, f.toURI().toASCIIString());
            }
            else {
               System.out.println("Kept value for " + prop);
            }
         }
      }
      catch (Throwable t) {
         System.out.println("Problem handling property " + prop);
      }

   }
}
