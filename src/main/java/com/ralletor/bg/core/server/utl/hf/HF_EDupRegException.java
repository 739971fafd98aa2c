package com.ralletor.bg.core.server.utl.hf;

/**
 * The exception thrown when we tried to register a hook function twice.
 */
public class HF_EDupRegException extends HF_EException {
	/**
	 * Constructor for the HF_EDupRegException class.
	 */
	public HF_EDupRegException() {
		super();
	}
	/**
	 * Constructor for the HF_EDupRegException class.
	 * @param szString Identifier description for exception
	 */
	public HF_EDupRegException(String szString) {
		super(szString);
	}
}
