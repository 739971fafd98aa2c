/*
 * Builds a tabbed Swing panel with one tab for each of eight subscription keys, and shows the text
 * of received signals live. Each tab takes its query document and its subscribe and unsubscribe
 * actions from the sub-model for that key. A ring-buffer list model observes the key's signal
 * producer, splits each incoming text into lines and keeps at most 1000 of them. A listener then
 * scrolls the list to its newest line. Of the model's property changes, only "err" is acted on,
 * and it is shown as an error message.
 */
package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * Panel with one tab per signal subscription kind. Each tab shows the query document,
 * buttons to subscribe and unsubscribe, and the list of received signals.
 *
 */
class QM_TPanelSubscr extends JPanel
	implements PropertyChangeListener, BG_IFreeable {

	private static Logger sLogger = Logger.getLogger(QM_TPanelSubscr.class);

        /**
         * Action command prefixes; BuildTab appends the tab key (for example "clsqs" or "ldany"),
         * and TAction.actionPerformed dispatches on the prefix with startsWith.
         */
        private static final String sAcClearSigs = "cls";
        private static final String sAcLoad = "ld";

	private QM_TModelSubscr iModel;

	/**
	 * Create the subscription panel for the given model.
	 */
	public QM_TPanelSubscr(QM_TModelSubscr aProc){
		super(new BorderLayout());

		iModel = aProc;

		Hashtable lAppBut = new Hashtable(10);
		iModel.addPropertyChangeListener(this);

		// Must run after iModel is assigned, because BuildTab asks it for each key's sub-model.
		Build();

		setBorder(new EmptyBorder (0,2,2,2));
		Recall();
	}

	/**
	 * Frees the model and sets iModel to null; BuildTab and TAction dereference iModel, so call
	 * this only once the panel is no longer used.
	 */
	public void  BGFree(){
		sLogger.debug("BGFree");
		if (iModel!=null)	{
			iModel.BGFree();
		}
		iModel = null;
	}

	/**
	 * IMPLEMENTATION OF  PropertyChangeListener INTERFACE.
	 */
	public void propertyChange(PropertyChangeEvent pce){
		String lP = pce.getPropertyName();

		sLogger.debug("propertychange:"+lP);
		// Only the "err" property is handled, and its new value must be a String or the cast
		// throws.
		if ("err".equals(lP)) Msg.error(this, (String)pce.getNewValue());
	}


    /**
     * Each of these keys must be one that GetSubModel resolves, since BuildTab dereferences the
     * result without a check.
     */
    private void Build(){
        JComponent ljAll = BuildTab("ae");
        JComponent ljQueue = BuildTab("qs");
        JComponent ljDS = BuildTab("ds");
        JComponent ljMS = BuildTab("ms");
        JComponent ljPr = BuildTab("pr");
        JComponent ljCDI = BuildTab("cdi");
        JComponent ljProd = BuildTab("prod");
        JComponent ljFree = BuildTab("any");

        JTabbedPane ljTab = new JTabbedPane();
        ljTab.addTab(Loc.translate("qm.tab.sigall"), ljAll);
        ljTab.addTab(Loc.translate("qm.tab.sigque"), ljQueue);
        ljTab.addTab(Loc.translate("qm.tab.sigds"), ljDS);
        ljTab.addTab(Loc.translate("qm.tab.sigms"), ljMS);
        ljTab.addTab(Loc.translate("qm.tab.sigpr"), ljPr);
        ljTab.addTab(Loc.translate("qm.tab.sigcdi"), ljCDI);
        ljTab.addTab(Loc.translate("qm.tab.sigprod"), ljProd);
        ljTab.addTab(Loc.translate("qm.tab.sigfree"), ljFree);

        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, ljTab);
    }


    private JComponent BuildTab(String aKey){
		JLabel lljQuery = new JLabel(Loc.translate("qm.cap.query"));
		JLabel lljRcv = new JLabel(Loc.translate("qm.cap.rcv"));

        JTextArea ljRec = new JTextArea(iModel.GetSubModel(aKey).GetDocument());
        // Only the free-form "any" tab lets the user edit the query, and it is also the only tab
        // that gets a Load button.
        ljRec.setEditable("any".equals(aKey));
		JScrollPane ljRS = new JScrollPane();
		ljRS.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		ljRS.getViewport().setView(ljRec);

        // The received-signals list keeps at most 1000 lines; older ones are overwritten once it
        // is full.
        TTailListModel ljTTLM = new TTailListModel(1000);
        TTailList ljRcvSigs = new TTailList(ljTTLM, false);
        // From here on, every text the producer sends reaches TTailListModel.update.
        iModel.GetSubModel(aKey).GetProducerOfSignalOutput().addObserver(ljTTLM);
		JScrollPane ljRcvSignalS = new JScrollPane();
		ljRcvSignalS.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		ljRcvSignalS.getViewport().setView(ljRcvSigs);

        JButton lljlUpdate = null;
        if ("any".equals(aKey))	{
            // The user object is the tab key, so the chosen file goes to that key's sub-model.
            lljlUpdate = new JButton(new TAction(aKey, Loc.translate("qm.ac.load"), sAcLoad+aKey, null, null));
        }
        // The user object is the list model itself, which the clear action empties.
        JButton ljlClear = new JButton(new TAction(ljTTLM, Loc.translate("qm.ac.clear"), sAcClearSigs+aKey, null, null));
        JButton ljlAScr = new JButton(iModel.GetSubModel(aKey).GetAction("scr"));
        JButton ljlUAScr = new JButton(iModel.GetSubModel(aKey).GetAction("uscr"));

        // One row per button: three with the Load button, otherwise two.
        JPanel ljButPnl = new JPanel(new GridLayout((lljlUpdate!=null) ? 3 : 2, 1));
        if (lljlUpdate!=null) {
            ljButPnl.add(lljlUpdate);
        }
        ljButPnl.add(ljlAScr);
        ljButPnl.add(ljlUAScr);

        final GridBagConstraints gbc = new GridBagConstraints();
        JPanel ljsTop = new JPanel(new GridBagLayout());

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        ljsTop.add(lljQuery, gbc);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.gridy = 1;
        gbc.gridx = 1;
        // The button panel sits in column 1, next to the query area in column 0, anchored to the
        // bottom.
        ljsTop.add(ljButPnl, gbc);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        // Both weights are 1, so the query area absorbs all extra space when the tab is resized.
        ljsTop.add(ljRS, gbc);

        final GridBagConstraints gbcl1 = new GridBagConstraints();
        JPanel ljButPnl1 = new JPanel(new GridBagLayout());

        gbcl1.anchor = GridBagConstraints.WEST;
        gbcl1.gridx = 0;
        ljButPnl1.add(lljRcv, gbcl1);
        gbcl1.anchor = GridBagConstraints.EAST;
        gbcl1.gridx = 1;
        ljButPnl1.add(ljlClear, gbcl1);
        gbcl1.fill = GridBagConstraints.BOTH;
        gbcl1.gridwidth = 2;
        gbcl1.weightx = 1.0;
		gbcl1.weighty = 1.0;
        gbcl1.gridy = 1;
        gbcl1.gridx = 0;
        // Placed under the label and Clear button, and spanning both columns.
        ljButPnl1.add(ljRcvSignalS, gbcl1);
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT, ljsTop, ljButPnl1);
    }

	private void Recall(){
	}

	private class TAction extends AbstractAction {

		private Object  iUsrObj;
		/**
		 * Remembered per action instance; it takes priority over the stored "fs.dir" user
		 * property.
		 */
		private File    iPrevDir;

		TAction(Object aUsrObj, String aName, String aAcCom, Icon aIcon, String aShortDescr){
			super(aName);
			iUsrObj = aUsrObj;
			putValue(Action.ACTION_COMMAND_KEY, aAcCom);
			if (aShortDescr!=null) putValue(Action.SHORT_DESCRIPTION, aShortDescr);
			if (aIcon!=null) putValue(Action.SMALL_ICON, aIcon);
		}

		public void actionPerformed(ActionEvent aE){
			String lCom = aE.getActionCommand();
			Frame lF = null;

			// If the source is not a Component, lF stays null and the file dialog has no parent
			// frame.
			if (aE.getSource() instanceof Component) {
				lF = BGUtilities.FrameForComponent((Component)aE.getSource());
			}

			if (lCom.startsWith(sAcClearSigs)){
				((TTailListModel)iUsrObj).Clear();
			} else  if (lCom.startsWith(sAcLoad)) {
                            File lFile = SelectFile(lF);
                            if (lFile!= null)
                               	iModel.GetSubModel((String)iUsrObj).AcceptFileForDoc(lFile);
			}
		}


		private File SelectFile(Frame aF){
			File	 lFile = null;
			JFileChooser lpIdf = new JFileChooser();
				lpIdf.setFileSelectionMode(JFileChooser.FILES_ONLY);
				lpIdf.setMultiSelectionEnabled(false);
				File lDir= iPrevDir;
				if (lDir==null) {
					String lS = iModel.GetUsrProperty("fs.dir");
					if (lS!=null) lDir = new File(lS);
				}
				if (lDir!=null) lpIdf.setCurrentDirectory(lDir);
				if (lpIdf.showOpenDialog(aF)==JFileChooser.APPROVE_OPTION){
					lFile = lpIdf.getSelectedFile();
					if (lFile!=null){
						iPrevDir = lFile.getParentFile();
						// Persists the chosen file's folder, so a later chooser, even in a new
						// session, opens there.
						iModel.SaveUsrProperty("fs.dir", iPrevDir.toString());
					}
				}
			return lFile;
		}

	}

	private static class TTailList extends JList{
		public TTailList(ListModel aM, boolean aProto){
			super(aM);
			ListDataListener ldl = new LastLineListener();
			aM.addListDataListener(ldl);
			if (aProto){
				// With aProto true, a 100-character prototype fixes the cell width instead of
				// measuring every row; this panel passes false.
				StringBuffer lSb = new StringBuffer(102);
				for (int i=0; i<100; i++) lSb.append("M");
				setPrototypeCellValue(lSb.toString());
			}
		}

		final class LastLineListener implements ListDataListener, Runnable{
			public void contentsChanged(ListDataEvent e) {ToLastLine();}
			public void intervalAdded(ListDataEvent e) {ToLastLine();}
			public void intervalRemoved(ListDataEvent e) {ToLastLine();}

			private void ToLastLine(){
				// Deferred so the scroll runs on the event thread after the list has handled the
				// data event.
				SwingUtilities.invokeLater(this);
			}

			public void run(){
				int lT = getModel().getSize();
				// With zero or one element, nothing is scrolled.
				if (lT>1) ensureIndexIsVisible(lT-1);
			}
		}
	}

	/**
	 * Circular buffer of lines: the logical index i maps to slot (iBeg+i) modulo capacity.
	 */
	final class TTailListModel extends AbstractListModel implements Observer{


		private Object [] iStorage;
		private int	iBeg;	//  Indicate first element in the queue
		private int     iAnt;	//  Amount of elements in the queue
		/**
		 * True while the last stored line is still open, because no newline has arrived yet, so
		 * the next text is concatenated to it.
		 */
		private boolean iAppend;
		/**
		 * Set during Clear, so that signal updates arriving at that time are dropped.
		 */
		private boolean iClearing;

		private static final String sTabExp = "        ";
		/**
		 * Set the queue size.
		 */
		TTailListModel(int aQSize){
			iStorage = new Object[aQSize];
			iBeg = 0;
			iAnt = 0;
			iAppend = false;
			iClearing = false;
		}

		/**
		 * Get Object at given index from the queue.
		 */
		public Object getElementAt(int aI) {
			// Example: capacity 1000, iBeg 3, aI 998 gives (3+998)%1000 = slot 1.
			return iStorage[(iBeg+aI)%iStorage.length];
		}

		/**
		 * Get current size of the queue.
		 */
		public int getSize() {
			return iAnt;
		}

		/**
		 * Clear the queue.
		 */
		void Clear(){
			// lT keeps the old size so the removal event can cover the rows that were visible.
			iClearing = true;
			int lT = iAnt;
			for (int i=0; i<iStorage.length; i++) iStorage[i] = null;
			iAnt = 0;
			iBeg = 0;
			iAppend = false;
			fireIntervalRemoved(this, 0, lT);
			iClearing = false;
		}

		/**
		 * Example: the text "ab\tc\nd" gives tokens "ab", tab, "c", newline, "d" and yields the
		 * lines "ab        c" and "d"; a following update without a leading newline continues "d".
		 */
		public void update(Observable aO, Object aA){
			if (iClearing) return;
			String lS = (String)aA;
			int lT;
			boolean lFull = false;
			try {
				// The delimiters are returned as tokens, so newlines and tabs can be acted on.
				StringTokenizer    lSt = new StringTokenizer(lS, "\n\r\t", true);
				String			   lTk;
				lT = iAnt;
				while (lSt.hasMoreTokens()) {
					lTk = lSt.nextToken();
					if (lTk.equals("\t")) lTk = sTabExp;
					if (lTk.equals("\n")) { iAppend = false; continue; }
					// Carriage returns are dropped, so "\r\n" acts as a single line break.
					if (lTk.equals("\r")) { continue; }
					if (iAppend==false){
						Add(lTk, false);
						lFull = true;
						iAppend = true;
					} else {
						//  Append to last item in the storage, without changing the size.
						int lWp = (iBeg + iAnt-1)%iStorage.length;
						iStorage[lWp] = ((String)iStorage[lWp]) + lTk;
						fireContentsChanged(this, lWp, lWp);
					}
				}

				// The added interval runs from the old size to the new end only if the buffer was
				// not full before; once it wraps, the size no longer changes.
				if (lT < iStorage.length) fireIntervalAdded(this, lT, iAnt-1);
				// A new line may have shifted every index by overwriting the oldest slot, so the
				// whole range is repainted.
				if (lFull) fireContentsChanged(this, 0, iAnt);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		private final void Add(Object aT, boolean aFire){
			// Until the buffer fills, iBeg stays 0, so slot iAnt is the logical end.
			if (iAnt < iStorage.length) {
				iStorage[iAnt] = aT;
				iAnt++;
				if (aFire) fireIntervalAdded(this, iAnt-1, iAnt-1);
			} else {
				// Full: overwrite the oldest line and advance iBeg. With capacity 1000 and iBeg 0,
				// slot 0 is written and index 0 then maps to slot 1.
				iStorage[iBeg] = aT;
				iBeg = (iBeg+1)%iStorage.length;
				if (aFire) fireContentsChanged(this, 0, iAnt);
			}
		}
	}
}
