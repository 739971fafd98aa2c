/*
 * Base for line-based telnet sessions: a subclass implements DoSession and reads input through
 * ReadLine. ReadLine applies backspaces, trims the line, and records it in a history of at most 10
 * entries. When the line is the up-arrow escape sequence, ReadLine prints that history and returns
 * null instead.
 */
package com.dorviza.utl.telnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class TN_ISessionHandler
{
   /**
    * The escape sequence a terminal sends for the up-arrow key; a line consisting of only this
    * sequence asks for the history.
    */
   private final static String   sUp = (char)27 + "[A";  // up key    = 0x1B 0x5B 0x41

   /**
    * Recent lines, oldest first, capped at 10 entries by AddToHis.
    */
   private LinkedList            iHistory;


   protected TN_ISessionHandler ()
   {
      iHistory    = new LinkedList();
   }


   public abstract void DoSession (BufferedReader  aReader, PrintWriter  aWriter) throws Exception;


   protected String ReadLine (BufferedReader  aReader, PrintWriter  aWriter) throws IOException
   {
      String   str;
      String   str_ref;

      str   =  ResolveBackSpaces(aReader.readLine());
      // The comparison uses the untrimmed line, so the sequence must be the entire line.
      if  (sUp.equals(str))
      {
         str_ref  =  null;
         PrintHis(aWriter);
      }
      else
      {
         // The trimmed line is both stored and returned; AddToHis ignores empty lines.
         str_ref  =  str.trim();
         AddToHis(str_ref);
      }
      return(str_ref);
   }


   private void AddToHis (String  str)
   {
      if  ((str != null) &&
           (str.length() > 0)
          )
      {
         if  (iHistory.size() > 0)
         {
            // Only consecutive repeats are skipped: entering a, b, a stores three entries.
            if  (str.equals(iHistory.getLast()))
            {
               //
               //  no duplicates added
               //
               return;
            }
         }
         iHistory.addLast(str);
         // Keeps the newest 10; the eleventh addition drops the oldest.
         if  (iHistory.size() > 10)
         {
            iHistory.removeFirst();
         }
      }
      else
      {
      }
   }


   private void PrintHis (PrintWriter  aPw)
   {
      Iterator it = iHistory.iterator();
      while(it.hasNext())
      {
         aPw.println(it.next());
      }

      aPw.flush();
   }


   private static String  ResolveBackSpaces (String  aStr)
   {
      String   currStr  =  aStr;
      int      idx;

      if  ((currStr != null) &&
            (currStr.length() > 0)
          )
      {
         for(;;)
         {
            // Each backspace (char 8) erases itself and the character before it, repeated until
            // none remain. For example, "ab\bc" becomes "ac".
            idx   =  currStr.indexOf((char)8);
            if  (idx >= 0)
            {
               // A backspace at index 0 or 1 erases everything before it plus itself, which gives
               // the same result as the general case.
               if  (idx > 1)
               {
                  if  (currStr.length() > (idx + 1))
                  {
                     currStr  =  currStr.substring(0, (idx - 1)) + currStr.substring(idx + 1);
                  }
                  else
                  {
                     currStr  =  currStr.substring(0, (idx - 1));
                  }
               }
               else
               {
                  if  (currStr.length() > (idx + 1))
                  {
                     currStr  =  currStr.substring((idx + 1));
                  }
                  else
                  {
                     currStr  =  "";
                  }
               }
            }
            else
            {
               return(currStr);
            }
         }
      }
      else
      {
         return(currStr);
      }
   }


}
