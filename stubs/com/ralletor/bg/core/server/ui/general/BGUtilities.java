// Stand-in for the outside workflow-server product's UI library: small Swing helpers.
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public final class BGUtilities
{
	private BGUtilities()
	{
	}

	/**
	 * The Frame that holds aComponent, or null. A popup menu leads on to the component that
	 * opened it, so a menu item finds the frame of its menu bar.
	 */
	public static Frame FrameForComponent(Component aComponent)
	{
		Component lC = aComponent;
		while (lC != null && !(lC instanceof Frame))
			lC = (lC instanceof JPopupMenu) ? ((JPopupMenu) lC).getInvoker() : lC.getParent();
		return (Frame) lC;
	}

	/**
	 * Shows the wait cursor over the whole window of aPanel.
	 */
	public static void setGlobalBusyOn(JPanel aPanel)
	{
		SetCursor(aPanel, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void setGlobalBusyOff(JPanel aPanel)
	{
		SetCursor(aPanel, Cursor.getDefaultCursor());
	}

	private static void SetCursor(JPanel aPanel, Cursor aCursor)
	{
		Component lTop = SwingUtilities.getRoot(aPanel);
		if (lTop == null)
			lTop = aPanel;
		lTop.setCursor(aCursor);
	}
}
