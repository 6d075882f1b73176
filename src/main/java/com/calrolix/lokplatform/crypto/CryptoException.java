package com.calrolix.lokplatform.crypto;

/**
 *	An exception class for cryptography specific problems.
 */
public class CryptoException extends Exception{

	private static final long serialVersionUID = 42L;
	
	public CryptoException(){
		super();
	}
	
	public CryptoException(String message){
		super(message);
	}
	
}
