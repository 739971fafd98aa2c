/*
 * Swing panel for a JMF queue client that shows a JMF controller field and tabs for devices, queue
 * entries, submissions, device details, messages and subscriptions, mirroring state held in a
 * QM_TModel. Data comes from the model as property change events. propertyChange dispatches them
 * by name into table models, labels, message dialogs and action enablement, then calls Recall to
 * reload the controller text, combo enablement and stored submission-method flags. User input goes
 * back to the model through the small listener classes and through TQPAction, which handles the
 * panel's own commands kept in iActions by command key. Actions must be created before the widgets
 * are built, because the builders look them up, and BGFree detaches the panel from the model.
 */
package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoDeviceInfo;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.jmf.JDFSubscription;
import org.cip4.jdflib.jmf.JDFSubscriptionInfo;
import org.cip4.jdflib.resource.JDFDevice;
import org.cip4.jdflib.resource.JDFModuleStatus;
import org.cip4.jdflib.resource.devicecapability.JDFModule;

////////////////////////////////////////////////////////////////////////////////////////////
// Main panel
////////////////////////////////////////////////////////////////////////////////////////////
class QM_TPanel extends JPanel implements PropertyChangeListener, BG_IFreeable
{
    /**
     * Shared logger for debug traces of incoming property changes and for warnings when a Try
     * action has nothing to open.
     */
    private static Logger sLogger = Logger.getLogger(QM_TPanel.class);

    /**
     * Column headers of the queue entry table. Rows delivered by a "QEC" event must put their
     * cells in this order, and LSL1 reads the entry ID from column 0 as a String.
     */
    private static final String[] sQEColNames =
    {
            "ID", "Status", "Submitted", "JobId", "JobPartId"
    };

    /**
     * Command keys of the panel's own actions. Each must be distinct because RegAction stores
     * actions in iActions under this key, and TQPAction.actionPerformed dispatches on the same
     * strings.
     */
    private static final String sAcQuit = "Q";
    private static final String sAcHelp = "H";
    /**
     * CF1 writes the chosen file into the submit file field, CF2 into the MIME field, and CD1
     * writes the chosen directory into the return file field.
     */
    private static final String sAcChooseFil1 = "CF1";
    private static final String sAcChooseFil2 = "CF2";
    private static final String sAcChooseDir1 = "CD1";
    private static final String sAcSubmit = "S";
    /**
     * T1 opens the text of the return file field, while T2 opens the link most recently delivered
     * by a "BRU" event.
     */
    private static final String sAcTry1 = "T1";
    private static final String sAcTry2 = "T2";
    /**
     * LS asks the model for known subscriptions and US sends the selected subscription rows to the
     * model for unsubscribing.
     */
    private static final String sAcListSubscr = "LS";
    private static final String sAcUnsubscribe = "US";

    /**
     * Source of everything this panel shows and target of every user request; set to null by
     * BGFree.
     */
    private QM_TModel iModel;
    /**
     * Maps each command key to its TQPAction; filled once by CreateActions and read through
     * GetAction.
     */
    private Hashtable iActions;

    /**
     * Lists the devices from the last "DC" event. IL1 pushes its selection to the model, and
     * Recall enables it only while the model reports the controller as validated.
     */
    private JComboBox iDevCombo;

    /**
     * JMF controller address. DL1 forwards every edit to the model, and the "Conn" handler makes
     * it read-only while connected.
     */
    private JTextField iJMFCtrl;
    // Queue Entries tab
    private JTable iQETable;
    /**
     * Shows the queue status text of "QSC" events, directly below the device combo.
     */
    private JLabel iQStatus;
    // Messages tab
    private JTextArea iAllMsgs;
    // Main tab pane
    private JTabbedPane iTabP;
    // Submissions Tab
    private JTextField iSubFile;
    /**
     * Submission source fields. Submit takes the first non-empty one in the order file, HTTP, FTP,
     * then MIME.
     */
    private JTextField iSubHttp;
    private JTextField iSubFtp;
    private JTextField iSubCid;
    /**
     * Consulted only for MIME submissions, where its state is passed to SubmitReqMime.
     */
    private JCheckBox iFatMime;
    /**
     * When selected, Submit builds a return URL from the return fields; otherwise the return
     * protocol stays "jmf" with a null URL.
     */
    private JRadioButton iRetURLRb;
    /**
     * Return targets. With ReturnURL chosen, the file field wins over HTTP and HTTP over FTP. The
     * HTTP field is also written by "RUA" events and the file field by the CD1 chooser.
     */
    private JTextField iRetURLFile;
    private JTextField iRetURLHttp;
    private JTextField iRetURLFtp;
    /**
     * Its state is passed to every Submit* call as the no-encode-references flag.
     */
    private JCheckBox iNoEncodeRefs;
    // Checkboxes for submission method capabilities
    private JCheckBox iSMCBox1;
    /**
     * The four submission-method boxes mirror the user properties sm.file, sm.mime, sm.http and
     * sm.ftp. AL1 writes them and Recall reads them back.
     */
    private JCheckBox iSMCBox2;
    private JCheckBox iSMCBox3;
    private JCheckBox iSMCBox4;

    /**
     * Each device detail is a pair: a caption label whose name ends in L, and a value label filled
     * by deviceStatusCalculated from the current JDFDevice.
     */
    private JLabel iDeviceIDL;
    private JLabel iDeviceID;
    private JLabel iDeviceNameL;
    private JLabel iDeviceName;
    private JLabel iDeviceTypeL;
    private JLabel iDeviceType;
    private JLabel iJMFSenderIDL;
    private JLabel iJMFSenderID;
    private JLabel iJMFURLL;
    private JLabel iJMFURL;
    private JLabel iJMFVersionsL;
    private JLabel iJDFVersions;
    private JLabel iManufacturerL;
    private JLabel iManufacturer;
    private JLabel iManufacturerURLL;
    private JLabel iManufacturerURL;
    private JLabel iModelDescriptionL;
    private JLabel iModelDescription;
    /**
     * Module list of the current device. Its model holds the whole VElement of Module children,
     * and the scroll pane is hidden when that vector is empty.
     */
    private BG_TListTable iModulesTable;
    private VElementModel iModulesTableModel;
    private BG_TScrollPane iModulesTableScrollPane;

    /**
     * Status captions and values filled from the JDFDeviceInfo of a "DSC" event. The module status
     * table below them lists that info's ModuleStatus children.
     */
    private JLabel iDeviceStatusL;
    private JLabel iDeviceStatus;
    private JLabel iDeviceStatusDetailsL;
    private JLabel iDeviceStatusDetails;
    private JLabel iDeviceConditionL;
    private JLabel iDeviceCondition;
    private JLabel iDeviceOperationModeL;
    private JLabel iDeviceOperationMode;
    private BG_TListTable iModuleStatusTable;
    private VElementModel iModuleStatusTableModel;
    private BG_TScrollPane iModuleStatusTableScrollPane;

    /**
     * Subscriptions from the last "SC" event. The rows selected here are what DoUnsubscribe hands
     * to the model.
     */
    private BG_TListTable iSubscriptionsTable;
    private VElementModel iSubscriptionsTableModel;
    private BG_TScrollPane iSubscriptionsTableScrollPane;

    // //////////////////////////////////////////////////////////////////////////////
    public QM_TPanel(QM_TModel aModel)
    {
        // The order of steps matters. Actions must exist before Build, because the builders fetch
        // them through GetAction for their buttons. The model listener is added only after all
        // widgets exist, so no event reaches a null field. Recall runs last and loads the model's
        // controller text and stored flags into the finished widgets.
        super(new BorderLayout());
        iModel = aModel;
        iActions = new Hashtable(10);
        CreateActions();
        Build();
        iModel.addPropertyChangeListener(this);
        setBorder(new EmptyBorder(0, 2, 2, 2));
        Recall();
    }

    // /////////////////////////////////////////////////////////////////////////
    public void BGFree()
    {
        // Stops model events from reaching propertyChange. The null check makes a second call
        // harmless.
        sLogger.debug("BGFree");
        if (iModel != null)
        {
            iModel.removePropertyChangeListener(this);
        }
        iModel = null;
    }

    // ////////////////////////////////////////////////////////////////
    // Actions Dispatcher
    // ////////////////////////////////////////////////////////////////

    private void CreateActions()
    {
        // Platform menu shortcut modifier, so Quit is bound to that modifier plus W.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        Action ac = new TQPAction(Loc.translate("qm.ac.quit"), sAcQuit, null, null);
        RegAction(ac);
        ac.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, mask));

        ac = new TQPAction(Loc.translate("qm.ac.hlp"), sAcHelp, null, null);
        RegAction(ac);

        // The three chooser actions start disabled. The "Conn" handler switches them on and off
        // together with Submit and List Subscriptions.
        ac = new TQPAction(Loc.translate("qm.ac.choose"), sAcChooseFil1, null, null);
        RegAction(ac);
        ac.setEnabled(false);
        ac = new TQPAction(Loc.translate("qm.ac.choose"), sAcChooseFil2, null, null);
        RegAction(ac);
        ac.setEnabled(false);
        ac = new TQPAction(Loc.translate("qm.ac.choose"), sAcChooseDir1, null, null);
        RegAction(ac);
        ac.setEnabled(false);

        // Try1 is usable at once. Try2 stays disabled until a "BRU" event gives it a link.
        ac = new TQPAction(Loc.translate("qm.ac.try"), sAcTry1, null, null);
        RegAction(ac);
        ac = new TQPAction(Loc.translate("qm.ac.try"), sAcTry2, null, null);
        RegAction(ac);
        ac.setEnabled(false);
        ac = new TQPAction(Loc.translate("qm.ac.subm"), sAcSubmit, null, null);
        ac.setEnabled(false);
        RegAction(ac);

        // List Subscriptions follows the "Conn" state. Unsubscribe is enabled only by the
        // subscriptions table's selection listener, once a row is selected.
        ac = new TQPAction(Loc.translate("qm.ac.lsubscr"), sAcListSubscr, null, null);
        ac.setEnabled(false);
        RegAction(ac);
        ac = new TQPAction(Loc.translate("qm.ac.unsubscr"), sAcUnsubscribe, null, null);
        ac.setEnabled(false);
        RegAction(ac);
    }

    private void RegAction(Action aAction)
    {
        // The key is the command key set by the TQPAction constructor. Registering two actions
        // under the same key keeps only the later one.
        iActions.put(aAction.getValue(Action.ACTION_COMMAND_KEY), aAction);
    }

    private Action GetAction(String aKey)
    {
        // Returns null for a key that was never registered.
        return (Action) iActions.get(aKey);
    }

    /**
     * Builds the menu bar from two sources: model actions fetched by their model keys, and this
     * panel's Quit and Help actions. It reads iModel, so it must be called before BGFree.
     */
    JMenuBar CreateMenuStructure()
    {
        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu(Loc.translate("qm.men.file"));
        menuBar.add(menu);
        menu.add(new JMenuItem(iModel.GetAction("N")));
        menu.add(new JMenuItem(iModel.GetAction("lm")));
        menu.addSeparator();
        menu.add(new JMenuItem(GetAction(sAcQuit)));

        menu = new JMenu(Loc.translate("qm.men.que"));
        menuBar.add(menu);
        menu.add(new JMenuItem(iModel.GetAction("hq")));
        menu.add(new JMenuItem(iModel.GetAction("rq")));
        menu.add(new JMenuItem(iModel.GetAction("oq")));
        menu.add(new JMenuItem(iModel.GetAction("cq")));

        menu = new JMenu(Loc.translate("qm.men.help"));
        menuBar.add(menu);
        menu.add(new JMenuItem(GetAction(sAcHelp)));

        return menuBar;
    }

    // ////////////////////////////////////////////////////////////////
    // Create the GUI
    // ////////////////////////////////////////////////////////////////

    // Create main GUI
    private void Build()
    {
        // JMF Path Row
        JLabel jmfCtrlLabel = new JLabel(Loc.translate("qm.cap.jmfctrl"));
        // The document listener is attached before the proposal text is set, so DL1 forwards the
        // proposed controller to the model at once.
        iJMFCtrl = new JTextField();
        iJMFCtrl.getDocument().addDocumentListener(new DL1());
        iJMFCtrl.setText(iModel.GetJMFCtrlProposal());
        // The button beside the field runs the model's "lm" action, which the File menu also
        // offers.
        JButton jmfButton = new JButton(iModel.GetAction("lm"));

        // Build tab pane contents
        JPanel devCentPanel = BuildDevicesTab();
        JPanel messagePanel = BuildMessagesTab();
        JPanel subscribePanel = BuildSubscriptionsTab();

        // Tab order fixes the indexes: the devices tab is index 0, which is the tab a "NoDevs"
        // event removes.
        iTabP = new JTabbedPane();
        iTabP.addTab(Loc.translate("qm.tab.dev"), devCentPanel);
        iTabP.addTab(Loc.translate("qm.tab.msg"), messagePanel);
        iTabP.addTab(Loc.translate("qm.tab.subscr"), subscribePanel);

        // The actual layout of main panel
        GridBagConstraints mainCons = new GridBagConstraints();
        JPanel mainPanel = new JPanel(new GridBagLayout());

        // jmf control Row
        mainCons.gridy = 0;
        // The label and the button are added before weightx and fill are set. They keep their
        // natural size, and the text field in column 1 takes all the extra width.
        mainCons.gridx = 0;
        mainPanel.add(jmfCtrlLabel, mainCons);
        mainCons.gridx = 2;
        mainPanel.add(jmfButton, mainCons);
        mainCons.weightx = 1;
        mainCons.fill = GridBagConstraints.HORIZONTAL;
        mainCons.gridx = 1;
        mainPanel.add(iJMFCtrl, mainCons);

        mainCons.gridy = 1;
        // gridwidth 3 makes the separator, and the tab pane after it, span all three columns of
        // the controller row.
        mainCons.gridwidth = 3;
        mainCons.gridx = 0;
        mainPanel.add(new JSeparator(), mainCons);

        // Lower tabPane
        mainCons.gridy = 2;
        // Only the tab pane row gets weighty 1 and fills both ways, so it takes all the extra
        // height of the panel.
        mainCons.fill = GridBagConstraints.BOTH;
        mainCons.weighty = 1;
        mainCons.gridx = 0;
        mainPanel.add(iTabP, mainCons);

        add(BorderLayout.CENTER, mainPanel);
    }

    void AddToTab(String label, JPanel panel)
    {
        // Appends a tab after the built-in ones. The label is a localization key, translated here.
        iTabP.addTab(Loc.translate(label), panel);
    }

    // ////////////////////////////////////////////////////////////////
    // Devices tab
    // ////////////////////////////////////////////////////////////////

    // Create the Devices tab within main Tabpane
    private JPanel BuildDevicesTab()
    {
        // Top with Combo and labels
        JLabel subLL = new JLabel(Loc.translate("qm.cap.dev"));
        // A selection made by the user, or by the "DC" handler, reaches the model through IL1.
        iDevCombo = new JComboBox<>();
        iDevCombo.addActionListener(new IL1());
        iQStatus = new JLabel();

        // Tabpane with Entries/Submit/Device spread over full size
        JPanel entPanel = BuildEntryPanel();
        JPanel subPanel = BuildSubmitPanel();
        JPanel devsPanel = buildDevicePanel();
        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab(Loc.translate("qm.tab.ent"), entPanel);
        tabPane.addTab(Loc.translate("qm.tab.sub"), subPanel);
        tabPane.addTab(Loc.translate("qm.tab.dev"), devsPanel);

        // Gives each inner tab a 100 by 64 pixel minimum, so the tab pane can shrink below their
        // preferred sizes.
        entPanel.setMinimumSize(new Dimension(100, 64));
        subPanel.setMinimumSize(new Dimension(100, 64));
        devsPanel.setMinimumSize(new Dimension(100, 64));

        GridBagConstraints cons = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        cons.gridy = 0;
        cons.gridx = 0;
        panel.add(subLL, cons);
        cons.weightx = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        // A 5-pixel left inset separates the combo and the queue status from the caption. It is
        // taken back before the inner tab pane row, which spans all columns.
        cons.insets.left += 5;
        cons.gridx = 1;
        panel.add(iDevCombo, cons);
        cons.gridy = 1;
        cons.gridx = 1;
        panel.add(iQStatus, cons);
        cons.insets.left -= 5;
        cons.gridy = 2;
        cons.gridwidth = 3;
        cons.weighty = 1;
        cons.fill = GridBagConstraints.BOTH;
        cons.gridx = 0;
        panel.add(tabPane, cons);

        return panel;
    }

    private JPanel buildDevicePanel()
    {
        // topPanel sits in the NORTH of a BorderLayout, so the details and status groups keep
        // their preferred height and any extra space stays empty below them.
        JPanel panel = new JPanel(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout(2, 2));

        panel.add(topPanel, BorderLayout.NORTH);

        // Create the device details panel
        {
            JPanel devPanel = new JPanel(new GridBagLayout());
            devPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Loc.translate("qm.dev.devicedetails")));

            iDeviceIDL = new JLabel(Loc.translate("qm.dev.deviceid"));
            iDeviceID = new JLabel();
            iDeviceNameL = new JLabel(Loc.translate("qm.dev.devicename"));
            iDeviceName = new JLabel();
            iDeviceTypeL = new JLabel(Loc.translate("qm.dev.devicetype"));
            iDeviceType = new JLabel();
            iJMFSenderIDL = new JLabel(Loc.translate("qm.dev.jmfsenderid"));
            iJMFSenderID = new JLabel();
            iJMFURLL = new JLabel(Loc.translate("qm.dev.jmfurl"));
            iJMFURL = new JLabel();
            iJMFVersionsL = new JLabel(Loc.translate("qm.dev.jmfversions"));
            iJDFVersions = new JLabel();
            iManufacturerL = new JLabel(Loc.translate("qm.dev.manufacturer"));
            iManufacturer = new JLabel();
            iManufacturerURLL = new JLabel(Loc.translate("qm.dev.manufacturerurl"));
            iManufacturerURL = new JLabel();
            iModelDescriptionL = new JLabel(Loc.translate("qm.dev.modeldescription"));
            iModelDescription = new JLabel();

            // Starts with an empty VElement so the table can ask for its row count before any
            // device is chosen.
            iModulesTableModel = new VElementModel(new VElement());
            iModulesTable = new BG_TListTable(iModulesTableModel);
            iModulesTable.setVisibleRowCount(3);
            iModulesTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            iModulesTable.setBorder(new EmptyBorder(0, 0, 0, 0));
            // The model reports one column and returns the whole module for every column, so each
            // column's formatter pulls out its own attribute.
            iModulesTable.setColumnCount(2);
            iModulesTable.selectColumnHeader(0);
            iModulesTable.setColumnName(0, Loc.translate("qm.dev.ModuleID"));
            iModulesTable.setColumnName(1, Loc.translate("qm.dev.ModuleType"));

            iModulesTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new JDFModuleIDFormatter()));
            iModulesTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new JDFModuleTypeFormatter()));

            iModulesTableScrollPane = new BG_TScrollPane(iModulesTable);
            iModulesTableScrollPane.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // On macOS a resize gripper is placed in the lower right corner of the scroll pane.
            // The subscriptions and module status tables repeat this step.
            if (BG_TSystem.MAC_OS_X)
            {
                iModulesTableScrollPane.setLowerRightCornerPolicy(1);
                iModulesTableScrollPane.setCorner(BG_TScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
            }

            //Constraints for devPanel
            {
                // Column 0 holds right-aligned captions without fill. Column 1 holds left-aligned
                // values that fill horizontally and take the extra width.
                final GridBagConstraints cons = new GridBagConstraints();
                cons.insets = new Insets(2, 2, 2, 2);


                //first vertical column
                {
                    cons.gridx = 0;
                    cons.fill = GridBagConstraints.NONE;
                    cons.anchor = GridBagConstraints.EAST;

                    // The nine captions take rows 0 to 8, in the same order as their values in
                    // column 1.
                    cons.gridy = 0;
                    devPanel.add(iDeviceNameL, cons);
                    cons.gridy++;
                    devPanel.add(iDeviceIDL, cons);
                    cons.gridy++;
                    devPanel.add(iDeviceTypeL, cons);
                    cons.gridy++;
                    devPanel.add(iJMFSenderIDL, cons);
                    cons.gridy++;
                    devPanel.add(iJMFURLL, cons);
                    cons.gridy++;
                    devPanel.add(iJMFVersionsL, cons);
                    cons.gridy++;
                    devPanel.add(iManufacturerL, cons);
                    cons.gridy++;
                    devPanel.add(iManufacturerURLL, cons);
                    cons.gridy++;
                    devPanel.add(iModelDescriptionL, cons);
                    {
                        // A separate constraints object keeps the table's span and weight out of
                        // cons, which the value column reuses next.
                        final GridBagConstraints cons1 = new GridBagConstraints();
                        cons1.insets = new Insets(2, 2, 2, 2);

                        cons1.gridx = 0;
                        cons1.fill = GridBagConstraints.HORIZONTAL;
                        // table spans both columns, centered
                        cons1.gridwidth = GridBagConstraints.REMAINDER;
                        cons1.anchor = GridBagConstraints.CENTER;
                        cons1.weightx = 1;
                        // cons.gridy is 8 after the last caption, so the modules table goes to row
                        // 9, below all details, and spans the remaining columns.
                        cons1.gridy = cons.gridy + 1;
                        devPanel.add(iModulesTableScrollPane, cons1);
                    }
                }
                //second vertical column
                {
                    // Resetting gridy to 0 puts each value in the same row as its caption.
                    cons.gridx = 1;
                    cons.fill = GridBagConstraints.HORIZONTAL;
                    cons.anchor = GridBagConstraints.WEST;
                    cons.weightx = 1;
                    cons.gridy = 0;
                    devPanel.add(iDeviceName, cons);
                    cons.gridy++;
                    devPanel.add(iDeviceID, cons);
                    cons.gridy++;
                    devPanel.add(iDeviceType, cons);
                    cons.gridy++;
                    devPanel.add(iJMFSenderID, cons);
                    cons.gridy++;
                    devPanel.add(iJMFURL, cons);
                    cons.gridy++;
                    devPanel.add(iJDFVersions, cons);
                    cons.gridy++;
                    devPanel.add(iManufacturer, cons);
                    cons.gridy++;
                    devPanel.add(iManufacturerURL, cons);
                    cons.gridy++;
                    devPanel.add(iModelDescription, cons);
                }
            }

            topPanel.add(devPanel, BorderLayout.NORTH);
        }
        //create the status panel
        {
            // Same two-column layout as the details group, with four status rows and a module
            // status table under them.
            JPanel statusPanel = new JPanel(new GridBagLayout());
            statusPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Loc.translate("qm.dev.devicestatus")));

            iDeviceStatusL = new JLabel(Loc.translate("qm.dev.status"));
            iDeviceStatus = new JLabel();
            iDeviceStatusDetailsL = new JLabel(Loc.translate("qm.dev.statusdetails"));
            iDeviceStatusDetails = new JLabel();
            iDeviceConditionL = new JLabel(Loc.translate("qm.dev.condition"));
            iDeviceCondition = new JLabel();
            iDeviceOperationModeL = new JLabel(Loc.translate("qm.dev.operationmode"));
            iDeviceOperationMode = new JLabel();

            iModuleStatusTableModel = new VElementModel(new VElement());
            iModuleStatusTable = new BG_TListTable(iModuleStatusTableModel);
            iModuleStatusTable.setVisibleRowCount(3);
            iModuleStatusTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            iModuleStatusTable.setBorder(new EmptyBorder(0, 0, 0, 0));
            iModuleStatusTable.setColumnCount(3);
            iModuleStatusTable.selectColumnHeader(0);
            iModuleStatusTable.setColumnName(0, Loc.translate("qm.dev.ModuleID"));
            iModuleStatusTable.setColumnName(1, Loc.translate("qm.dev.ModuleType"));
            iModuleStatusTable.setColumnName(2, Loc.translate("qm.dev.ModuleStatus"));

            iModuleStatusTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new JDFModuleStatusIDFormatter()));
            iModuleStatusTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new JDFModuleStatusTypeFormatter()));
            iModuleStatusTable.getColumnModel().getColumn(2).setCellRenderer(new BG_TTextTableRenderer(new JDFModuleStatusFormatter()));

            iModuleStatusTableScrollPane = new BG_TScrollPane(iModuleStatusTable);
            iModuleStatusTableScrollPane.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            if (BG_TSystem.MAC_OS_X)
            {
                iModuleStatusTableScrollPane.setLowerRightCornerPolicy(1);
                iModuleStatusTableScrollPane.setCorner(BG_TScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
            }

            //Constraints for statusPanel
            {
                final GridBagConstraints cons = new GridBagConstraints();
                cons.insets = new Insets(2, 2, 2, 2);


                //first vertical column
                {
                    cons.gridx = 0;
                    cons.fill = GridBagConstraints.NONE;
                    cons.anchor = GridBagConstraints.EAST;
                    // Captions get an explicit weight of 0, so the values column, at weight 1,
                    // takes all extra width.
                    cons.weightx = 0;
                    cons.gridy = 0;
                    statusPanel.add(iDeviceStatusL, cons);
                    cons.gridy++;
                    statusPanel.add(iDeviceStatusDetailsL, cons);
                    cons.gridy++;
                    statusPanel.add(iDeviceConditionL, cons);
                    cons.gridy++;
                    statusPanel.add(iDeviceOperationModeL, cons);

                    //Add the Module status stuff here
                    {
                        final GridBagConstraints cons1 = new GridBagConstraints();
                        cons1.insets = new Insets(2, 2, 2, 2);

                        cons1.fill = GridBagConstraints.HORIZONTAL;
                        cons1.gridwidth = GridBagConstraints.REMAINDER;
                        cons1.anchor = GridBagConstraints.CENTER;
                        cons1.weightx = 1;
                        cons1.gridx = 0;
                        // cons.gridy is 3 after the fourth caption, so the module status table
                        // sits in row 4 across all columns.
                        cons1.gridy = cons.gridy + 1;
                        statusPanel.add(iModuleStatusTableScrollPane, cons1);
                    }
                }
                //second vertical column
                {
                    cons.gridx = 1;
                    // Unlike the device details, the status values are not stretched to the column
                    // width.
                    cons.fill = GridBagConstraints.NONE;
                    cons.anchor = GridBagConstraints.WEST;
                    cons.weightx = 1;
                    cons.gridy = 0;
                    statusPanel.add(iDeviceStatus, cons);
                    cons.gridy++;
                    statusPanel.add(iDeviceStatusDetails, cons);
                    cons.gridy++;
                    statusPanel.add(iDeviceCondition, cons);
                    cons.gridy++;
                    statusPanel.add(iDeviceOperationMode, cons);
                }
            }

            // add the status panel, setting it up to fill the column
            topPanel.add(statusPanel, BorderLayout.CENTER);
        }
        return panel;
    }

    // //////////////////////////////////////////////////////////////////////////////

    // Queue Management + Queue Table Tab
    private JPanel BuildEntryPanel()
    {
        // Table for Queue Entries
        DefaultTableModel dtm = new DefaultTableModel(new Object[0][], sQEColNames);
        // Starts with no rows. Each "QEC" event replaces data and columns through setDataVector.
        iQETable = new JTable(dtm);
        iQETable.setBackground(Color.white);
        // Single selection means LSL1 sees either no row or exactly one.
        iQETable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iQETable.getSelectionModel().addListSelectionListener(new LSL1());
        JScrollPane spane = new JScrollPane(iQETable);
        // A white viewport makes the area below the last row match the table background.
        spane.getViewport().setBackground(Color.white);

        // Buttons to the right of Queue Entries Table
        JButton hqeButton = new JButton(iModel.GetAction("hqe"));
        // These buttons run the model's queue entry actions. This panel never enables or disables
        // them itself.
        JButton rqeButton = new JButton(iModel.GetAction("rqe"));
        JButton dqeButton = new JButton(iModel.GetAction("dqe"));
        JButton aqeButton = new JButton(iModel.GetAction("aqe"));
        JButton lqeButton = new JButton(iModel.GetAction("lqe"));
        GridBagConstraints cons = new GridBagConstraints();
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridy = 0;
        buttonPanel.add(hqeButton, cons);
        cons.gridy = 1;
        buttonPanel.add(rqeButton, cons);
        cons.gridy = 2;
        buttonPanel.add(dqeButton, cons);
        cons.gridy = 3;
        buttonPanel.add(aqeButton, cons);
        // lqe goes to row 5 and an empty filler with weighty 1 goes to row 4. The filler absorbs
        // the extra height, pushing lqe to the bottom while the other four buttons stay at the
        // top.
        cons.gridy = 5;
        buttonPanel.add(lqeButton, cons);
        cons.weighty = 1;
        cons.fill = GridBagConstraints.VERTICAL;
        cons.gridy = 4;
        buttonPanel.add(new JPanel(), cons);

        // Layout compound queue dialog
        GridBagConstraints cons1 = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        cons1.weighty = 1;
        cons1.fill = GridBagConstraints.VERTICAL;
        // The buttons take column 1 at full height. The table in column 0 takes all the extra
        // width and height.
        cons1.gridx = 1;
        panel.add(buttonPanel, cons1);
        cons1.fill = GridBagConstraints.BOTH;
        cons1.weightx = 1;
        cons1.gridx = 0;
        panel.add(spane, cons1);
        return panel;
    }

    // ////////////////////////////////////////////////////////////////
    // Submissions Tab API
    // ////////////////////////////////////////////////////////////////

    // Panel for submission panel
    private JPanel BuildSubmitPanel()
    {
        JPanel panel1 = BuildJDFSubmitPanel();
        JPanel panel2 = BuildReturnPanel();
        // The submit button runs this panel's S action, which stays disabled until a "Conn" event
        // with true.
        JButton submitButton = new JButton(GetAction(sAcSubmit));
        iNoEncodeRefs = new JCheckBox(Loc.translate("qm.cap.noencod"));

        GridBagConstraints cons = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        cons.weightx = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridy = 0;
        cons.gridx = 0;
        panel.add(panel1, cons);
        // Leaves 20 pixels above the return group, then subtracts 17, so later rows keep only 3
        // pixels of top spacing.
        cons.insets.top += 20;
        cons.gridy = 1;
        cons.gridx = 0;
        panel.add(panel2, cons);
        cons.insets.top -= 17;
        cons.fill = GridBagConstraints.NONE;
        cons.gridx = 0;
        cons.anchor = GridBagConstraints.WEST;
        cons.gridy = 2;
        panel.add(iNoEncodeRefs, cons);
        // The no-encode checkbox is anchored to the left and the submit button to the right, each
        // at natural size.
        cons.anchor = GridBagConstraints.EAST;
        cons.gridy = 3;
        panel.add(submitButton, cons);
        cons.gridy = 4;
        cons.weighty = 1;
        cons.fill = GridBagConstraints.BOTH;
        cons.gridx = 0;
        // An empty filler with weighty 1 in the last row keeps all groups pushed to the top of the
        // tab.
        panel.add(new JPanel(), cons);
        return panel;
    }

    // Part of Submission Panel, with the JDF sources to submit
    private JPanel BuildJDFSubmitPanel()
    {
        JLabel subFileL = new JLabel(Loc.translate("qm.cap.submfile"));
        JLabel subHttpL = new JLabel(Loc.translate("qm.cap.submhttp"));
        JLabel subFtpL = new JLabel(Loc.translate("qm.cap.submftp"));
        JLabel subMimeL = new JLabel(Loc.translate("qm.cap.submmime"));
        iSubFile = new JTextField();
        iSubHttp = new JTextField();
        iSubFtp = new JTextField();
        iSubCid = new JTextField();
        iFatMime = new JCheckBox(Loc.translate("qm.cap.incldata"));
        // The chooser buttons trigger CF1 and CF2, which write into the file field and the MIME
        // field.
        JButton chFileB = new JButton(GetAction(sAcChooseFil1));
        JButton chFileB2 = new JButton(GetAction(sAcChooseFil2));

        GridBagConstraints cons = new GridBagConstraints();
        JPanel panel = new BG_TGroup(Loc.translate("qm.grp.subm"));
        panel.setLayout(new GridBagLayout());
        // Every row of this group gets 3 pixels of top spacing.
        cons.insets.top += 3;
        cons.gridy = 0;
        cons.gridx = 0;
        panel.add(subFileL, cons);
        cons.gridx = 2;
        panel.add(chFileB, cons);
        cons.gridx = 0;
        cons.gridy = 1;
        panel.add(subHttpL, cons);
        cons.gridy = 2;
        panel.add(subFtpL, cons);
        cons.gridy = 3;
        panel.add(subMimeL, cons);
        cons.gridx = 2;
        panel.add(chFileB2, cons);
        // The fields are added last, with fill and weight, so the captions and buttons added
        // earlier keep their natural widths.
        cons.gridy = 0;
        cons.weightx = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridx = 1;
        panel.add(iSubFile, cons);
        cons.gridx = 1;
        cons.gridy = 1;
        panel.add(iSubHttp, cons);
        cons.gridy = 2;
        panel.add(iSubFtp, cons);
        cons.gridy = 3;
        panel.add(iSubCid, cons);
        cons.gridy = 4;
        // The include-data checkbox sits under the MIME field, in row 4 of the field column.
        panel.add(iFatMime, cons);
        return panel;
    }

    // Part of Submission Panel, with returnURL semantics
    private JPanel BuildReturnPanel()
    {
        JLabel retFileL = new JLabel(Loc.translate("qm.cap.retfile"));
        JLabel retHttpL = new JLabel(Loc.translate("qm.cap.rethttp"));
        JLabel retFtpL = new JLabel(Loc.translate("qm.cap.retftp"));
        iRetURLFile = new JTextField();
        iRetURLHttp = new JTextField();
        iRetURLFtp = new JTextField();

        // The visible and the hidden directory button both run CD1.
        JButton chDirB = new JButton(GetAction(sAcChooseDir1));
        JButton tryB = new JButton(GetAction(sAcTry1));
        JButton tryB2 = new JButton(GetAction(sAcTry2));
        JButton chDirB2 = new JButton(GetAction(sAcChooseDir1));
        // chDirB2 is hidden but still added to p2, so p2 holds two children like p1.
        chDirB2.setVisible(false);

        JPanel p1 = new JPanel(new GridLayout(1, 2));
        p1.add(chDirB);
        p1.add(tryB);
        JPanel p2 = new JPanel(new GridLayout(1, 2));
        p2.add(chDirB2);
        p2.add(tryB2);

        // The radio labels are literal strings, not localization keys. ReturnJMF is selected by
        // default, so Submit uses the jmf return protocol until ReturnURL is picked.
        iRetURLRb = new JRadioButton("ReturnURL");
        JRadioButton retJMFRb = new JRadioButton("ReturnJMF");
        ButtonGroup bg = new ButtonGroup();
        bg.add(iRetURLRb);
        bg.add(retJMFRb);
        retJMFRb.setSelected(true);

        GridBagConstraints cons = new GridBagConstraints();
        JPanel panel = new BG_TGroup(Loc.translate("qm.grp.ret"));
        panel.setLayout(new GridBagLayout());
        cons.insets.top += 3;
        cons.gridx = 0;
        cons.gridy = 0;
        panel.add(iRetURLRb, cons);
        // A 25-pixel indent sets the return captions under the ReturnURL radio. They are added in
        // row order 2, 3, 1, but each keeps its own gridy.
        cons.insets.left += 25;
        cons.gridy = 2;
        panel.add(retHttpL, cons);
        cons.gridy = 3;
        panel.add(retFtpL, cons);
        cons.gridy = 1;
        panel.add(retFileL, cons);

        cons.insets.left -= 25;
        // cons.gridy is still 1 here, so p1, holding CD1 and Try1, sits beside the file field, and
        // p2 sits beside the HTTP field.
        cons.gridx = 2;
        panel.add(p1, cons);
        cons.gridy = 2;
        panel.add(p2, cons);
        cons.gridx = 1;
        cons.weightx = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridy = 1;
        panel.add(iRetURLFile, cons);
        cons.gridy = 2;
        panel.add(iRetURLHttp, cons);
        cons.gridy = 3;
        panel.add(iRetURLFtp, cons);

        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        cons.gridx = 0;
        // insets.top grows to 6 for the ReturnJMF radio, setting it apart from the URL rows above.
        cons.insets.top += 3;
        cons.gridy = 4;
        panel.add(retJMFRb, cons);

        return panel;
    }

    // ////////////////////////////////////////////////////////////////
    // Subscription Tab API
    // ////////////////////////////////////////////////////////////////

    // Big panel for Subscription tab
    private JPanel BuildSubscriptionsTab()
    {
        JPanel pane = new JPanel();
        pane.setLayout(new BorderLayout(2, 2));
        // Build the Button Panel
        JPanel buttonPanel = new JPanel(new BorderLayout(2, 2));
        // The two buttons are stacked in a two-row grid placed NORTH, so they keep their height at
        // the top of the right-hand column.
        JPanel innerPanel = new JPanel(new GridLayout(2, 1));
        innerPanel.add(new JButton(GetAction(sAcListSubscr)));
        innerPanel.add(new JButton(GetAction(sAcUnsubscribe)));
        buttonPanel.add(BorderLayout.NORTH, innerPanel);
        // Build the Table

        iSubscriptionsTableModel = new VElementModel(new VElement());
        iSubscriptionsTable = new BG_TListTable(iSubscriptionsTableModel);
        iSubscriptionsTable.setVisibleRowCount(3);
        // Multiple intervals are allowed so several subscriptions can be sent to Unsubscribe in
        // one call.
        iSubscriptionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        iSubscriptionsTable.setBorder(new EmptyBorder(0, 0, 0, 0));
        iSubscriptionsTable.setColumnCount(3);
        iSubscriptionsTable.selectColumnHeader(0);
        iSubscriptionsTable.setColumnName(0, Loc.translate("qm.subscr.channelid"));
        iSubscriptionsTable.setColumnName(1, Loc.translate("qm.subscr.messagetype"));
        iSubscriptionsTable.setColumnName(2, Loc.translate("qm.subscr.url"));

        iSubscriptionsTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new ChannelIDFormatter()));
        iSubscriptionsTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new MessageTypeFormatter()));
        iSubscriptionsTable.getColumnModel().getColumn(2).setCellRenderer(new BG_TTextTableRenderer(new SubscriptionURLFormatter()));

        iSubscriptionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Skips intermediate events while the user is still dragging the selection.
                if (e.getValueIsAdjusting())
                {
                    return;
                }
                // getSelectedRow is -1 only when nothing is selected, so Unsubscribe is enabled
                // whenever at least one row is selected.
                boolean enable = iSubscriptionsTable.getSelectedRow() != -1;
                GetAction(sAcUnsubscribe).setEnabled(enable);
            }
        });

        iSubscriptionsTableScrollPane = new BG_TScrollPane(iSubscriptionsTable);
        iSubscriptionsTableScrollPane.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        if (BG_TSystem.MAC_OS_X)
        {
            iSubscriptionsTableScrollPane.setLowerRightCornerPolicy(1);
            iSubscriptionsTableScrollPane.setCorner(BG_TScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
        }
        pane.add(BorderLayout.CENTER, iSubscriptionsTableScrollPane);
        pane.add(BorderLayout.EAST, buttonPanel);

        return pane;
    }

    // ////////////////////////////////////////////////////////////////
    // Messages tab
    // ////////////////////////////////////////////////////////////////

    // Panel for Messages tab
    private JPanel BuildMessagesTab()
    {
        // Text area showing all messages
        iAllMsgs = new JTextArea();
        JScrollPane spane = new JScrollPane(iAllMsgs);

        // Layout accept jmf capabilities group
        iSMCBox1 = new JCheckBox(Loc.translate("qm.cap.sm.file"));
        iSMCBox2 = new JCheckBox(Loc.translate("qm.cap.sm.mime"));
        iSMCBox3 = new JCheckBox(Loc.translate("qm.cap.sm.http"));
        iSMCBox4 = new JCheckBox(Loc.translate("qm.cap.sm.ftp"));
        // One shared listener saves all four flags on any click, so each click stores the state of
        // every box, not only the clicked one.
        AL1 smcal = new AL1();
        iSMCBox1.addActionListener(smcal);
        iSMCBox2.addActionListener(smcal);
        iSMCBox3.addActionListener(smcal);
        iSMCBox4.addActionListener(smcal);
        JPanel panel7 = new BG_TGroup(Loc.translate("qm.cap.acptsubmeths"));
        panel7.setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1;
        cons.gridx = 0;
        cons.insets.left += 5;
        cons.gridy = 0;
        panel7.add(iSMCBox1, cons);
        cons.gridy = 1;
        panel7.add(iSMCBox2, cons);
        cons.gridy = 2;
        panel7.add(iSMCBox3, cons);
        cons.gridy = 3;
        panel7.add(iSMCBox4, cons);

        // Put it all together in the message panel
        GridBagConstraints cons2 = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        cons2.gridx = 0;
        cons2.fill = GridBagConstraints.HORIZONTAL;
        // The checkbox group goes to row 1, below the message area. The text area in row 0 gets
        // both weights and fills the rest.
        cons2.gridy = 1;
        panel.add(panel7, cons2);
        cons2.weightx = 1;
        cons2.weighty = 1;
        cons2.fill = GridBagConstraints.BOTH;

        cons2.gridy = 0;
        panel.add(spane, cons2);
        return panel;
    }

    // ////////////////////////////////////////////////////////////////
    // GUI recall
    // ////////////////////////////////////////////////////////////////

    private void Recall()
    {
        // Runs after construction and after every property change. Setting the controller text
        // fires DL1, which passes the same text back to the model through SetJMFCtrl.
        iJMFCtrl.setText(iModel.GetJMFCtrl());
        // The device combo can be used only once the model reports the controller as validated.
        iDevCombo.setEnabled(iModel.IsJMFCtrlValidated());
        // A flag counts as on only when the stored value is exactly "1". Null or any other value
        // leaves the box unchecked, and calling equals on t means a null r doesn't throw.
        String t = "1";
        String r;
        r = iModel.GetUsrProperty("sm.file");
        iSMCBox1.setSelected(t.equals(r));
        r = iModel.GetUsrProperty("sm.mime");
        iSMCBox2.setSelected(t.equals(r));
        r = iModel.GetUsrProperty("sm.http");
        iSMCBox3.setSelected(t.equals(r));
        r = iModel.GetUsrProperty("sm.ftp");
        iSMCBox4.setSelected(t.equals(r));
    }

    // ////////////////////////////////////////////////////////////////
    // Result Calculated API
    // ////////////////////////////////////////////////////////////////

    private void deviceStatusCalculated(JDFDeviceInfo deviceInfo)
    {

        // Fills the detail and status labels only when the status belongs to the current device.
        // When deviceInfo is null, now falls back to the current device's own ID, so the details
        // are refreshed and the status labels cleared.
        JDFDevice device = iModel.getCurrentJMFDevice();
        String old = device == null ? "" : device.getDeviceID();
        String now = deviceInfo == null ? device == null ? "" : device.getDeviceID() : deviceInfo.getDeviceID();

        // Example: if the current device has ID A and the info reports B, the panel stays as it
        // was and the result is dropped. With both device and info null, old and now are both
        // empty, so every label is cleared and the modules table emptied and hidden.
        if (old.equals(now))
        {
            iDeviceName.setText(device == null ? null : device.getDescriptiveName());
            iDeviceID.setText(device == null ? null : device.getDeviceID());
            iDeviceType.setText(device == null ? null : device.getDeviceType());
            iJMFSenderID.setText(device == null ? null : device.getJMFSenderID());
            iJMFURL.setText(device == null ? null : device.getJMFURL());
            iJDFVersions.setText(device == null ? null : device.getJDFVersions());
            iManufacturer.setText(device == null ? null : device.getManufacturer());
            iManufacturerURL.setText(device == null ? null : device.getManufacturerURL());
            iModelDescription.setText(device == null ? null : device.getModelDescription());
            // Without a device, an empty VElement clears the modules table.
            VElement vModules = device == null ? new VElement() : device.getChildElementVector("Module", null);
            iModulesTableModel.setElements(vModules);
            // The modules table is visible only when the device lists at least one Module child.
            iModulesTableScrollPane.setVisible(!vModules.isEmpty());

            // Each enum may be missing, in which case its label is cleared rather than showing a
            // name.
            JDFAutoDeviceInfo.EnumDeviceStatus deviceStatus = deviceInfo == null ? null : deviceInfo.getDeviceStatus();
            iDeviceStatus.setText(deviceStatus == null ? null : deviceStatus.getName());
            iDeviceStatusDetails.setText(deviceInfo == null ? null : deviceInfo.getStatusDetails());
            JDFAutoDeviceInfo.EnumDeviceCondition deviceCondition = deviceInfo == null ? null : deviceInfo.getDeviceCondition();
            iDeviceCondition.setText(deviceCondition == null ? null : deviceCondition.getName());
            JDFAutoDeviceInfo.EnumDeviceOperationMode deviceOperationMode = deviceInfo == null ? null : deviceInfo.getDeviceOperationMode();
            iDeviceOperationMode.setText(deviceOperationMode == null ? null : deviceOperationMode.getName());

            // Without an info, the module status table keeps its previous rows and visibility.
            if (deviceInfo != null)
            {
                VElement vModuleStatus = deviceInfo.getChildElementVector("ModuleStatus", null);
                iModuleStatusTableModel.setElements(vModuleStatus);
                iModuleStatusTableScrollPane.setVisible(!vModuleStatus.isEmpty());
            }
        }
    }

    private void knownSubscriptionsCalculated(VElement subscriptions)
    {
        // Replaces every row with the subscriptions of an "SC" event. setElements fires a
        // data-changed event, so the table reloads.
        iSubscriptionsTableModel.setElements(subscriptions);
    }

    // ////////////////////////////////////////////////////////////////
    // PropertyChange Handler
    // ////////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent e)
    {
        // Dispatches on the property name. Each branch casts getNewValue to the type it expects,
        // so the model must send exactly that type for that name or a ClassCastException is
        // thrown. Unknown names fall through to Recall.
        String pn = e.getPropertyName();
        sLogger.debug("Received propertychange:" + pn);
        if ("Conn".equals(pn))
        {
            // The connected state drives the chooser, submit and list actions, and the controller
            // field is read-only while connected.
            boolean b = ((Boolean) e.getNewValue()).booleanValue();
            GetAction(sAcChooseFil1).setEnabled(b);
            GetAction(sAcChooseFil2).setEnabled(b);
            GetAction(sAcChooseDir1).setEnabled(b);
            GetAction(sAcSubmit).setEnabled(b);
            GetAction(sAcListSubscr).setEnabled(b);
            iJMFCtrl.setEditable(!b);
        }
        else if ("HE".equals(pn))
        {
            // The message text comes straight from the event value.
            Msg.error(this, (String) e.getNewValue());
        }
        else if ("MC".equals(pn))
        {
            String allmsgs = (String) e.getNewValue();
            iAllMsgs.setText(allmsgs);
        }
        else if ("DC".equals(pn))
        {
            // Expects a Vector of JDFDevice. The renderer gets the same vector, so its index
            // lookup matches the combo model.
            Vector devices = (Vector) e.getNewValue();
            iDevCombo.setModel(new DefaultComboBoxModel<JDFDevice>(devices));
            iDevCombo.setRenderer(new CR1(devices));
            if (devices.size() > 0)
            {
                // Selecting the first device makes the combo notify IL1, which hands that device
                // to the model. An empty list leaves nothing selected.
                iDevCombo.setSelectedIndex(0);
            }
        }
        else if ("SC".equals(pn))
        {
            knownSubscriptionsCalculated((VElement) e.getNewValue());
        }
        else if ("DSC".equals(pn))
        {
            deviceStatusCalculated((JDFDeviceInfo) e.getNewValue());
        }
        else if ("QSC".equals(pn))
        {
            String qStat = (String) e.getNewValue();
            iQStatus.setText(qStat);
        }
        else if ("QEC".equals(pn))
        {
            // Each row must have its cells in sQEColNames order. setDataVector discards the old
            // rows and reapplies the column names.
            Object[][] qEnts = (Object[][]) e.getNewValue();
            DefaultTableModel dtm = (DefaultTableModel) iQETable.getModel();
            dtm.setDataVector(qEnts, sQEColNames);
        }
        else if ("QECErr".equals(pn))
        {
            String ex = (String) e.getNewValue();
            // Queue errors arrive as plain text and are shown with a fixed prefix. The other error
            // branches below work the same way.
            Msg.error(this, "QueueStatus failed:\n" + ex);
        }
        else if ("QAErr".equals(pn))
        {
            String ex = (String) e.getNewValue();
            Msg.error(this, "Action on Queue failed:\n" + ex);
        }
        else if ("QES".equals(pn))
        {
            String qeid = (String) e.getNewValue();
            Msg.info(this, "Submitted entry:" + qeid);
        }
        else if ("QESErr".equals(pn))
        {
            String ex = (String) e.getNewValue();
            Msg.error(this, "SubmitQueueEntry failed:\n" + ex);
        }
        else if ("RUA".equals(pn))
        {
            String rura = (String) e.getNewValue();
            iRetURLHttp.setText(rura);
        }
        else if ("BRU".equals(pn))
        {
            // Stores the link in the Try2 action and enables it. Later clicks on Try2 open this
            // link.
            TQPAction act = (TQPAction) GetAction(sAcTry2);
            act.setEnabled(true);
            act.iLink = (String) e.getNewValue();
        }
        else if ("QEJMFR".equals(pn))
        {
            // Expects an array with the entry ID at index 0 and the URL at index 1.
            String[] info = (String[]) e.getNewValue();
            String qeid = info[0];
            String q1 = info[1];
            Msg.info(this, "ReturnJMF for entry:" + qeid + "\nurl:" + q1);
        }
        else if ("QEJMFRERR".equals(pn))
        {
            // Same layout, with the error text at index 1.
            String[] info = (String[]) e.getNewValue();
            String qeid = info[0];
            String err = info[1];
            Msg.error(this, "ReturnJMF Error for entry:" + qeid + "\n" + err);
        }
        else if ("NoDevs".equals(pn))
        {
            // Removes whichever tab is at index 0, which right after Build is the devices tab. A
            // second such event would remove the tab that moved into its place.
            iTabP.removeTabAt(0);
        }
        // Runs for every event, including names that no branch handles.
        Recall();
    }

    // ////////////////////////////////////////////////////////////////
    // Listener classes
    // ////////////////////////////////////////////////////////////////

    private class IL1 implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Casts the selected item to JDFDevice. With an empty combo the selection is null, and
            // null is passed on.
            iModel.SetCurrJMFDevice((JDFDevice) iDevCombo.getSelectedItem());
        }
    }

    private class LSL1 implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // There is no value-is-adjusting check here, so the model hears every selection
            // change. The ID stays null when nothing is selected.
            String id = null;
            int[] rows = iQETable.getSelectedRows();
            if (rows.length == 1)
            {
                // Column 0 is the ID column of sQEColNames and must hold a String.
                id = (String) iQETable.getValueAt(rows[0], 0);
            }
            iModel.SetCurrQueueEntry(id);
        }
    }

    private class DL1 implements DocumentListener
    {
        /**
         * All three document events forward the field's full current text, so the model sees every
         * keystroke and every setText.
         */
        public void insertUpdate(DocumentEvent e)
        {
            textChanged();
        }

        public void removeUpdate(DocumentEvent e)
        {
            textChanged();
        }

        public void changedUpdate(DocumentEvent e)
        {
            textChanged();
        }

        private void textChanged()
        {
            // The model receives raw text, untrimmed.
            iModel.SetJMFCtrl(iJMFCtrl.getText());
        }
    }

    private class AL1 implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Writes "1" or "0", the values that Recall compares against "1".
            iModel.SaveUsrProperty("sm.file", iSMCBox1.isSelected() ? "1" : "0");
            iModel.SaveUsrProperty("sm.mime", iSMCBox2.isSelected() ? "1" : "0");
            iModel.SaveUsrProperty("sm.http", iSMCBox3.isSelected() ? "1" : "0");
            iModel.SaveUsrProperty("sm.ftp", iSMCBox4.isSelected() ? "1" : "0");
        }
    }

    // //////////////////////////////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////////////////////////////
    // Rendering class for Device list combo
    private class CR1 extends JLabel implements ListCellRenderer
    {
        /**
         * The same list that backs the combo model, so indexes match.
         */
        private List<JDFDevice> iDevices;

        public CR1(List<JDFDevice> aDevices)
        {
            iDevices = aDevices;
            // JLabel is not opaque by default. Without this the selection background would not
            // paint.
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            if (isSelected)
            {
                // Uses the list's selection colors when selected and its normal colors otherwise,
                // so the label looks like a plain list cell.
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setFont(list.getFont());
            // Rows of the open popup arrive with a valid index. The closed combo asks with index
            // -1, and that case is resolved by looking the value up in the list.
            if (index >= 0 && index < iDevices.size())
            {
                JDFDevice dev = (JDFDevice) iDevices.get(index);
                // Shows the descriptive name, falling back to the device ID when the name is null
                // or empty. For example, a device with an empty name and ID D1 shows D1.
                String n = dev.getDescriptiveName();
                if (n == null || n.length() == 0)
                {
                    n = dev.getDeviceID();
                }
                setText(n);
            }
            else if (value != null)
            {
                int ind = iDevices.indexOf(value);
                JDFDevice dev = (JDFDevice) iDevices.get(ind);
                String n = dev.getDescriptiveName();
                if (n == null || n.length() == 0)
                {
                    n = dev.getDeviceID();
                }
                setText(n);
            }
            else
            {
                // With no value selected, the closed combo shows blank text.
                setText("");
            }
            return this;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Action Class
    private class TQPAction extends AbstractAction
    {
        /**
         * The last directory used by this action's choosers. Each action instance keeps its own,
         * with the fs.dir user property as the shared fallback.
         */
        private File iPrevDir;
        /**
         * Set only on the Try2 action, by the "BRU" handler in the outer class.
         */
        private String iLink;

        TQPAction(String s, String aCommandKey, Icon aIcon, String aToolTip)
        {
            super(s);
            // The command key is also the iActions key, and it is the string actionPerformed
            // dispatches on, because buttons and menu items built from the action report it as
            // their action command.
            putValue(Action.ACTION_COMMAND_KEY, aCommandKey);
            // The tooltip and the icon are optional. Every caller here passes null for both.
            if (aToolTip != null)
            {
                putValue(Action.SHORT_DESCRIPTION, aToolTip);
            }
            if (aIcon != null)
            {
                putValue(Action.SMALL_ICON, aIcon);
            }
        }

        public void actionPerformed(ActionEvent ae)
        {
            // frame stays null when the source isn't a component. It serves as the dialog parent
            // and as the target of Quit.
            String cmd = ae.getActionCommand();
            Frame frame = null;
            if (ae.getSource() instanceof Component)
            {
                frame = BGUtilities.FrameForComponent((Component) ae.getSource());
            }

            if (sAcQuit.equals(cmd))
            {
                if (frame != null)
                {
                    // Quit posts a WINDOW_CLOSING event so the frame's own closing handling runs.
                    // Without a frame nothing happens.
                    WindowEvent ev = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
                    frame.dispatchEvent(ev);
                }
            }
            else if (sAcHelp.equals(cmd))
            {
                DosAcHelp(frame);
            }
            else if (sAcChooseFil1.equals(cmd))
            {
                File f = DosAcChooseFile(frame);
                if (f != null)
                {
                    iSubFile.setText(f.toString());
                }
            }
            else if (sAcChooseFil2.equals(cmd))
            {
                File f = DosAcChooseFile(frame);
                if (f != null)
                {
                    iSubCid.setText(f.toString());
                }
            }
            else if (sAcChooseDir1.equals(cmd))
            {
                File f = DosAcChooseDir(frame);
                if (f != null)
                {
                    iRetURLFile.setText(f.toString());
                }
            }
            else if (sAcSubmit.equals(cmd))
            {
                // All fields are trimmed, so a field holding only spaces counts as empty.
                String submfile = iSubFile.getText().trim();
                String submmime = iSubCid.getText().trim();
                String submhttp = iSubHttp.getText().trim();
                String submftp = iSubFtp.getText().trim();
                // The return protocol defaults to jmf with no URL. With ReturnURL chosen, the
                // first non-empty of file and HTTP wins; otherwise FTP is used even if its field
                // is empty. For example, an empty file field and a filled HTTP field give retprot
                // http with that text as rurl.
                String retprot = "jmf";
                String rurl = null;
                if (iRetURLRb.isSelected())
                {
                    String rfile = iRetURLFile.getText().trim();
                    String rhttp = iRetURLHttp.getText().trim();
                    String rftp = iRetURLFtp.getText().trim();
                    if (rfile.length() > 0)
                    {
                        retprot = "file";
                        rurl = rfile;
                    }
                    else if (rhttp.length() > 0)
                    {
                        retprot = "http";
                        rurl = rhttp;
                    }
                    else
                    {
                        retprot = "ftp";
                        rurl = rftp;
                    }
                }
                boolean noencodeRefs = iNoEncodeRefs.isSelected();
                // Source priority is file, HTTP, FTP, then MIME. Only the first non-empty field is
                // submitted and the rest are ignored. With all four empty, nothing is sent and the
                // click has no effect.
                if (submfile.length() > 0)
                {
                    iModel.SubmitReqFile(submfile, noencodeRefs, retprot, rurl);
                }
                else if (submhttp.length() > 0)
                {
                    iModel.SubmitReqHttp(submhttp, noencodeRefs, retprot, rurl);
                }
                else if (submftp.length() > 0)
                {
                    iModel.SubmitReqFtp(submftp, noencodeRefs, retprot, rurl);
                }
                else if (submmime.length() > 0)
                {
                    // The include-data flag matters only here, for the MIME source.
                    boolean fatmime = iFatMime.isSelected();
                    iModel.SubmitReqMime(submmime, noencodeRefs, fatmime, retprot, rurl);
                }
            }
            else if (sAcTry1.equals(cmd))
            {
                // Try1 opens whatever the return file field holds. Failures only print a stack
                // trace and are not shown in the panel.
                String rfile = iRetURLFile.getText().trim();
                if (rfile.length() > 0)
                {
                    try
                    {
                        QM_TUtl.OpenURL(rfile);
                    }
                    catch (Exception xx)
                    {
                        xx.printStackTrace();
                    }
                }
                else
                {
                    // An empty field is only logged as a warning.
                    sLogger.warn("file url blanco");
                }
            }
            else if (sAcTry2.equals(cmd))
            {
                // Try2 opens the link stored by the last "BRU" event. Its action is enabled in the
                // same handler, so the null branch is reached only if that event carried null.
                if (iLink != null)
                {
                    try
                    {
                        QM_TUtl.OpenURL(iLink);
                    }
                    catch (Exception xx)
                    {
                        xx.printStackTrace();
                    }
                }
                else
                {
                    sLogger.warn("http url blanco");
                }
            }
            else if (sAcListSubscr.equals(cmd))
            {
                // The request goes to the model; the panel's subscriptions table changes only when
                // an "SC" event arrives.
                iModel.DosAcKnownSubscriptions();
            }
            else if (sAcUnsubscribe.equals(cmd))
            {
                DoUnsubscribe();
            }
        }

        private void DoUnsubscribe()
        {
            // VElementModel ignores the column index, so each selected row yields its whole
            // JDFSubscriptionInfo. All of them go to the model in one Vector.
            Vector vSLInfo = new Vector();
            for (int selectedRow : iSubscriptionsTable.getSelectedRows())
            {
                JDFSubscriptionInfo slInfo = (JDFSubscriptionInfo) iSubscriptionsTableModel.getValueAt(selectedRow, 0);
                vSLInfo.add(slInfo);
            }
            iModel.Unsubscribe(vSLInfo);
        }

        // //////////////////////////////////////////////////////////////////////////

        private void DosAcHelp(Frame aFrame)
        {
            // Passes the help key and the frame to Msg.info.
            Msg.info(aFrame, "qm.lab.hlp");
        }

        private File DosAcChooseFile(Frame aFrame)
        {
            // The start directory is this action's iPrevDir, else the fs.dir user property, else
            // the chooser's own default.
            File retval = null;
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            File f = iPrevDir;
            if (f == null)
            {
                String s = iModel.GetUsrProperty("fs.dir");
                if (s != null)
                {
                    f = new File(s);
                }
            }
            if (f != null)
            {
                chooser.setCurrentDirectory(f);
            }
            int returnVal = chooser.showOpenDialog(aFrame);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                retval = chooser.getSelectedFile();
                // Remembers the file's parent directory in this action and in fs.dir, so any
                // chooser without its own iPrevDir starts there next time.
                iPrevDir = retval.getParentFile();
                iModel.SaveUsrProperty("fs.dir", iPrevDir.toString());
            }
            // Null when the dialog is cancelled, and the caller then leaves its field unchanged.
            return retval;
        }

        private File DosAcChooseDir(Frame aFrame)
        {
            File retval = null;
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            File f = iPrevDir;
            if (f == null)
            {
                String s = iModel.GetUsrProperty("fs.dir");
                if (s != null)
                {
                    f = new File(s);
                }
            }
            if (f != null)
            {
                chooser.setCurrentDirectory(f);
            }
            int returnVal = chooser.showOpenDialog(aFrame);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                retval = chooser.getSelectedFile();
                // For directories, the chosen directory itself becomes the start directory,
                // whereas a chosen file keeps its parent.
                iPrevDir = retval;
                iModel.SaveUsrProperty("fs.dir", iPrevDir.toString());
            }
            return retval;
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////

    private static class ChannelIDFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            // Shows the subscription's channel ID. A null cell, as returned for a row past the
            // end, shows as empty.
            JDFSubscriptionInfo slInfo = (JDFSubscriptionInfo) value;
            return slInfo == null ? "" : slInfo.getChannelID();
        }

    }//end class ChannelIDFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class MessageTypeFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFSubscriptionInfo slInfo = (JDFSubscriptionInfo) value;
            // Shows the message type of the subscription info, or empty text for a null cell.
            return slInfo == null ? "" : slInfo.getMessageType();
        }

    }//end class MessageTypeFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class SubscriptionURLFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFSubscriptionInfo slInfo = (JDFSubscriptionInfo) value;
            // Guards two levels: a null cell and an info without a Subscription child both show an
            // empty URL.
            if (slInfo == null)
            {
                return "";
            }
            JDFSubscription sl = slInfo.getSubscription();
            return sl == null ? "" : sl.getURL();
        }

    }//end class SubscriptionURLFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class JDFModuleIDFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFModule modInfo = (JDFModule) value;
            // Shows the module ID for a module of the device's Module list, or empty text for a
            // null cell.
            return modInfo == null ? "" : modInfo.getModuleID();
        }

    }//end class JDFModuleIDFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class JDFModuleTypeFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFModule modInfo = (JDFModule) value;
            // Shows the module type, with the same null handling.
            return modInfo == null ? "" : modInfo.getModuleType();
        }

    }//end class JDFModuleTypeFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class JDFModuleStatusIDFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFModuleStatus modStat = (JDFModuleStatus) value;
            // Shows the module ID of a ModuleStatus row of the module status table.
            return modStat == null ? "" : modStat.getModuleID();
        }

    }//end class JDFModuleStatusIDFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class JDFModuleStatusTypeFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFModuleStatus modStat = (JDFModuleStatus) value;
            // Shows the module type of a ModuleStatus row.
            return modStat == null ? "" : modStat.getModuleType();
        }

    }//end class JDFModuleStatusTypeFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    private static class JDFModuleStatusFormatter implements BG_IFormatter
    {
        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_IFormatter#getString(java.lang.Object)
         */
        public String getString(Object value)
        {
            JDFModuleStatus modStat = (JDFModuleStatus) value;
            // Shows the name of the module's device status enum for a non-null cell.
            return modStat == null ? "" : modStat.getDeviceStatus().getName();
        }

    }//end class JDFModuleStatusFormatter

////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * TableModel that uses a VElement as the basis for its data.
     * The typical usage is one column with cell renderers.
     */
    private static class VElementModel extends AbstractTableModel
    {
        /**
         * The backing vector. It must not be null, because getRowCount calls size on it.
         */
        private VElement iElements;

        public VElementModel(VElement aElements)
        {
            iElements = aElements;
        }//end c'tor

        private void setElements(VElement aElements)
        {
            // Private, but reachable from QM_TPanel because the class is nested. Firing
            // data-changed makes every attached table reload all rows.
            iElements = aElements;
            fireTableDataChanged();
        }//end setElements()

        /**
         * Override of the abstract AbstractTableModel method
         *
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount()
        {
            // A single model column. getValueAt ignores the column anyway and returns the whole
            // element.
            return 1;
        }//end getColumnCount()

        /**
         * Override of the abstract AbstractTableModel method
         *
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount()
        {
            // One row per element of the vector, so an empty vector gives an empty table.
            return iElements.size();
        }//end getRowCount()

        /**
         * Override of the abstract AbstractTableModel method
         *
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // A row past the end gives null, which every formatter here turns into empty text.
            return rowIndex < iElements.size() ? iElements.elementAt(rowIndex) : null;
        }//end getValueAt()
    }//end class VElementModel

////////////////////////////////////////////////////////////////////////////////////////////

};
