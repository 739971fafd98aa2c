package com.ralletor.bg.core.server.utl.hf;

/**
 * The exception thrown when we caught a thread hang in the HF_TWatchDog.
 */
public class HF_EWDException extends HF_EException {
	/**
	 * Constructor for the HF_EWDException class.
	 */
	public HF_EWDException() {
		super();
	}
	/**
	 * Constructor for the HF_EWDException class.
	 * @param szString Identifier description for exception
	 */
	public HF_EWDException(String szString) {
		super(szString);
	}
}
