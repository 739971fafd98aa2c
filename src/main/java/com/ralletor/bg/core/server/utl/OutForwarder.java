package com.ralletor.bg.core.server.utl;

/**
 * Receives each line an OutRedirector reads from the redirected stream.
 */
public interface OutForwarder
{
	/**
	 * Called once for each line read.
	 */
	public void println(String aLine);
}
