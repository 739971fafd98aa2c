// Stand-in for the outside workflow-server product: file, URL and installation helpers; the installation root is the system property bg.root.
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BG_TUtils
{
	// the file attribute number of "read-only" in SetFileAttribute
	private static final short sAttrReadOnly = 5;
	// characters EncodeRFC2396 leaves as they are (unreserved, reserved and '#'); '%' is kept before two hex digits
	private static final String sURIChars = "-_.!~*'();/?:@&=+$,#";

	private BG_TUtils()
	{
	}

	/**
	 * Sets (aOn) or clears a file attribute; only 5 (read-only) is known here. Never throws: a file
	 * that cannot be changed, or another attribute, gives false.
	 */
	public static boolean SetFileAttribute(File aFile, short aAttr, boolean aOn)
	{
		try
		{
			if (aAttr == sAttrReadOnly)
				return aFile.setWritable(!aOn);
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/**
	 * Escapes as %XX (UTF-8) every character a URI (RFC 2396) may not hold; escapes already in
	 * aURL are kept.
	 */
	public static String EncodeRFC2396(String aURL)
	{
		return BG_TURL.Escape(aURL, sURIChars, true);
	}

	/**
	 * The installation root: the system property bg.root, else the working directory. aJar (the
	 * jar the caller belongs to) is not needed for that.
	 */
	public static String CalcRoot(String aJar)
	{
		return System.getProperty("bg.root", System.getProperty("user.dir"));
	}

	/**
	 * Opens a class-path resource of aLoader, announcing the attempt as aPrefix + aName; null when
	 * there is none.
	 */
	public static InputStream GetResource(ClassLoader aLoader, String aName, String aPrefix)
	{
		System.out.println(aPrefix + aName);
		return aLoader.getResourceAsStream(aName);
	}

	public static boolean RunningOnMac()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Copies aIn over aOut; with aKeepDate the copy also gets aIn's modification time.
	 * @return null when done, else the error message
	 */
	public static String CopyFile(File aIn, File aOut, boolean aKeepDate)
	{
		try
		{
			if (aKeepDate)
				Files.copy(aIn.toPath(), aOut.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			else
				Files.copy(aIn.toPath(), aOut.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return null;
		}
		catch (Throwable t)
		{
			return "Copying " + aIn + " to " + aOut + " failed: " + t;
		}
	}

	public static String ProcessID()
	{
		return Long.toString(ProcessHandle.current().pid());
	}
}
