// Stand-in for the outside workflow-server product: base of a config-tool database panel; the configuration server it saves to is not reachable.
package com.ralletor.bg.core.server.gen.db;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public abstract class DB_TCFG
{
	protected JButton iSyncBtn;
	protected JPanel iPanel;

	private String iCfgPath;
	private String iTitle;

	/**
	 * @param aCfgPath where the configuration server keeps the database settings
	 * @param aTitle the name the panel shows
	 */
	protected DB_TCFG(String aCfgPath, String aTitle)
	{
		iCfgPath = aCfgPath;
		iTitle = aTitle;
		iSyncBtn = new JButton("Sync");
		iPanel = new JPanel(new BorderLayout());
	}

	protected abstract JPanel CreateConfigPanel();

	/**
	 * A tab pane with one tab, titled by the panel's name, telling where the settings are kept.
	 */
	protected JTabbedPane CreateDefaultTabPane()
	{
		JTabbedPane tp = new JTabbedPane();
		JPanel p = new JPanel(new BorderLayout());
		p.add(BorderLayout.CENTER, new JLabel("Database settings: " + iCfgPath));
		p.add(BorderLayout.SOUTH, iSyncBtn);
		tp.addTab(iTitle, p);
		return tp;
	}

	/**
	 * Saves the panel's settings on the configuration server.
	 * @throws Exception always: the configuration server cannot be reached
	 */
	protected void Consolidate() throws Exception
	{
		throw new Exception("Configuration server could not be reached: " + iCfgPath + " not saved.");
	}

	/**
	 * Has the server aServer stopped with aStopCmd and started with aStartCmd.
	 * @throws Exception always: the server cannot be reached
	 */
	protected void RestartServer(String aServer, String aStopCmd, String aStartCmd) throws Exception
	{
		throw new Exception("Server " + aServer + " could not be reached (call " + aStopCmd + ").");
	}
}
