/*
 * Runs a telnet-style server: run binds a ServerSocketChannel on the port, then loops accepting
 * connections on its own daemon thread. Each connection gets a handler from the factory and runs
 * in a TTelnetSession daemon thread, which wraps the socket in an ASCII reader and a buffered
 * writer, calls DoSession, and closes the socket afterwards. Start launches the listener once.
 * Stop clears the loop flag and closes the channel, which ends the blocked accept. iState holds a
 * readable status throughout.
 */
package com.dorviza.utl.telnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TN_TTelnetHandler
implements Runnable
{
   private  int                        iPort;
   /**
    * Increments per accepted connection and is used only in session thread names.
    */
   private  int                        iSessionCount     = 0;
   /**
    * Checked before each accept; Stop clears it.
    */
   private  boolean                    iCont             = true;
   private  ServerSocketChannel        iSrvSockCh;
   private  TN_ISessionFactory         iSessionFactory;
   /**
    * Non-null while the listener thread runs; run clears it on exit, so Start can launch a new
    * listener afterwards.
    */
   private  Thread                     iThread;
   private  String                     iState            = "init";
   private  boolean                    iVerbose          = true;


   public TN_TTelnetHandler (int  aPort, String  aCl)
   {
      iPort          = aPort;
      // The factory loads the named class by reflection once per connection.
      iSessionFactory   = new TDefaultSessionFactory(aCl);
   }


   public TN_TTelnetHandler (int  aPort, TN_ISessionFactory  aSessionFactory)
   {
      iPort          = aPort;
      iSessionFactory   = aSessionFactory;
   }


   public void SetVerbose (boolean  aOn)
   {
      iVerbose =  aOn;
   }


   public void SetPort (int  aPort)
   {
      iPort =  aPort;
   }


   public String GetState ()
   {
      return(iState);
   }


   public void Start ()
   {
      // The flag is set even when a listener already exists, so Start right after Stop can cancel
      // the stop before run notices it.
      iCont       = true;
      if  (iThread == null)
      {
         iState      = "start init";
         iThread     = new Thread(this, "TelnetHandler_" + iPort);
         // Daemon threads do not keep the JVM alive.
         iThread.setDaemon(true);
         iThread.start();
      }
      else
      {
         //
         //  server already started, ignore
         //
      }
   }


   public void Stop ()
   {
      iCont =  false;
      iState   = "stop init";
      if  (iSrvSockCh != null)
      {
         try
         {
            // Closing the channel makes a blocked accept fail; run then prints the stack trace,
            // records "run done" and clears iThread.
            iSrvSockCh.close();
         }
         catch( Throwable aTh)
         {
         }
         finally
         {
            iSrvSockCh = null;
         }
      }
      else
      {
      }
      iState   = "stopped";
   }


   @Override
   public void run ()
   {
      SocketChannel           currSo;
      TN_ISessionHandler      currSessionHandler;

      try
      {
         iState   = "Preparing Telnet listening on port " + iPort;
         if  (iVerbose)   { System.out.println(iState); }
         iSrvSockCh = ServerSocketChannel.open();
         // Binds all local addresses on iPort, with a backlog of 5 pending connections.
         iSrvSockCh.socket().bind(new InetSocketAddress(iPort), 5);
         iState   = "Telnet listening started on port " + iPort;
         if  (iVerbose)   { System.out.println(iState); }
         for(;iCont;)
         {
            currSo            = iSrvSockCh.accept();
            currSessionHandler   = iSessionFactory.GetSessionHandler();
            // Sessions are named Telnet_0, Telnet_1 and so on. The listener continues at once, so
            // sessions run concurrently.
            new TTelnetSession("Telnet_" + iSessionCount++, currSessionHandler, currSo).Start();
         }
      }
      catch( Throwable aTh)
      {
         aTh.printStackTrace();
      }
      iState   = "run done";
      iThread  = null;
   }


   private static class TTelnetSession
   implements Runnable
   {
      private     Thread                  iThread;
      private     String                  iName;
      private     SocketChannel           iSock;
      private     TN_ISessionHandler      iSessionHandler;


      TTelnetSession (String                 aName,
                      TN_ISessionHandler      aSessionHandler,
                      SocketChannel           aSock)
      {
         iName = aName;
         iSock =  aSock;
         iSessionHandler   = aSessionHandler;
      }


      void Start ()
      {
         if  (iThread == null)
         {
            iThread     = new Thread(this, iName);
            iThread.setDaemon(true);
            iThread.start();
         }
         else
         {
            //
            //  already running
            //
         }
      }


      @Override
      public void run ()
      {
         BufferedReader    br;
         PrintWriter       pw;

         try
         {
            try
            {
               // The input is decoded as ASCII. The writer does not auto-flush, so the handler
               // must flush its output.
               br =  new BufferedReader(new InputStreamReader(iSock.socket().getInputStream(), "ASCII"), 512);
               pw =  new PrintWriter(new BufferedWriter(new OutputStreamWriter(iSock.socket().getOutputStream()), 512), false);
               // The factory can return null, for example when the handler class fails to load.
               if  (iSessionHandler == null)
               {
                  pw.println("no session handler installed.");
               }
               else
               {
                  iSessionHandler.DoSession(br, pw);
               }
            }
            catch( Throwable aTh)
            {
               aTh.printStackTrace();
            }
         }
         finally
         {
            // Runs whether DoSession returns normally or throws, so every accepted socket is
            // closed.
            if  (iSock != null)
            {
               try
               {
                  iSock.close();
               }
               catch( Throwable aTh)
               {
               }
               finally
               {
                  iSock =  null;
               }
            }
            else
            {
            }
         }
         iThread  = null;
      }


   }


   private static class TDefaultSessionFactory
   implements TN_ISessionFactory
   {
      private  String            iClName;


      TDefaultSessionFactory (String  aClName)
      {
         iClName  = aClName;
      }


      @Override
      public TN_ISessionHandler GetSessionHandler ()
      {
         TN_ISessionHandler   sesH;

         sesH  =  null;
         try
         {
            // Creates the handler through its no-argument constructor. Any failure, including a
            // class that is not a TN_ISessionHandler, is printed and yields null.
            sesH  =  (TN_ISessionHandler)   Class.forName(iClName).newInstance();
         }
         catch( Throwable aT)
         {
            aT.printStackTrace();
         }
         return(sesH);
      }


   }


}
