// Stand-in for the outside workflow-server product's UI library: message dialogs.
package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Shows a message dialog over aParent (null: centred on the screen). The text may be a Loc key; it
 * is translated, and a text that is no key is shown as it is. The dialog is shown on the Swing
 * event thread; called from another thread, the caller does not wait for it.
 */
public final class Msg
{
	private static Logger sLogger = Logger.getLogger(Msg.class);

	private Msg()
	{
	}

	public static void error(Component aParent, String aText)
	{
		String lText = Loc.translate(aText);
		sLogger.error(lText);
		Show(aParent, lText, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void info(Component aParent, String aText)
	{
		String lText = Loc.translate(aText);
		sLogger.info(lText);
		Show(aParent, lText, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	private static void Show(final Component aParent, final String aText, final String aTitle, final int aType)
	{
		Runnable lShow = new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(aParent, aText, aTitle, aType);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			lShow.run();
		else
			SwingUtilities.invokeLater(lShow);
	}
}
