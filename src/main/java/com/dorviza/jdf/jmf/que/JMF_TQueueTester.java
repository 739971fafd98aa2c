/*
 * A telnet command loop that turns each valid command line into JMF and posts it. The target
 * address comes from the last "WebAddr" property change and stays null until one arrives. The
 * generator is shared across the whole session.
 */
package com.dorviza.jdf.jmf.que;

import com.dorviza.jdf.clt.JMF_TJMFGenerator;
import com.dorviza.jdf.jmf.sender.JMFSender;
import com.dorviza.utl.telnet.TN_ISessionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;

import org.cip4.jdflib.core.JDFDoc;

/**
 * Telnet mode "que": the commands of JMF_TJMFGenerator, posted as JMF to this server's own JMF
 * address (told with the "WebAddr" event); the answer is printed. "q" leaves the mode.
 */
public class JMF_TQueueTester extends TN_ISessionHandler implements PropertyChangeListener
{
	private URL iAddr;
	private JMF_TJMFGenerator iGenerator = new JMF_TJMFGenerator("JDFP-QueueTester");

	public JMF_TQueueTester()
	{
	}

	public void propertyChange(PropertyChangeEvent aEv)
	{
		// Other property names are ignored, and each later post uses the newest address.
		if ("WebAddr".equals(aEv.getPropertyName()))
			iAddr = (URL) aEv.getNewValue();
	}

	public void DoSession(BufferedReader aIn, PrintWriter aOut) throws Exception
	{
		aOut.println("JMF to " + iAddr + ", type help to list all commands");
		while (true)
		{
			aOut.print("JDFP/que>");
			aOut.flush();
			String s = ReadLine(aIn, aOut);
			if (s == null || s.length() == 0)
				continue;
			// Runs of whitespace separate words, so "a  b" gives {"a", "b"}.
			String[] a = s.split("\\s+");
			if (a[0].equalsIgnoreCase("q"))
				break;
			if (a[0].equalsIgnoreCase("help"))
			{
				aOut.println("q                     : back to JDFP>");
				iGenerator.PrintHelp(aOut);
			}
			else if (!iGenerator.IsValidCmd(a))
				aOut.println("euh?");
			else
			{
				try
				{
					// CreateDoc may add files to send with the JMF; only the first one is posted.
					ArrayList files = new ArrayList(1);
					JDFDoc jmf = iGenerator.CreateDoc(a, files);
					JMFSender sender = new JMFSender(iAddr);
					Object[] res = files.isEmpty() ? sender.PostRequest(jmf) : sender.PostRequest(jmf, (File) files.get(0));
					aOut.println(res[1]);
				}
				catch (Throwable t)
				{
					// Any Throwable is printed here, so a failing post ends only that command, not
					// the session.
					aOut.println(t);
				}
			}
			aOut.flush();
		}
	}
}
