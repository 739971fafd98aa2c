// Stand-in for the outside workflow-server product: stream exception; MessageFrom makes an alert text from an exception.
package com.ralletor.bg.core.server.bgtypes;

public class BG_TStreamException extends Exception
{
	/**
	 * The prefix followed by the exception's message, or by the exception itself when it has no message.
	 */
	public static String MessageFrom(String aPrefix, Exception aExc)
	{
		String msg = aExc.getMessage();
		return aPrefix + ((msg != null) ? msg : aExc.toString());
	}
}
