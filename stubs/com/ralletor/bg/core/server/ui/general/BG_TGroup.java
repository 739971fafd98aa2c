// Stand-in for the outside workflow-server product's UI library: a titled group panel.
package com.ralletor.bg.core.server.ui.general;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class BG_TGroup extends JPanel
{
	public BG_TGroup(String aTitle)
	{
		setBorder(BorderFactory.createTitledBorder(aTitle));
	}
}
