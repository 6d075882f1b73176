package com.calrolix.lokplatform;

/**
 *	Unchecked exception for problems in the lokPlatform.
 */
public class PlatformException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public PlatformException(String message){
		super(message);
	}

}
