// Stand-in for the outside workflow-server product: a URL value (hex-escaped, e.g. file:///dir/a%20b) with local-name conversions.
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class BG_TURL implements Serializable
{
	private static final String sFileProto = "file:";
	// characters ToHex leaves as they are; everything else is written as %XX of its UTF-8 bytes
	private static final String sPlain = "-_.!~*'()/:@&=+$,;";

	private String iURL;

	/**
	 * aURL is a URL with a scheme ("file:", "http:", ...), its special characters already hex-escaped.
	 */
	public BG_TURL(String aURL) throws MalformedURLException
	{
		if (SchemeEnd(aURL) < 0)
			throw new MalformedURLException("not a URL:" + aURL);
		iURL = aURL;
	}

	/**
	 * The URL of a local path: file:///dir/name for a local path, file://host/share/name for a UNC path.
	 */
	public static BG_TURL LocalToBG_TURL(String aPath) throws MalformedURLException
	{
		String path = aPath.replace('\\', '/');
		if (!path.startsWith("//"))
		{
			path = new File(aPath).getAbsolutePath().replace('\\', '/');
			if (!path.startsWith("/"))
				path = "/" + path;
			path = "//" + path;
		}
		return new BG_TURL(sFileProto + ToHex(path));
	}

	/**
	 * Escapes as %XX (UTF-8) every character other than letters, digits and -_.!~*'()/:@&=+$,;
	 */
	public static String ToHex(String aStr)
	{
		return Escape(aStr, sPlain, false);
	}

	/**
	 * Escapes as %XX (UTF-8) every character other than letters, digits and those in aPlain; with
	 * aKeepEscapes a '%' before two hex digits is kept.
	 */
	static String Escape(String aStr, String aPlain, boolean aKeepEscapes)
	{
		StringBuilder sb = new StringBuilder(aStr.length() + 16);
		byte[] bytes = aStr.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xFF;
			boolean keep = (c < 0x80) && (Character.isLetterOrDigit(c) || aPlain.indexOf(c) >= 0);
			if (aKeepEscapes && c == '%')
				keep = (i + 2 < bytes.length) && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
			if (keep)
				sb.append((char)c);
			else
			{
				sb.append('%');
				sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
				sb.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * Turns each %XX back into its character: with aUTF8 the escaped bytes are read as UTF-8, else each
	 * one is a character of its own. A '%' not followed by two hex digits stays as it is.
	 */
	public static String FromHex(String aStr, boolean aUTF8)
	{
		StringBuilder sb = new StringBuilder(aStr.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < aStr.length())
		{
			char c = aStr.charAt(i);
			int hi = (c == '%') ? HexAt(aStr, i + 1) : -1;
			if (c == '%' && hi >= 0)
			{
				bytes.write(hi);
				i += 3;
			}
			else
			{
				Flush(sb, bytes, aUTF8);
				sb.append(c);
				i++;
			}
		}
		Flush(sb, bytes, aUTF8);
		return sb.toString();
	}

	private static int HexAt(String aStr, int aPos)
	{
		if (aPos + 1 >= aStr.length())
			return -1;
		int hi = Character.digit(aStr.charAt(aPos), 16);
		int lo = Character.digit(aStr.charAt(aPos + 1), 16);
		return (hi < 0 || lo < 0) ? -1 : (hi << 4) | lo;
	}

	private static void Flush(StringBuilder aSb, ByteArrayOutputStream aBytes, boolean aUTF8)
	{
		if (aBytes.size() > 0)
		{
			aSb.append(new String(aBytes.toByteArray(), aUTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
			aBytes.reset();
		}
	}

	/**
	 * The local file name of a file URL: file:///dir/x and file:/dir/x give /dir/x (C:\dir\x for
	 * file:///C:/dir/x on Windows); file://host/share/x gives the UNC name \\host\share\x.
	 */
	public String LocalName() throws MalformedURLException
	{
		String host = Host();
		String path = Path();
		if (host != null)
			return ("//" + host + path).replace('/', File.separatorChar);
		if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':')
			path = path.substring(1); // "/C:/dir" is the drive path "C:/dir"
		return path.replace('/', File.separatorChar);
	}

	/**
	 * With aUNC, the name as seen from other machines: \\host\path, where a local file gets this
	 * machine's name and a drive "C:" the share "C$". Without aUNC, LocalName().
	 */
	public String LocalName(boolean aUNC) throws Exception
	{
		if (!aUNC)
			return LocalName();
		String host = Host();
		String path = Path();
		if (host == null)
		{
			host = InetAddress.getLocalHost().getHostName();
			if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':')
				path = "/" + path.charAt(1) + "$" + path.substring(3);
		}
		return ("\\\\" + host + path.replace('/', '\\'));
	}

	// host of a file URL, null when local (no authority, empty or "localhost")
	private String Host() throws MalformedURLException
	{
		String rest = FileRest();
		if (!rest.startsWith("//"))
			return null;
		int end = rest.indexOf('/', 2);
		String host = (end < 0) ? rest.substring(2) : rest.substring(2, end);
		return (host.length() == 0 || host.equalsIgnoreCase("localhost")) ? null : host;
	}

	// the decoded path of a file URL, after any authority
	private String Path() throws MalformedURLException
	{
		String rest = FileRest();
		if (rest.startsWith("//"))
		{
			int end = rest.indexOf('/', 2);
			rest = (end < 0) ? "/" : rest.substring(end);
		}
		return FromHex(rest, true);
	}

	private String FileRest() throws MalformedURLException
	{
		if (!iURL.regionMatches(true, 0, sFileProto, 0, sFileProto.length()))
			throw new MalformedURLException("not a file URL:" + iURL);
		return iURL.substring(sFileProto.length());
	}

	public URI ToURI() throws Exception
	{
		return new URI(iURL);
	}

	/**
	 * The URL with its escapes undone, for display and for building template locations.
	 */
	public String toString2()
	{
		return FromHex(iURL, true);
	}

	@Override
	public String toString()
	{
		return iURL;
	}

	@Override
	public boolean equals(Object aObj)
	{
		return (aObj instanceof BG_TURL) && ((BG_TURL)aObj).iURL.equals(iURL);
	}

	@Override
	public int hashCode()
	{
		return iURL.hashCode();
	}

	// index of the ':' ending the scheme (two or more letters, so "C:" is no scheme), or -1
	private static int SchemeEnd(String aStr)
	{
		int colon = aStr.indexOf(':');
		if (colon < 2)
			return -1;
		for (int i = 0; i < colon; i++)
		{
			char c = aStr.charAt(i);
			if (!(Character.isLetter(c) || (i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.'))))
				return -1;
		}
		return colon;
	}
}
