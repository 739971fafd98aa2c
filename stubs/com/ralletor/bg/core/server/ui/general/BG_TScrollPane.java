// Stand-in for the outside workflow-server product's UI library: a scroll pane.
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.JScrollPane;

public class BG_TScrollPane extends JScrollPane
{
	public BG_TScrollPane(Component aView)
	{
		super(aView);
	}

	/**
	 * Policy 1 (used on Mac OS X, with a BG_TResizeGripper in the corner) keeps the vertical scroll
	 * bar shown, so the lower right corner is there whenever the horizontal bar is.
	 */
	public void setLowerRightCornerPolicy(int aPolicy)
	{
		if (aPolicy == 1)
			setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
	}
}
