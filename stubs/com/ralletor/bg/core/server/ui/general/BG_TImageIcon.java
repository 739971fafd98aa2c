// Stand-in for the outside workflow-server product's UI library: loads the icon art by name.
package com.ralletor.bg.core.server.ui.general;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public final class BG_TImageIcon
{
	private static Logger sLogger = Logger.getLogger(BG_TImageIcon.class);
	private static final String[] sExtensions = {".png", ".gif"};

	private BG_TImageIcon()
	{
	}

	/**
	 * The icon from the class-path resource images/&lt;aName&gt;.png or .gif; where the art is
	 * missing, a blank (transparent) 16x16 placeholder.
	 */
	public static ImageIcon LoadImageFor(String aName)
	{
		for (int i = 0; i < sExtensions.length; i++)
		{
			URL lURL = BG_TImageIcon.class.getClassLoader().getResource("images/" + aName + sExtensions[i]);
			if (lURL != null)
				return new ImageIcon(lURL);
		}
		sLogger.debug("No art for " + aName + ", using a blank placeholder");
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
