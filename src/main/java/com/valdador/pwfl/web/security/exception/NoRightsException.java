/*
 * Unchecked exception for missing rights, with an optional message.
 */
package com.valdador.pwfl.web.security.exception;

public class NoRightsException extends RuntimeException{

	public NoRightsException(){ 		
	}
	
	public NoRightsException(String s){
		super(s);
	}
	
}
