package com.dorviza.utl.mime;

/**
 * Base64 coding; the work is done by net.iharder.Base64.
 */
public class Base64
{
	/**
	 * Decodes (options 0) or encodes (options 1) what is written to it and writes the result to the
	 * wrapped stream; close() flushes the last group and closes the wrapped stream.
	 */
	public static class OutputStream extends net.iharder.Base64.OutputStream
	{
		/**
		 * Without close() the last partial group never reaches aOut.
		 */
		public OutputStream(java.io.OutputStream aOut, int aOptions)
		{
			super(aOut, aOptions);
		}
	}
}
