// Stand-in for the outside workflow-server product's UI library: the grip drawn in a scroll pane corner.
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public class BG_TResizeGripper extends JComponent
{
	public BG_TResizeGripper()
	{
		setPreferredSize(new Dimension(15, 15));
	}

	/**
	 * Three diagonal lines in the lower right.
	 */
	protected void paintComponent(Graphics aG)
	{
		int lW = getWidth();
		int lH = getHeight();
		aG.setColor(getForeground());
		for (int i = 4; i <= 12; i += 4)
			aG.drawLine(lW - i, lH - 1, lW - 1, lH - i);
	}
}
