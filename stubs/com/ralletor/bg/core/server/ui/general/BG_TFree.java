// Stand-in for the outside workflow-server product's UI library: frees a component tree.
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenu;

public final class BG_TFree
{
	private BG_TFree()
	{
	}

	/**
	 * Walks the component tree below aObject, children first, and calls BGFree() on every
	 * BG_IFreeable, aObject included. The items of a JMenu live in its popup menu, not among its
	 * children, so they are walked through getMenuComponents().
	 */
	public static void BGFree(Object aObject)
	{
		Component[] lChildren = null;
		if (aObject instanceof JMenu)
			lChildren = ((JMenu) aObject).getMenuComponents();
		else if (aObject instanceof Container)
			lChildren = ((Container) aObject).getComponents();
		if (lChildren != null)
		{
			for (int i = 0; i < lChildren.length; i++)
				BGFree(lChildren[i]);
		}
		if (aObject instanceof BG_IFreeable)
			((BG_IFreeable) aObject).BGFree();
	}
}
