/*
 * A configuration component for the JDF server's database settings, built on DB_TCFG with a
 * property path under the server's name. Its panel holds the default tab pane, and its sync button
 * first consolidates the settings and then restarts the server.
 */
package com.dorviza.jdf.srv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TCFG;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JDF_TDBCFG extends DB_TCFG {

    private String iSrvName = JDF_IIF.sServerName;

    static {
        // Runs once when the class loads; a failure is printed rather than thrown, so the class
        // still loads.
        try {
            // registers the localization database
            Loc.addDatabase("cfshis");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public JDF_TDBCFG() {
        super("Servers/" + JDF_IIF.sServerName + "/Properties/jdf.resource.database", "JDF");
    }

    protected JPanel CreateConfigPanel() {
        JTabbedPane lP = CreateDefaultTabPane();
        JPanel p = new JPanel(new BorderLayout());
        p.add(BorderLayout.CENTER, lP);
        iSyncBtn.addActionListener(new AL1());
        // The listener compares against this exact command, so the two strings must stay equal for
        // the restart to happen.
        iSyncBtn.setActionCommand("sync");
        return p;
    }

    private class AL1 implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String lActCmd = e.getActionCommand();
            try {
                // Busy state is cleared in finally, so the panel is released even when
                // consolidation or the restart throws; any Throwable is printed and then
                // swallowed.
                BGUtilities.setGlobalBusyOn(JDF_TDBCFG.this.iPanel);
                Consolidate();

                if (lActCmd.equals("sync"))
                    RestartServer(iSrvName, "stopit", "DBSanityCheck");
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                BGUtilities.setGlobalBusyOff(JDF_TDBCFG.this.iPanel);
            }
        }
    }

}
