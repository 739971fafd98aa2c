// Stand-in for the outside workflow-server product's localization: keys translated from class-path bundles.
package com.ralletor.bg.core.server.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Translates keys through the databases added with addDatabase. A database is the class-path bundle
 * &lt;database&gt;.properties (for example "qmon" is qmon.properties). The databases are searched in the
 * order they were added; a key that none of them holds comes back as itself.
 */
public final class Loc
{
	private static Logger sLogger = Logger.getLogger(Loc.class);
	private static final List<ResourceBundle> sDatabases = new ArrayList<ResourceBundle>();

	private Loc()
	{
	}

	/**
	 * Takes the client's context (a locale data folder or the installation root). The databases of
	 * this stand-in come from the class path, so the context is only logged.
	 */
	public static void SetContextProperties(Properties aProperties)
	{
		sLogger.debug("context:" + aProperties);
	}

	/**
	 * Adds the bundle named aDatabase; a missing bundle throws a MissingResourceException.
	 */
	public static synchronized void addDatabase(String aDatabase)
	{
		sDatabases.add(ResourceBundle.getBundle(aDatabase, Locale.getDefault(), Loc.class.getClassLoader()));
	}

	public static synchronized String translate(String aKey)
	{
		if (aKey != null)
		{
			for (ResourceBundle lDatabase : sDatabases)
			{
				if (lDatabase.containsKey(aKey))
					return lDatabase.getString(aKey);
			}
		}
		return aKey;
	}
}
