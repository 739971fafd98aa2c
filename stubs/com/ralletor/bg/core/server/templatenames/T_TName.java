// Stand-in for the outside workflow-server product: template names; Resolve replaces each <name/> tag of a defined name by its value.
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class T_TName
{
	/** Kind of a template name: a plain name. */
	public static final int sName = 1;
	/** Storage of a template name: a value in this table. */
	public static final int sTable = 2;

	// a template tag: <name/>
	private static final Pattern sTag = Pattern.compile("<([^<>/\\s]+)/>");
	// a URL scheme of two or more characters (one letter followed by ':' is a drive)
	private static final Pattern sScheme = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]+:");

	// defined name -> its value ("" until one is set)
	private Hashtable<String, String> iValues = new Hashtable<String, String>();

	public T_TName()
	{
	}

	/**
	 * Defines aName so SetValue can give it a value; aKind and aStorage are sName and sTable here.
	 */
	public void Define(String aName, int aKind, int aStorage)
	{
		if (!iValues.containsKey(aName))
			iValues.put(aName, "");
	}

	/**
	 * @throws IllegalArgumentException when aName was not defined
	 */
	public void SetValue(String aName, String aValue)
	{
		if (!iValues.containsKey(aName))
			throw new IllegalArgumentException("Template name not defined:" + aName);
		iValues.put(aName, aValue);
	}

	/**
	 * aText with each <name/> tag of a defined name replaced by its value; other tags stay. Null
	 * gives null.
	 */
	public String Resolve(String aText)
	{
		if (aText == null)
			return null;
		Matcher m = sTag.matcher(aText);
		StringBuffer sb = new StringBuffer(aText.length() + 32);
		while (m.find())
		{
			String value = iValues.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement((value != null) ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * True when aText holds no <name/> tag (null counts as resolved).
	 */
	public static boolean IsFullyResolved(String aText)
	{
		return (aText == null) || !sTag.matcher(aText).find();
	}

	/**
	 * The URL of a resolved location: a URL (scheme:...) gets its special characters escaped, a
	 * file path (local, drive or //host/share) becomes a file URL.
	 */
	public static BG_TURL AsURL2(String aLocation) throws Exception
	{
		Matcher m = sScheme.matcher(aLocation);
		if (m.find())
			return new BG_TURL(m.group() + BG_TURL.ToHex(aLocation.substring(m.end())));
		return BG_TURL.LocalToBG_TURL(aLocation);
	}
}
