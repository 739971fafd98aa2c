package com.ralletor.bg.core.server.utl.hf;

/** 
 * Base class for all exceptions thrown by low level application. 
 * Only extensions of this class can be thrown.
 */
public class HF_EException extends Exception{
/**
 * HF_EExcpetion default constructor
 */
	public HF_EException() {
		super();
	}
/**
 * HF_EException constructor
 * @param 	szString		Identification string
 */
	public HF_EException(String szString) {
		super(szString);
	}
}
