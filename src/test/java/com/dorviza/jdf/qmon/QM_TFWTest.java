/*
 * Tests the queue monitor against a server shared by the whole class. QM_TFW.main runs once with
 * user.home pointed at a temporary folder, and its web interface is taken by reflection. Each test
 * builds a TMon, which joins a new messenger and new models to the monitor. It fires the models'
 * actions as the buttons would, then waits for named property change events or for text from the
 * signal tabs. The tests run in name order because Job7 closes every window and stops the
 * monitor's web server. Each TMon takes the next number from sCounter, so channel IDs and frame
 * IDs do not clash between tests.
 */
package com.dorviza.jdf.qmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.jdf.TestServer;
import com.dorviza.jdf.core.JMF_TWebInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.jmf.JDFSubscriptionInfo;
import org.cip4.jdflib.resource.JDFDevice;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The queue monitor's jobs against a server started from the shipped config: the monitor is
 * started as the README does (no mode option; needs a display, Xvfb in CI), each test then joins
 * a messenger and its models to QM_TFW and its web interface as QM_TFW.StartFr does and acts
 * through them as the window's buttons do. Job 7 quits the monitor, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QM_TFWTest
{
	private static TestServer sServer;
	private static String sUserHome;
	private static File sHome;
	private static QM_TFW sFW;
	private static JMF_TWebInterface sWI;
	/**
	 * Incremented by each TMon, so every monitor gets its own entry prefix and frame ID
	 * (QmonFrame1, QmonFrame2, …).
	 */
	private static int sCounter = 1;

	@BeforeClass
	public static void StartAll() throws Exception
	{
		sServer = TestServer.Start();
		sUserHome = System.getProperty("user.home");
		// user.home is redirected before main runs, so the monitor keeps its files under sHome;
		// Job5 expects .qmon/webroot there. StopAll puts the property back.
		sHome = Files.createTempDirectory("qmon").toFile();
		System.setProperty("user.home", sHome.getPath());
		// The appenders are recorded before main runs, so afterwards only the ones main added are
		// removed.
		List<Object> appenders = Collections.list(Logger.getRootLogger().getAllAppenders());
		QM_TFW.main(new String[0]);
		// QM_TFW.main adds log4j's console at DEBUG for its run: drop it, the test output stays short
		for (Object a : Collections.list(Logger.getRootLogger().getAllAppenders()))
			if (!appenders.contains(a))
				Logger.getRootLogger().removeAppender((Appender) a);
		sFW = QM_TFW.GetInstance();
		// The field is private, so reflection gives the tests the same web interface the monitor's
		// own windows use.
		Field f = QM_TFW.class.getDeclaredField("iJMFWebInterface");
		f.setAccessible(true);
		sWI = (JMF_TWebInterface) f.get(sFW);
	}

	@AfterClass
	public static void StopAll()
	{
		// Disposes every window still displayable, which matters only if Job7 did not close them
		// all.
		for (QM_TFrame fr : Frames())
			fr.dispose();
		sServer.Stop();
		System.setProperty("user.home", sUserHome);
	}

	/** One window's messenger and models, joined as QM_TFW.StartFr joins them; keeps their events. */
	private static final class TMon implements PropertyChangeListener
	{
		final QM_TMsger iMsger = new QM_TMsger("QMon");
		final QM_TModel iModel;
		final QM_TModelSubscr iModelS;
		final String iIdf;
		final BlockingQueue<PropertyChangeEvent> iEvents = new LinkedBlockingQueue<PropertyChangeEvent>();

		TMon()
		{
			int n = sCounter++;
			// The model's prefix and the subscription model's ID both come from the same number n,
			// so parallel monitors stay apart.
			iModel = new QM_TModel(iMsger, sWI, n + "_");
			iIdf = "QmonFrame" + n;
			iModelS = new QM_TModelSubscr(iIdf, iMsger, sWI);
			// Both models listen to the monitor's events, as a window's models do; this TMon in
			// turn records the model's events.
			sFW.addPropertyChangeListener(iModel);
			iModelS.SetEventSource(sFW);
			iModel.addPropertyChangeListener(this);
			// the signal tabs make their sub-models when the window is built
			for (String mode : new String[] { "ae", "qs", "ds", "ms", "pr", "cdi", "prod", "any" })
				iModelS.GetSubModel(mode);
		}

		public void propertyChange(PropertyChangeEvent aEv)
		{
			iEvents.add(aEv);
		}

		/** The new value of the next event named aName. */
		Object Next(String aName) throws Exception
		{
			// Waits up to 20 seconds for each next event and drops events with other names on the
			// way. It fails once 20 seconds pass with no event at all.
			for (PropertyChangeEvent e; (e = iEvents.poll(20, TimeUnit.SECONDS)) != null;)
				if (aName.equals(e.getPropertyName()))
					return e.getNewValue();
			throw new AssertionError("no event " + aName);
		}

		void Do(String aCmd)
		{
			// Old events are cleared first, so Next only sees what this action causes.
			iEvents.clear();
			iModel.GetAction(aCmd).actionPerformed(new ActionEvent(this, 0, aCmd));
		}

		/** Connects to the server (Connect button) and selects its queue; returns the devices. */
		Vector<JDFDevice> Connect() throws Exception
		{
			iModel.SetJMFCtrl(sServer.GetJMFURL().toString());
			Do(QM_TModel.sAcKnownMsg);
			// Waits for the device list from the known-messages action. Events are cleared before
			// the device is selected, so later Next calls start from the selection.
			Vector<JDFDevice> devs = (Vector<JDFDevice>) Next(QM_TModel.sDevicesCalculated);
			iEvents.clear();
			iModel.SetCurrJMFDevice(Queue(devs));
			return devs;
		}

		/** Status of entry aQE in the entries table the next refresh gives; null when not listed. */
		String Entry(String aQE) throws Exception
		{
			// Each row holds the entry ID in row[0] and its status in row[1]. Only the next
			// entries event is read.
			for (Object[] row : (Object[][]) Next(QM_TModel.sQEntriesCalculated))
				if (row[0].equals(aQE))
					return (String) row[1];
			return null;
		}
	}

	private static JDFDevice Queue(Vector<JDFDevice> aDevs)
	{
		for (JDFDevice d : aDevs)
			if ("Queue".equals(d.getDeviceID()))
				return d;
		throw new AssertionError("no device Queue");
	}

	private static List<QM_TFrame> Frames()
	{
		List<QM_TFrame> l = new ArrayList<QM_TFrame>();
		// Only monitor frames that are still displayable are counted, so disposed windows drop
		// out.
		for (Frame fr : Frame.getFrames())
			if (fr instanceof QM_TFrame && fr.isDisplayable())
				l.add((QM_TFrame) fr);
		return l;
	}

	private static void Texts(Component aC, List<String> aTexts)
	{
		if (aC instanceof AbstractButton)
			aTexts.add(((AbstractButton) aC).getText());
		else if (aC instanceof JLabel)
			aTexts.add(((JLabel) aC).getText());
		if (aC instanceof JTabbedPane)
			for (int i = 0; i < ((JTabbedPane) aC).getTabCount(); i++)
				aTexts.add(((JTabbedPane) aC).getTitleAt(i));
		// A JMenu's items sit in its popup, so getMenuComponents is used for menus; for any other
		// component the recursion walks its children.
		Component[] kids = aC instanceof JMenu ? ((JMenu) aC).getMenuComponents() : ((Container) aC).getComponents();
		for (Component k : kids)
			Texts(k, aTexts);
	}

	private static File WaitForFile(File aFile) throws Exception
	{
		// Polls every 50 ms, up to 200 times, about 10 seconds.
		for (int i = 0; i < 200 && !aFile.exists(); i++)
			Thread.sleep(50);
		assertTrue(aFile.toString(), aFile.exists());
		return aFile;
	}

	@Test
	public void Job1_WindowOpensTranslated() throws Exception
	{
		// The window opened by main in StartAll.
		QM_TFrame fr = Frames().get(0);
		assertEquals("JDF Queue Monitor", fr.getTitle());
		List<String> texts = new ArrayList<String>();
		Texts(fr.getJMenuBar(), texts);
		Texts(fr.getContentPane(), texts);
		for (String t : new String[] { "File", "Queue", "Help", "Connect", "Devices", "Messages", "Subscriptions", "Signals", "Queue Status", "Free Query", "Submit" })
			assertTrue(t, texts.contains(t));
		// No visible text may be an untranslated key starting with qm. or qmon.; null texts are
		// allowed.
		for (String t : texts)
			assertFalse(t, t != null && (t.startsWith("qm.") || t.startsWith("qmon.")));
	}

	@Test
	public void Job2_ConnectListsMessagesAndDevices() throws Exception
	{
		TMon m = new TMon();
		m.iModel.SetJMFCtrl(sServer.GetJMFURL().toString());
		m.Do(QM_TModel.sAcKnownMsg);
		String msgs = (String) m.Next(QM_TModel.sMessagesCalculated);
		// The message list pads Query with spaces so it lines up with Command.
		assertTrue(msgs, msgs.contains("Command - SubmitQueueEntry") && msgs.contains("Query   - KnownDevices"));
		Queue((Vector<JDFDevice>) m.Next(QM_TModel.sDevicesCalculated));

		// Nothing listens on this free port, so the post must fail. The messenger must report it,
		// and the controller must stay not validated.
		int port = TestServer.FreePort();
		TMon dead = new TMon();
		dead.iModel.SetJMFCtrl("http://127.0.0.1:" + port + "/JDFP/JMF");
		dead.Do(QM_TModel.sAcKnownMsg);
		assertTrue(((String) dead.Next(QM_TMsger.sHTTPError)).startsWith("Post failed:"));
		assertFalse(dead.iModel.IsJMFCtrlValidated());
	}

	@Test
	public void Job3_QueueDeviceShowsStatusEntriesAndDetails() throws Exception
	{
		TMon m = new TMon();
		JDFDevice q = Queue(m.Connect());
		// Selecting the queue makes the model calculate the queue status, the entry list and the
		// device status, which arrive in that order.
		assertEquals("Waiting", m.Next(QM_TModel.sQStatusCalculated));
		assertNotNull(m.Next(QM_TModel.sQEntriesCalculated));
		assertEquals("Queue", ((JDFDeviceInfo) m.Next(QM_TModel.sDStatusCalculated)).getDeviceID());
		assertEquals(sServer.GetJMFURL().toString(), q.getJMFURL());
		assertNotNull(q.getJMFSenderID());
	}

	@Test
	public void Job4_QueueAndEntryActions() throws Exception
	{
		TMon m = new TMon();
		m.Connect();
		// Queue actions act on the device that Connect selected.
		m.Do(QM_TModel.sAcHoldQ);
		assertEquals("Held", m.Next(QM_TModel.sQStatusCalculated));
		String[] qe = new String[2];
		File out = new File(sHome, "out4");
		out.mkdirs();
		for (int i = 0; i < 2; i++)
		{
			m.iEvents.clear();
			// With return method file, the returned JDF goes to out. The submitted event's value
			// is the new entry ID.
			m.iModel.SubmitReqFile(TestServer.WriteJDF(new File(sHome, "q" + i + ".jdf")).getPath(), false, "file", out.getPath());
			qe[i] = (String) m.Next(QM_TModel.sQESubmitted);
		}
		// The current entry is set before each entry action, and each following refresh must show
		// the result.
		m.iModel.SetCurrQueueEntry(qe[0]);
		m.Do(QM_TModel.sAcHoldQE);
		assertEquals("Held", m.Entry(qe[0]));
		m.iModel.SetCurrQueueEntry(qe[0]);
		m.Do(QM_TModel.sAcReleaseQE);
		assertEquals("Waiting", m.Entry(qe[0]));
		m.iModel.SetCurrQueueEntry(qe[0]);
		m.Do(QM_TModel.sAcRemoveQE);
		assertNull(m.Entry(qe[0]));
		m.iModel.SetCurrQueueEntry(qe[1]);
		m.Do(QM_TModel.sAcAbortQE);
		assertEquals("Aborted", m.Entry(qe[1]));
		// The aborted entry's JDF is returned to out, named after its entry ID.
		WaitForFile(new File(out, qe[1] + ".jdf"));
		// A fresh listing after the return must still show the entry as Aborted.
		m.Do(QM_TModel.sAcQueueEntries);
		assertEquals("Aborted", m.Entry(qe[1]));
		m.Do(QM_TModel.sAcReleaseQ);
		assertEquals("Waiting", m.Next(QM_TModel.sQStatusCalculated));
		m.Do(QM_TModel.sAcCloseQ);
		assertEquals("Closed", m.Next(QM_TModel.sQStatusCalculated));
		m.Do(QM_TModel.sAcOpenQ);
		assertEquals("Waiting", m.Next(QM_TModel.sQStatusCalculated));
	}

	@Test
	public void Job5_SubmitsAndReceivesTheReturnedJDF() throws Exception
	{
		TMon m = new TMon();
		m.Connect();
		String jdf = TestServer.WriteJDF(new File(sHome, "s.jdf")).getPath();

		// ReturnURL by http: the file name becomes a ReturnURL to this monitor, under its link
		m.iEvents.clear();
		// With http and the name r.jdf, the model rewrites the return URL to point at this
		// monitor's ReturnURL path, and the link event gives the base under which the file can be
		// fetched.
		m.iModel.SubmitReqFile(jdf, false, "http", "r.jdf");
		assertTrue(((String) m.Next(QM_TModel.sRUAdapted)).contains("/JDFP/ReturnURL?"));
		URL link = new URL(m.Next(QM_TModel.sLinkForRUSet) + "/r.jdf");
		m.Next(QM_TModel.sQESubmitted);
		// The returned JDF is stored in the monitor's webroot and must then be readable by a plain
		// GET on the link.
		WaitForFile(new File(sHome, ".qmon/webroot/r.jdf"));
		assertTrue(((String) TestServer.Send(link, null, null)[1]).contains("JobID=\"J1\""));

		// ReturnURL to a folder
		File out = new File(sHome, "out");
		out.mkdirs();
		m.iEvents.clear();
		m.iModel.SubmitReqFile(jdf, false, "file", out.getPath());
		// With a folder as target, the file is named after the entry ID.
		WaitForFile(new File(out, m.Next(QM_TModel.sQESubmitted) + ".jdf"));

		// ReturnJMF (the default) for a file, an http reference and MIME: the monitor says so
		for (String how : new String[] { "file", "http", "mime" })
		{
			m.iEvents.clear();
			if (how.equals("file"))
				m.iModel.SubmitReqFile(jdf, false, "jmf", null);
			else if (how.equals("http"))
				m.iModel.SubmitReqHttp(link.toString(), false, "jmf", null);
			else
				m.iModel.SubmitReqMime(jdf, false, true, "jmf", null);
			String qe = (String) m.Next(QM_TModel.sQESubmitted);
			// The second element of the returned value must mention the entry ID; this is checked
			// for a file, an http reference and a MIME submission.
			String[] ret = (String[]) m.Next(QM_TModel.sQEJMFReturned);
			assertTrue(how + ":" + ret[1], ret[1].contains(qe));
		}
	}

	/** The first text the signal tab shows that holds aPart. */
	private static String Await(BlockingQueue<String> aOut, String aPart) throws Exception
	{
		// Skips texts without aPart. It fails once 20 seconds pass with no text at all.
		for (String s; (s = aOut.poll(20, TimeUnit.SECONDS)) != null;)
			if (s.contains(aPart))
				return s;
		throw new AssertionError("nothing with " + aPart);
	}

	@Test
	public void Job6_SignalSubscriptions() throws Exception
	{
		TMon m = new TMon();
		m.Connect();
		String[] modes = { "qs", "any", "ds", "ae", "ms", "pr" };
		List<BlockingQueue<String>> outs = new ArrayList<BlockingQueue<String>>();
		// The any tab subscribes with the JMF typed into its document, here a QueueStatus query
		// for Queue.
		m.iModelS.GetSubModel("any").GetDocument().insertString(0,
			"<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" DeviceID=\"Queue\" SenderID=\"me\" Version=\"1.3\"><Query ID=\"x\" Type=\"QueueStatus\"><QueueFilter/></Query></JMF>", null);
		for (String mode : modes)
		{
			BlockingQueue<String> out = new LinkedBlockingQueue<String>();
			outs.add(out);
			QM_TModelSubscr.TSubscr s = m.iModelS.GetSubModel(mode);
			// Each tab's signal output is copied into its own queue; outs keeps the same order as
			// modes.
			s.GetProducerOfSignalOutput().addObserver((o, a) -> out.add((String) a));
			Subscr(m, mode, QM_TModelSubscr.sAcSubscr);
			String resp = Await(out, "<Response");
			// Each subscription's Response must show ReturnCode 0 and Subscribed="true" before the
			// next tab subscribes.
			assertTrue(mode + ":" + resp, resp.contains("ReturnCode=\"0\"") && resp.contains("Subscribed=\"true\""));
		}
		// Hold and release change the queue status, so outs[0] (qs) and outs[1] (any) must both
		// get a QueueStatus signal.
		m.Do(QM_TModel.sAcHoldQ);
		m.Do(QM_TModel.sAcReleaseQ);
		assertTrue(Await(outs.get(0), "<Signal").contains("Type=\"QueueStatus\""));
		assertTrue(Await(outs.get(1), "<Signal").contains("Type=\"QueueStatus\""));

		m.iModel.DosAcKnownSubscriptions();
		Vector<JDFSubscriptionInfo> unsub = new Vector<JDFSubscriptionInfo>();
		List<String> ids = new ArrayList<String>();
		for (KElement e : (VElement) m.Next(QM_TModel.sSubscriptionsCalculated))
		{
			ids.add(((JDFSubscriptionInfo) e).getChannelID());
			// Channel IDs are the frame ID, an underscore and the mode. Only the qs row is kept to
			// unsubscribe through the list.
			if (ids.get(ids.size() - 1).equals(m.iIdf + "_qs"))
				unsub.add((JDFSubscriptionInfo) e);
		}
		for (String mode : modes)
			assertTrue(mode + ids, ids.contains(m.iIdf + "_" + mode));
		// Unsubscribe on the ds tab, then Unsubscribe of the qs row of the list, which lists again
		Subscr(m, "ds", QM_TModelSubscr.sAcUnSubscr);
		m.iEvents.clear();
		// Unsubscribing from the list sends a new listing, which must keep any and drop both qs
		// and ds.
		m.iModel.Unsubscribe(unsub);
		ids.clear();
		for (KElement e : (VElement) m.Next(QM_TModel.sSubscriptionsCalculated))
			ids.add(((JDFSubscriptionInfo) e).getChannelID());
		assertTrue(ids.toString(), ids.contains(m.iIdf + "_any") && !ids.contains(m.iIdf + "_qs") && !ids.contains(m.iIdf + "_ds"));
		// as closing the window does
		m.iModelS.BGFree();
	}

	private static void Subscr(TMon aM, String aMode, String aCmd)
	{
		// Fires the action of one signal tab, as that tab's button would.
		aM.iModelS.GetSubModel(aMode).GetAction(aCmd).actionPerformed(new ActionEvent(aM, 0, aCmd));
	}

	@Test
	public void Job7_NewWindowHelpAndQuit() throws Exception
	{
		int n = Frames().size();
		// Runs on the event thread and waits, so the new window exists before the frames are
		// counted.
		SwingUtilities.invokeAndWait(() -> Frames().get(0).GetModel().GetAction(QM_TModel.sAcNewWin).actionPerformed(new ActionEvent(this, 0, QM_TModel.sAcNewWin)));
		assertEquals(n + 1, Frames().size());

		// The third menu is Help (see Job1); its first item opens the about dialog.
		JMenuItem help = Frames().get(0).getJMenuBar().getMenu(2).getItem(0);
		// invokeLater because the message dialog is modal: invokeAndWait would block until it
		// closed. The loop instead polls the open windows, reads the message and sets OK to close
		// it.
		SwingUtilities.invokeLater(help::doClick);
		String shown = null;
		for (int i = 0; i < 100 && shown == null; i++)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				{
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					shown = String.valueOf(p.getMessage());
					p.setValue(JOptionPane.OK_OPTION);
				}
		}
		assertTrue(shown, shown != null && shown.startsWith("JDF Queue Monitor") && shown.contains("Connect"));

		// Taken before quitting, because the address must later be probed.
		URL web = sWI.GetWebAddress(null, null);
		for (QM_TFrame fr : Frames())
		{
			JMenu file = fr.getJMenuBar().getMenu(0);
			// The last item of each window's File menu closes the window. Once all are closed, no
			// frame is left and the web server's port must refuse connections.
			SwingUtilities.invokeAndWait(file.getItem(file.getItemCount() - 1)::doClick);
		}
		assertEquals(0, Frames().size());
		try (Socket so = new Socket(web.getHost(), web.getPort()))
		{
			fail("the monitor's web server still answers");
		}
		catch (ConnectException e)
		{
		}
	}
}
