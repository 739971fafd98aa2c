package com.dorviza.utl.mime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the parts of a MIME multipart body; the boundary reading is done by commons-fileupload.
 * skipPreamble() finds the first part, ReadHeaderFields() gives its header lines,
 * readBodyData(out) copies its body and readBoundary() tells whether another part follows.
 */
public class MultipartStream extends org.apache.commons.fileupload.MultipartStream
{
	/**
	 * @param aBoundary the boundary parameter of the content type, without the leading "--"
	 */
	public MultipartStream(InputStream aIn, byte[] aBoundary)
	{
		// null: no progress listener.
		super(aIn, aBoundary, DEFAULT_BUFSIZE, null);
		// one char per byte, as JDF_TMimeHandler reads the outer header
		setHeaderEncoding("ISO-8859-1");
	}

	/**
	 * Reads the header of the current part; returns its lines without line ends and without the
	 * empty line that ends the header.
	 */
	public String[] ReadHeaderFields() throws IOException
	{
		ArrayList lines = new ArrayList(10);
		// Both CRLF and bare LF line ends are accepted. Empty lines are dropped, which removes the
		// blank line ending the header.
		String[] all = readHeaders().split("\r?\n");
		for (int i = 0; i < all.length; i++)
		{
			if (all[i].length() > 0)
			{
				lines.add(all[i]);
			}
		}
		String[] ret = new String[lines.size()];
		lines.toArray(ret);
		return ret;
	}

	/**
	 * Maps each header name, lower-cased, to a Hashtable that holds the header's main value as a
	 * key (mapped to "") and each parameter's lower-cased name mapped to its value, quotes removed.
	 * "Content-Type: multipart/related; boundary="b1"" gives
	 * content-type -> {multipart/related="", boundary="b1"}. A line starting with a space or tab
	 * continues the line before it. An RFC 2231 parameter such as filename*=UTF-8''a%C3%A4.pdf is
	 * decoded and stored as filename. Lines without a colon are skipped.
	 */
	public static Hashtable ParseHeaderFields(String[] aLines)
	{
		ArrayList fields = new ArrayList(aLines.length);
		for (int i = 0; i < aLines.length; i++)
		{
			String line = aLines[i];
			// A continuation line before any field starts a field of its own. The joined text
			// keeps its leading blank, which the value parsing trims.
			if ((line.startsWith(" ") || line.startsWith("\t")) && fields.size() > 0)
			{
				fields.set(fields.size() - 1, fields.get(fields.size() - 1) + line);
			}
			else
			{
				fields.add(line);
			}
		}
		Hashtable ret = new Hashtable();
		for (int i = 0; i < fields.size(); i++)
		{
			String field = (String) fields.get(i);
			int colon = field.indexOf(':');
			// colon > 0 also skips a line that starts with ':'. A repeated header name keeps only
			// its last value.
			if (colon > 0)
			{
				ret.put(field.substring(0, colon).trim().toLowerCase(), ParseFieldValue(field.substring(colon + 1)));
			}
		}
		return ret;
	}

	/**
	 * Removes aFirst from the start and aLast from the end of aStr where they stand there, e.g.
	 * "<a@b>" gives "a@b".
	 */
	public static String SkipOuterChar(String aStr, char aFirst, char aLast)
	{
		int beg = (aStr.length() > 0 && aStr.charAt(0) == aFirst) ? 1 : 0;
		// end is checked against beg so a one-char string that is both aFirst and aLast, such as
		// "\"", gives "" instead of end < beg.
		int end = (aStr.length() > beg && aStr.charAt(aStr.length() - 1) == aLast) ? aStr.length() - 1 : aStr.length();
		return aStr.substring(beg, end);
	}

	private static Hashtable ParseFieldValue(String aValue)
	{
		Hashtable ret = new Hashtable();
		// split on the semicolons outside quotes
		ArrayList pieces = new ArrayList(5);
		boolean quoted = false;
		int beg = 0;
		for (int i = 0; i < aValue.length(); i++)
		{
			char c = aValue.charAt(i);
			if (c == '"')
			{
				quoted = !quoted;
			}
			else if (c == ';' && !quoted)
			{
				pieces.add(aValue.substring(beg, i).trim());
				beg = i + 1;
			}
		}
		// The text after the last semicolon is always added, so pieces has at least one entry and
		// get(0) cannot fail. An empty value gives "".
		pieces.add(aValue.substring(beg).trim());
		String main = (String) pieces.get(0);
		// An empty main value is not stored, so "; a=b" gives only a.
		if (main.length() > 0)
		{
			ret.put(main, "");
		}
		for (int i = 1; i < pieces.size(); i++)
		{
			String piece = (String) pieces.get(i);
			int eq = piece.indexOf('=');
			// A piece with no '=' or with an empty name is skipped.
			if (eq <= 0)
			{
				continue;
			}
			String name = piece.substring(0, eq).trim().toLowerCase();
			String value = SkipOuterChar(piece.substring(eq + 1).trim(), '"', '"');
			if (name.endsWith("*"))
			{
				// RFC 2231: charset'language'percent-encoded-value
				name = name.substring(0, name.length() - 1);
				int q1 = value.indexOf('\'');
				int q2 = value.indexOf('\'', q1 + 1);
				// q1 > 0 requires a charset. For UTF-8''a%C3%A4.pdf, q1 = 5 and q2 = 6, and
				// "a%C3%A4.pdf" is decoded with UTF-8. URLDecoder also turns '+' into a space.
				if (q1 > 0 && q2 > q1)
				{
					try
					{
						value = URLDecoder.decode(value.substring(q2 + 1), value.substring(0, q1));
					}
					catch (Exception x)
					{
						// unknown charset or bad escape: keep the value as written
					}
				}
			}
			// filename and filename* share the key "filename"; whichever comes later in the line
			// wins.
			ret.put(name, value);
		}
		return ret;
	}
}
