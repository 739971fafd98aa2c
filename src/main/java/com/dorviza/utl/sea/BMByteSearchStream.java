/*
 * Wraps an input stream with a scan buffer and a BMByteSearch searcher so callers can read, skip,
 * or stop at each occurrence of a byte pattern. loadBuf moves the unread bytes to index 0 and
 * reads more. It reads no more than the source reports as available, or a single byte when the
 * source reports none. It then reruns the search and stores the match in iPatternPos as an
 * absolute index into iScanBuf. The read methods hold back the last iPatternKeep buffered bytes
 * until the source ends, so a match cut by a refill boundary is found before its first bytes are
 * handed out. readTo stops short of a match, and skipTo and skipPattern discard bytes up to or
 * through it.
 */
package com.dorviza.utl.sea;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BMByteSearchStream extends FilterInputStream
{
   /**
    * Returned by the read and skip methods once the source is exhausted and the scan buffer is
    * empty.
    */
   public   static   final   int EOF         = -1;    
   /**
    * Returned only by readTo, when the read position sits exactly on a match; it differs from EOF
    * so the caller can tell "pattern here" from "no more data".
    */
   public   static   final   int AT_PATTERN  = -2;    
   
   /**
    * Replaced by setPattern; every search on the buffer goes through it.
    */
   private  BMByteSearch            iSearcher;
   /**
    * Unread bytes are iScanBuf[iScanBufPos] up to iScanBuf[iScanBufPos + iScanBufCount - 1];
    * loadBuf shifts them to index 0 before filling the free space at the end.
    */
   private  byte[]                  iScanBuf;  // byte[iScanBufSize];
   private  int                     iScanBufPos;
   private  int                     iScanBufCount;
   private  int                     iScanBufSize;
   //
   //  keep a bit more bytes in the scan buffer than patternlength
   //
   private  int                     iPatternLength;
   /**
    * Pattern length plus 2. For a 4-byte pattern this is 6, so read hands out nothing from the
    * last 6 buffered bytes while more input may still follow.
    */
   private  int                     iPatternKeep;
   /**
    * Absolute index into iScanBuf of the next match. It is set to -1 at end of input, and a value
    * below iScanBufPos means no match lies ahead.
    */
   private  int                     iPatternPos;
   /**
    * One-byte scratch buffer so read() can reuse the array-based read.
    */
   private  byte[]                  iReadByte       = new byte[1];
   //


   public BMByteSearchStream (InputStream aIs,
                              BMByteSearch aSearcher,
                              int         aScanBufSize)
   {
      super(aIs);

      // The buffer must exist before setPattern runs, because setPattern searches it (here with a
      // count of 0).
      iScanBuf          = new byte[aScanBufSize];
      iScanBufSize      = aScanBufSize;
      iScanBufPos       = 0;
      iScanBufCount     = 0;
      setPattern(aSearcher);
   }


   public BMByteSearchStream (InputStream aIs,
                              String      aPattern,
                              int         aScanBufSize)
   {
      this(aIs, new BMByteSearch(aPattern), aScanBufSize);
   }


   @Override
   public int read () throws IOException
   {
      int   c;
   
      c  =  read(iReadByte, 0, 1);
      // Converts the signed byte to 0..255. For example, byte -1 gives (-1 + 256) & 0xFF = 255, so
      // a data byte is never confused with EOF.
      return( (c == EOF) ? EOF : ((int)(iReadByte[0]) + 256) & 0xFF);
   }


   @Override
   public int read (byte[]  aBuf) throws IOException
   {
      return(read(aBuf, 0, aBuf.length));
   }


   @Override
   public int read (byte[]  aBuf,
                    int    aStart,
                    int    aWant) throws IOException
   {
      int   c;
      int   s;
      int   n;
   
   
      // Only bytes beyond the held-back tail may be returned, so keep loading until some are free
      // or loadBuf reports the end. For example, with keep 6, count 10 and aWant 100, c is 4.
      while( ((c = min(aWant, (iScanBufCount - iPatternKeep))) <= 0) &&
             (loadBuf() >= 0) &&
             true
           )  {}
   
   
   
      // After the source ends, the held-back tail is released as well; only when the buffer is
      // fully drained does the stream report EOF and drop the match.
      if  (c <= 0)
      {
         c  =  min(aWant, iScanBufCount);
         if  (c > 0)
         {
            //
            //  here only the last (< PATTERN) bytes in the buffer
            //
         }
         else
         {
            iPatternPos  =  -1;
            return(EOF);
         }
      }
      else
      {
      }
   
      for(s=aStart,n=c;n>0;--n,++s)
      {
         aBuf[s]  =  iScanBuf[iScanBufPos++];
      }
      iScanBufCount  -=  c;
   
      // Once the read position has passed the known match, search again from the new position over
      // the remaining bytes. When iPatternPos is negative, no match is tracked and no new search
      // runs.
      if  ((iScanBufPos > iPatternPos) &&
           (iPatternPos >= 0)
          )
      {
         iPatternPos  =  iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
      }
   
      return(c);
   }


   @Override
   public long skip (long aCount) throws IOException
   {
      final int         BUF  = 1024;
      final byte[]      SKIP_BUF    = new byte[BUF];
      long              total       = 0;
      long              remaining;  // = aCount
      long              currSkip;
      long              currSkipped;
   
   
      for(remaining=aCount;remaining>0;remaining-=currSkipped)
      {
         // Skips through read in chunks of at most 1024, so the hold-back and match tracking stay
         // consistent. For example, 2500 becomes chunks of 1024, 1024 and 452.
         currSkip  =  (remaining < BUF) ? remaining : BUF;
         currSkipped =  read(SKIP_BUF, 0, (int)currSkip);
         if  (currSkipped >= 0)
         {
            total +=  currSkipped;
         }
         else
         {
            // End of input: return what was skipped so far; it can be less than aCount.
            iPatternPos    =  -1;
            return(total);
         }
      }
   
      if  ((iScanBufPos > iPatternPos) &&
           (iPatternPos >= 0)
          )
      {
         iPatternPos  =  iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
      }
      return(total);
   }


   @Override
   public int available () throws IOException
   {
      // Includes the held-back tail, although read will not return those bytes until the source
      // ends.
      return(iScanBufCount + super.available());
   }


   public int readTo (byte[]  aBuf, int  aStart, int  aWant) throws IOException
   {
      int      s;
      int      n;
      int      c;
   
   
   
   
      // The match index is compared with the read position: equal means stop here, greater means
      // copy only up to the match, and smaller (including -1) means no match lies ahead.
      if  (iPatternPos == iScanBufPos)
      {
         return(AT_PATTERN);
      }
      else if  (iPatternPos > iScanBufPos)
      {
         // For example, at position 10 with a match at 25 and aWant 100, 15 bytes are copied and
         // the next call returns AT_PATTERN. iPatternPos stays valid because it is absolute.
         c  =  min(aWant, (iPatternPos - iScanBufPos));
         for(s=aStart,n=c;n>0;--n,++s)
         {
            aBuf[s]  =  iScanBuf[iScanBufPos++];
         }
         iScanBufCount  -=  c;
         return(c);
      }
      else
      {
   
   
      // Each loadBuf reruns the search over the refilled buffer, so a match completed by new bytes
      // is checked before any held-back byte is handed out.
      while( ((c = min(aWant, (iScanBufCount - iPatternKeep))) <= 0) &&
             (loadBuf() >= 0) &&
             true
           )
      {
         if  (iPatternPos == iScanBufPos)
         {
            return(AT_PATTERN);
         }
         else if  (iPatternPos > iScanBufPos)
         {
            c           =  min(aWant, (iPatternPos - iScanBufPos));
            for(s=aStart,n=c;n>0;--n,++s)
            {
               aBuf[s]  =  iScanBuf[iScanBufPos++];
            }
            iScanBufCount  -=  c;
            return(c);
         }
         else
         {}
      }
   
      // Same end-of-input handling as read, except that iPatternPos is left untouched.
      if  (c <= 0)
      {
         c  =  min(aWant, iScanBufCount);
         if  (c > 0)
         {
            //
            //  here only the last (< PATTERN) bytes in the buffer
            //
         }
         else
         {
            return(EOF);
         }
      }
      else
      {
      }
   
      for(s=aStart,n=c;n>0;--n,++s)
      {
         aBuf[s]  =  iScanBuf[iScanBufPos++];
      }
      iScanBufCount  -=  c;
   
      return(c);
   
   
      }
   }


   //
   //  Skip everything until skipkey
   //  returns the number of skipped bytes
   //  0 = end of input
   //  -1 means: pattern not found
   //
   public int skipTo () throws IOException
   {
      int      skipped = 0;   // bytes skipped this run
      int      count;
      int      n;
   
      // Loops while no match lies ahead, discarding each pass everything but the held-back tail,
      // so a match split across refills is still found.
      while(iPatternPos < iScanBufPos)
      {
         // For example, with count 20 and keep 6, 14 bytes are dropped and the 6 tail bytes stay
         // for the next search.
         n  =  Math.max(0, (iScanBufCount - iPatternKeep));
         if  (n >= 0)
         {
            skipped     +=  n;
            iScanBufCount  -=  n;
            iScanBufPos += n;
         }
         count =  loadBuf();
         if  (count >= 0)
         {
            // loadBuf returned 0 with the buffer full, so no further bytes fit and the tracked
            // match is cleared.
            if  ((count == 0) &&
                 (iScanBufCount == iScanBuf.length)
                )
            {
               //
               //  no new bytes loaded, end of buffer reached
               //  so pattern not found
               //
               n                    =  iScanBuf.length - iPatternKeep;
               iScanBufPos          =  n;
               iScanBufCount        =  iPatternKeep;
               skipped              +=  n;
               iPatternPos          =  -1;
            }
            else
            {
            }
         }
         else
         {
            //
            //  EOF, return anything skipped previously in this run
            //
            n                 =  (iPatternPos < iScanBufPos) ? 1 : 0;
            skipped           +=  iScanBufCount;
            iScanBufCount     =  0;
            iScanBufPos       =  0;
            iPatternPos       =  -1;
            return((n != 0) ? EOF : ((skipped <= 0) ? 0 : skipped));
         }
      }
      //
      //  if (PatternPos == ScanBufPos) then found pattern
      //  position for 'next' read
      //
      n                 =  iPatternPos - iScanBufPos;
      skipped           +=  n;
      iScanBufPos          +=  n;
      iScanBufCount           -=  n;
      return(skipped);
   }
   

   //
   //  Skip everything including skipkey
   //  returns the number of skipped bytes
   //  0 = end of input
   //  -1 means: pattern not found
   //
   public int skipPattern () throws IOException
   {
      int   count;
   
      // A negative skipTo result means no match; otherwise the read position is on the first
      // pattern byte.
      count =  skipTo();
      if  (count < 0)
      {
         return(EOF);
      }
      else
      {
         count        +=  iPatternLength;
         iScanBufCount   -=  iPatternLength;
         iScanBufPos     +=  iPatternLength;
         //
         //  pattern found, move position to past search key
         //
         if  (iScanBufCount > 0)
         {
            iPatternPos  =  iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
         }
         else
         {
            //  si scanbuffer empty, nothing to do
         }
         return(count);
      }
   }


   public void setPattern (String  aPattern)
   {
      setPattern(new BMByteSearch(aPattern));
   }


   public void setPattern (BMByteSearch  aSearcher)
   {
      iSearcher         = aSearcher;
      iPatternLength    = iSearcher.getPatternLength();
      // Recomputes the hold-back for the new pattern; for example, a 5-byte pattern keeps 7 bytes.
      iPatternKeep      = iPatternLength + 2;
      // Searches the bytes already buffered, so a pattern change applies to data read ahead under
      // the old pattern.
      iPatternPos       = iSearcher.search(iScanBuf, iScanBufPos, iScanBufCount);
   }


   public String peekAheadString (int  aSize) throws IOException
   {
      StringBuffer      sb;
      int               pos, c;
   
      // Loads until aSize bytes are buffered (capped at the buffer size) or the source ends;
      // iScanBufPos is never advanced, so nothing is consumed.
      for(;(iScanBufCount < min(aSize, iScanBufSize)) && (loadBuf() >= 0);) {}
   
      c  =  min(aSize, iScanBufCount);
      if  (c <= 0)
      {
         return("");
      }
      else
      {
      }
      sb          = new StringBuffer();
      pos         =  iScanBufPos;
      for(;c>0;--c)
      {
         // Maps each byte 0..255 to the char with the same code.
         sb.append( (char)(iScanBuf[pos] & 0xFF) );
         ++pos;
      }
      return(sb.toString());
   }
   //
   //  Read into the scan buffer
   //
   private int loadBuf () throws IOException
   {
      int   i, c, av, le;
   
      // Moves the unread bytes to the front so all free space is at the end. iPatternPos is stale
      // until the search below.
      if  (iScanBufPos > 0)
      {
         //
         //  re-use and compress buffer, now starting at 0
         //
         for(i=0;i<iScanBufCount;i++)
         {
            iScanBuf[i]  =  iScanBuf[iScanBufPos+i];
         }
         iScanBufPos  =  0;
      }
   
      // When the source reports nothing available, read exactly one byte; this may block, but it
      // either makes progress or detects end of input.
      av =  super.available();
      if  (av == 0)
      {
         //
         //  must call super.read with right length
         //
         c =  super.read(iScanBuf, iScanBufCount, 1);
         if  (c > 0)
         {
            iScanBufCount  +=  c;
            av =  super.available();
            // Return after the single byte rather than trying to fill the buffer, so this call
            // waits no longer than needed.
            if  (av == 0)
            {
               //
               //  nothing else is available
               //
               iPatternPos    =  iSearcher.search(iScanBuf, 0, iScanBufCount);
               return(c);
            }
            else
            {
               //
               //  don't fill the buffer in order not to block
               //
            }
         }
         else
         {
            iPatternPos  =  iSearcher.search(iScanBuf, 0, iScanBufCount);
            return(EOF);
         }
      }
      else
      {
         //
         //  available not 0, continue
         //
      }
   
      // Read at most the free space, further limited to what the source reports available; a
      // negative av leaves only the free-space limit. The result can be 0 when the buffer is
      // already full.
      le =  iScanBufSize - iScanBufCount;
      le =  (av < 0) ? le : min(le, av);
      c  =  super.read(iScanBuf, iScanBufCount, le);
      if  (c >= 0)
      {
         iScanBufCount  +=  c;
         // The read position is 0 here after compaction, so searching from 0 covers exactly the
         // unread bytes.
         iPatternPos    =  iSearcher.search(iScanBuf, 0, iScanBufCount);
         return(c);
      }
      else
      {
         iPatternPos    =  iSearcher.search(iScanBuf, 0, iScanBufCount);
         return(EOF);
      }
   }


   private static final int min (int  a, int  b)   { return( (a < b) ? a : b ); }


}
