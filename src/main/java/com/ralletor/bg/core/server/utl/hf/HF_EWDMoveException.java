package com.ralletor.bg.core.server.utl.hf;

/**
 * The exception thrown when we tried to move an HF_TBWR twice.
 */
public class HF_EWDMoveException extends HF_EException {
	/**
	 * Constructor for the HF_EWDMoveEException class.
	 */
	public HF_EWDMoveException() {
		super();
	}
	/**
	 * Constructor for the HF_EWDMoveException class.
	 * @param szString Identifier description for exception
	 */
	public HF_EWDMoveException(String szString) {
		super(szString);
	}	
}
