package com.ralletor.bg.core.server.utl.hf;

/**
 * The exception thrown when we tried to unregister or call a hook function
 * that was not registered.
 */
public class HF_ENotExistException extends HF_EException {
/**
 * HF_ENotExistExcpetion default constructor
 */
	public HF_ENotExistException() {
		super();
	}
/**
 * HF_ENotExistExcpetion constructor
 * @param 	szString		Identification string
 */
	public HF_ENotExistException(String szString) {
		super(szString);
	}
}
