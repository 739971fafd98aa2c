/*
 * Runs an interactive text console for one telnet session. It reads a command word per line and
 * prints diagnostics, configuration and state taken from the injected framework object, or stops
 * the server. Whether the process is standalone decides which commands are offered: standalone
 * sessions shut down the local framework, while server sessions send RPCs to a remote "JDFServer".
 * Words registered as modes hand the same streams to a sub-handler. That sub-handler is loaded by
 * class name on first use and then cached. InjectFW must be called before DoSession, because
 * nearly every command goes through the framework object.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.utl.telnet.TN_ISessionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

final class JDF_TTelnetSession extends TN_ISessionHandler
	{
	/**
	 * Set only by InjectFW. It stays null until then, and a session or a mode lookup would then
	 * fail on first use.
	 */
	private JDF_TFW			 iFW;
	/**
	 * Maps a mode word to either a fully qualified class name (String) or, once that class has
	 * been loaded successfully, the cached handler instance that replaces it.
	 */
	private Hashtable		 iModes = new Hashtable(5);

	// ------------------------------------------------------------------------------------------------------------------------------

	  JDF_TTelnetSession()
		{
		// The "que" mode is only recorded as a class name here. The class is not loaded until a
		// session first types "que".
		RegisterMode("que", "com.dorviza.jdf.jmf.que.JMF_TQueueTester");
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	  void InjectFW(JDF_TFW aFW)
		{
		iFW = aFW;
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	  void RegisterMode(String aID, String aFullClass)
		{
		// A later call with the same ID replaces the entry, including an already cached instance,
		// so the class is loaded again on the next use.
		iModes.put(aID, aFullClass);
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	private TN_ISessionHandler GetHandlerForMode(String aMode)
		{
		// Stays null when the mode is unknown or loading fails. The caller then simply ignores the
		// command.
		TN_ISessionHandler h = null;
		Object o = iModes.get(aMode);
		if (o != null)
			{
			if (o instanceof TN_ISessionHandler)
				h = (TN_ISessionHandler) o;
			else
				{
				try
					{
					// This needs a public no-argument constructor. If the class is not a
					// TN_ISessionHandler, the cast throws, the outer catch logs it and the
					// class-name string stays in the map, so the next use tries again.
					o = iFW.LoadClass((String) o).newInstance();
					h = (TN_ISessionHandler) o;
					if (o instanceof PropertyChangeListener)
						{
						try
							{
							// we are informed about the location of the WebServer
							URL url = CalcJMFAddr();
							// The handler receives the JMF web address as the new value of a
							// "WebAddr" property change with no old value.
							PropertyChangeEvent pce = new PropertyChangeEvent(this, "WebAddr", null, url);
							((PropertyChangeListener) o).propertyChange(pce);
							}
						catch (Throwable e)
							{
							// If computing or delivering the address fails, only the stack trace
							// is printed. The handler is still cached and used below.
							e.printStackTrace();
							}
						}

					// cache the object (one instance per mode)
					iModes.put(aMode, o);
					}
				catch (Throwable e)
					{
					e.printStackTrace();
					}
				}
			}
		return h;
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	private URL CalcJMFAddr()
		{
		// Asks the framework's JMF web interface for the address registered under "JDFP" and
		// "JMF". The result is what mode handlers receive as "WebAddr".
		return iFW.GetJMFWebInterface().GetWebAddress("JDFP", "JMF");
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	public void DoSession(BufferedReader aIn, PrintWriter aOut) throws Exception
		{
		// The loop only ends on "q" or when an exception escapes. Each pass prints the prompt,
		// reads one line and runs one command.
		String prompt = "JDFP>", s;
		String a[];
		// Standalone mode enables "sd" and "lservice" and changes how "dper" works. Server mode
		// enables "stop" and the remote variant of "dper".
		boolean shutDown = iFW.IsStandAlone();

		aOut.println(iFW.GetVersion());
		aOut.println("type help to list all commands");
		while (true)
			{
			aOut.print(prompt);
			aOut.flush();
			// When ReadLine returns null, the loop just shows the prompt again.
			s = ReadLine(aIn, aOut);
			if (s == null)
				continue;

			// This splits on each single whitespace character, so "pcf file:/x.xml" gives {"pcf",
			// "file:/x.xml"}. An empty line or a leading space makes a[0] empty, which falls
			// through to the unknown-command reply.
			a = s.split("\\s");
			if ((a == null) || (a.length <= 0))
				continue;

			if (a[0].equalsIgnoreCase("q"))
				break;

			if (a[0].equalsIgnoreCase("sd"))
				{
				// Shutdown is only local and only in standalone mode. Otherwise the command is
				// answered as unknown.
				if (shutDown)
					iFW.Stop();
				else
					aOut.println("euh?");
				}
			else if (a[0].equalsIgnoreCase("stop"))
				{
				if (!shutDown)
					{
					BGM_TClient insp;
					aOut.println("trying to stop JDFServer on " + iFW.GetBSServer());
					try
						{
						// Sends "StopIt" to the "JDFServer" service on the BackStage server. Any
						// failure is only printed as a stack trace and the session goes on.
						insp = new BGM_TClient(iFW.GetBSServer(), "JDFServer");
						insp.RPC(15000, "StopIt");
						}
					catch (Throwable e)
						{
						e.printStackTrace();
						}
					}
				else
					aOut.println("euh?");
				}
			else if (a[0].equalsIgnoreCase("help"))
				{
				// The help text mirrors the dispatch below: "sd", "stop" and "lservice" are listed
				// only in the mode where they are accepted.
				aOut.println("  q          : quit");
				if (shutDown)
					aOut.println("  sd         : shutdown");
				else
					{
					aOut.println("  stop       : stop the JDF server");
					}
				aOut.println("  bs         : list BackStage server");
				aOut.println("  lcf        : list (main) config file");
				aOut.println("  lcfs       : list all config files read");
				aOut.println("  pcf        : undocumented (parse config file)");
				if (shutDown)
					aOut.println("  lservice   : list NT service information");
				aOut.println("  lhf        : list (activated) hotfolders");
				aOut.println("  lml        : list message listeners");
				aOut.println("  lprocessor : list jdf processors");
				aOut.println("  ljmfmsg    : list supported jmf messages");
				aOut.println("  ljmfque    : list supported jmf queues");
				aOut.println("  ljc        : list parameters for job creation");
				aOut.println("  lpag       : list parameters for page import");
				aOut.println("  ltemp      : list temp dir");
				aOut.println("  lhttp      : list http server info");
				aOut.println("  lproxy     : list http proxy info");
				aOut.println("  lper       : list persistency ");
				aOut.println("  dper       : omit all persistent data ");
				aOut.println("  lsubscr    : list subscriptions ");
				aOut.println("  lsubscr2   : list subscriptions per datafeeder");
				aOut.println("  das        : delete all subscriptions");
				aOut.println("  ltriggers  : list triggers ");
				aOut.println("  lid        : list server process id");
				aOut.println("  lretjmf    : list returnJMF settings");
				aOut.println("  lsysprops  : list system properties");
				aOut.println("  dbglvl     : set debug level");
				aOut.println("  ldbg       : list debug info");
				aOut.println("  dt         : dump threads");
				aOut.println("  help");
				}
			else if (shutDown && a[0].equalsIgnoreCase("lservice"))
				{
				Process p;
				String cmd[] = new String[4];
				cmd[0] = "reg";
				cmd[1] = "query";
				// Runs the Windows "reg query" tool with "/s", which covers the service key and
				// all its subkeys. Only the process's standard output is copied to the session.
				cmd[2] = "HKLM\\SYSTEM\\CurrentControlSet\\Services\\JDFP";
				cmd[3] = "/s";
				p = Runtime.getRuntime().exec(cmd);
				InputStream in = p.getInputStream();

				int i;
				while (true)
					{
					// Copies the tool's output byte by byte until end of stream, with no decoding.
					i = in.read();
					if (i < 0)
						break;
					aOut.write(i);
					}
				in.close();
				}
			else if (a[0].equalsIgnoreCase("dbglvl"))
				{
				aOut.print("  level:");
				aOut.flush();
				// Reads the level from the next input line. Non-numeric input throws inside the
				// try and is ignored, so the level stays unchanged.
				s = aIn.readLine().trim();
				aOut.println();
				try
					{
					iFW.SetDbgLvl(Integer.parseInt(s));
					}
				catch (Throwable t)
					{
					}
				}
			else if (a[0].equalsIgnoreCase("lretjmf"))
				{
				iFW.ListDebugInfo2(aOut);
				aOut.flush();
				}
			else if (a[0].equalsIgnoreCase("lhttp"))
				{
				JDF_THttp.TServerInfo si = iFW.GetJMFWebInterface().GetHttpInfo();
				ArrayList al;
				int port = si.getPort();
				// A port of -2 or less means the HTTP server failed to start, and -1 means it is
				// not running. Any other value is the listening port, and its contexts and
				// servlets are listed.
				if (port <= -2)
					aOut.println(" HttpServer failed to start.");
				else if (port <= -1)
					aOut.println(" HttpServer not running.");
				else
					{
					aOut.println("HttpServer running on port " + port);
					al = si.getContexts();
					for (JDF_THttp.TContext c : (ArrayList<JDF_THttp.TContext>)al)
						{
						aOut.println("   context: " + c.getName());
						for (Object ss : c.getServlets())
							aOut.println("       " + ss);
						}
					}
				}
			else if (a[0].equalsIgnoreCase("lproxy"))
				{
				Set ss = System.getProperties().entrySet();
				for (Iterator it = ss.iterator(); it.hasNext();)
					{
					Map.Entry e = (Map.Entry) it.next();
					// Only system properties whose keys start with "http" or "ftp" are shown.
					if (((String) e.getKey()).startsWith("http") || ((String) e.getKey()).startsWith("ftp"))
						{
						// Values of keys ending in "word" are masked. For example, a 6-character
						// value of "http.proxyPassword" prints as six asterisks, so only the
						// length shows.
						if (((String) e.getKey()).endsWith("word"))
							{
							s = (String) e.getValue();
							String ast = "";
							for (int i = 0; i < s.length(); i++)
								ast += "*";
							aOut.println(e.getKey() + ":" + ast);
							}
						else
							aOut.println(e.getKey() + ":" + e.getValue());
						}
					}
				}
			else if (a[0].equalsIgnoreCase("ldbg"))
				{
				iFW.ListDebugInfo(aOut);
				aOut.flush();
				}
			else if (a[0].equalsIgnoreCase("lper"))
				{
				aOut.println("Persistency:");
				aOut.println(iFW.GetPersistency());
				}
			else if (a[0].equalsIgnoreCase("dper"))
				{
				// In server mode this asks the remote JDFServer via RPC to drop its tables. In
				// standalone mode it clears the local persistent data and then stops the
				// framework.
				if (!shutDown)
					{
					BGM_TClient insp;
					aOut.println("Dropping DB and stopping JDFServer on " + iFW.GetBSServer());
					try
						{
						insp = new BGM_TClient(iFW.GetBSServer(), "JDFServer");
						insp.RPC(15000, "droptables");
						}
					catch (Throwable e)
						{
						e.printStackTrace();
						}
					}
				else
					{
					// Data is cleared before Stop so that nothing persisted is left for the next
					// start.
					iFW.ClearPersistentData();
					iFW.Stop();
					}
				}
			else if (a[0].equalsIgnoreCase("das"))
				{
				((JMF_TController) iFW.GetJMFController()).GetSubscrHandler().Reset();
				}
			else if (a[0].equalsIgnoreCase("lsubscr"))
				{
				((JMF_TController) iFW.GetJMFController()).GetSubscrHandler().IterateSubscriptions(new TSubLister(aOut), null, null);
				}
			else if (a[0].equalsIgnoreCase("lsubscr2"))
				{
				((JMF_TController) iFW.GetJMFController()).GetSubscrHandler().ListDebugInfo(aOut);
				}
			else if (a[0].equalsIgnoreCase("lhf"))
				{
				ArrayList hfs = iFW.GetHotFolders();
				for (HF_TFolder hf : (ArrayList<HF_TFolder>)hfs)
					{
					// Idle times come as a flat array of start/end pairs.
					String[] idx = hf.GetIdleTimes();
					aOut.println("     Input:" + hf.getInputDir().toString());
					aOut.println("    Output:" + hf.getOutputDir().toString());
					aOut.println("      Work:" + hf.getWorkDir().toString());
					aOut.println("       hot:" + hf.isHot());
					Object oo = hf.GetRemoteID();
					aOut.println(" remote id:" + oo);
					HF_IBackEnd be = hf.GetBackEnd();
					aOut.println("   backend:" + be.getClass().getName());
					aOut.println("Idle Times:");
					if (idx != null)
						{
						// Reads the array two entries at a time. For {"22:00","06:00","12:00"}
						// this prints "22:00 till 06:00" once, and the unpaired last entry is
						// skipped.
						for (int i = 0; i + 1 < idx.length; i += 2)
							{
							aOut.print(idx[i] + " till ");
							aOut.println(idx[i + 1]);
							}
						}
					aOut.println(" --------- ");
					}
				}
			else if (a[0].equalsIgnoreCase("lml"))
				{
				// Reads the framework's message listener factory field directly and prints the
				// class name of each registered listener.
				Enumeration eml = iFW.iMessageListenerFactory.GetMessageListeners().elements();
				while (eml.hasMoreElements())
					{
					aOut.println(eml.nextElement().getClass().getName());
					}
				}
			else if (a[0].equalsIgnoreCase("lprocessor"))
				{
				Enumeration e = iFW.GetMiscFactoryNames();
				while (e.hasMoreElements())
					{
					// For each processor name, prints its product handlers, supported processes
					// and supported job parameters, with dashed separators between blocks.
					String pb = (String) e.nextElement();
					JDF_TMiscFactory f = iFW.GetMiscFactory(pb);
					aOut.println("JDFProcessor:" + pb);
					aOut.println("ProductHandlers:");
					for (JDF_TMiscFactory.TProductHandler ph : (ArrayList<JDF_TMiscFactory.TProductHandler>)f.GetProductHandlers())
						{
						aOut.println(" Class:" + ph.GetClass());
						}
					aOut.println("SupportedProcesses:");
					Set f1 = f.GetSupportedProcesses().entrySet();
					for (Iterator it = f1.iterator(); it.hasNext();)
						{
						Map.Entry en = (Map.Entry) it.next();
						JDF_TMiscFactory.TProcess atom = (JDF_TMiscFactory.TProcess) en.getValue();
						aOut.println(atom.GetName());
						aOut.println(atom.GetClass());
						aOut.println(" --------- ");
						}
					aOut.println("SupportedJobParameters:");
					ArrayList jp = f.GetSupportedJobParams();
					for (JDF_TFW.TJobParam jobParam : (ArrayList<JDF_TFW.TJobParam>)jp)
						{
						String[] resources = jobParam.getResources();
						aOut.println("     Name:" + jobParam.getName());
						aOut.println("     Task:" + jobParam.getTask());
						aOut.println("    Types:" + jobParam.getTypes());
						aOut.print("Resources:");
						// All resources of one job parameter are printed on a single line, each
						// followed by a space.
						for (int i = 0; i < resources.length; i++)
							{
							aOut.print(resources[i] + " ");
							}
						aOut.println("");
						aOut.println(" --------- ");
						}
					aOut.println(" ------------------ ");
					}
				}
			else if (a[0].equalsIgnoreCase("ljmfmsg"))
				{
				((JMF_TController) iFW.GetJMFController()).PrInfo(aOut);
				aOut.println(" --------- ");
				}
			else if (a[0].equalsIgnoreCase("ljmfque"))
				{
				aOut.println(((JMF_TController) iFW.GetJMFController()).GetQueueController().GetInfo());
				}
			else if (a[0].equalsIgnoreCase("ljc"))
				{
				JDF_TFW.TJobCreationParams jcp = iFW.GetJobCreationParams();
				aOut.println("Depth:" + jcp.getDepth());
				aOut.println(" Name:" + jcp.getName());
				aOut.println("  Dir:" + jcp.getDir());
				aOut.println("Templ:" + jcp.getTempl());
				aOut.println(" --------- ");
				}
			else if (a[0].equalsIgnoreCase("lpag"))
				{
				JDF_TFW.TPagesParams pp = iFW.GetPagesParams();
				aOut.println("      Dir:" + pp.getDir());
				aOut.println("   Delete:" + pp.isDelFilAfterUpl());
				aOut.println(" --------- ");
				}
			else if (a[0].equalsIgnoreCase("ltriggers"))
				{
				iFW.GetTriggerHandler().ListTriggers(aOut);
				}
			else if (a[0].equalsIgnoreCase("ltemp"))
				{
				File dd = iFW.GetTempDir();
				aOut.println("Dir:" + dd);
				aOut.println("   exists:" + dd.exists());
				}
			else if (a[0].equalsIgnoreCase("lid"))
				{
				aOut.println("Server process id:" + BG_TUtils.ProcessID());
				}
			else if (a[0].equalsIgnoreCase("lcf"))
				{
				aOut.println("User Configuration file:" + iFW.GetUsrConfigFile());
				}
			else if (a[0].equalsIgnoreCase("pcf"))
				{
				File f;
				try
					{
					// Without a second word, the command does nothing. The argument must be a URI
					// that File accepts, such as an absolute "file:" URI, and any parse or
					// conversion error is printed to the session.
					if (a.length > 1)
						{
						f = new File(new URI(a[1]));
						aOut.println("");
						aOut.println("Parsing Configuration file: <" + a[1] + ">");
						iFW.ParseConfigFile(f);
						}
					}
				catch (Throwable t)
					{
					aOut.println(t);
					}
				}
			else if (a[0].equalsIgnoreCase("lcfs"))
				{
				ArrayList ff = iFW.GetConfigFiles();
				for (File f : (ArrayList<File>)ff)
					{
					aOut.println(f.toURI().toString());
					}
				}
			else if (a[0].equalsIgnoreCase("bs"))
				{
				aOut.print("BS:" + iFW.GetBSServer());
				// Adds a suffix that shows which of the two modes this session runs in.
				aOut.println(shutDown ? "-StandAlone" : "-Server");
				}
			else if (a[0].equalsIgnoreCase("lsysprops"))
				{
				System.getProperties().list(aOut);
				}
			else if (a[0].equalsIgnoreCase("dt"))
				{
				SimulateCtrlBreak(aOut);
				}
			else if (iModes.containsKey(a[0]))
				{
				TN_ISessionHandler h = GetHandlerForMode(a[0]);
				if (h != null)
					h.DoSession(aIn, aOut);
				}
			else
				aOut.println("watte?");
			// Flushing after each command makes sure the output reaches the client before the next
			// prompt.
			aOut.flush();
			}
		}

	// ------------------------------------------------------------------------------------------------------------------------------

	private void SimulateCtrlBreak(PrintWriter aOut)
		{
		aOut.println("========================================");
		aOut.println("DumpThreads");
		Thread t = Thread.currentThread();
		Map map = new Hashtable();
		try
			{
			// look up getAllStackTraces reflectively
			Method m = t.getClass().getMethod("getAllStackTraces");
			map = (Map) m.invoke(null);
			}
		catch (Throwable e)
			{
			// If the lookup fails, the map holds only the current thread, paired with the stack
			// trace of the exception that was caught.
			map.put(t, e.getStackTrace());
			}

		try
			{
			// Prints each thread's description and daemon flag, then one line per stack frame. An
			// error during printing stops the listing, but the closing line is still written.
			for (Iterator it = map.entrySet().iterator(); it.hasNext();)
				{
				Map.Entry me = (Map.Entry) it.next();
				t = (Thread)me.getKey();
				StackTraceElement[] st = (StackTraceElement[]) me.getValue();
				aOut.println(t.toString() + " Daemon:" + t.isDaemon());
				for (int i = 0; i < st.length; i++)
					aOut.println(st[i].toString());
				aOut.println(" ");
				}
			}
		catch (Throwable e)
			{
			}
		aOut.println("========================================");
		}

	// ------------------------------------------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------------------------------------------

	private static class TSubLister implements Observer
		{
		/**
		 * The session's writer, which each update prints to.
		 */
		private PrintWriter iOut;

		TSubLister(PrintWriter aOut)
			{
			iOut = aOut;
			}
		/**
		 * Called once per subscription during IterateSubscriptions. The argument is cast to
		 * JDF_TSubscription, and its persistent query is printed as text between header and
		 * separator lines.
		 */
		public void update(Observable aSender, Object arg)
			{
			JDF_TSubscription s = (JDF_TSubscription) arg;
			iOut.println("Subscription:");
			iOut.println(JDF_TUtl.Node2String(s.getPersistentQuery()));
			iOut.println("-------------");
			}
		}

	}
