/*
 * Unchecked exception that keeps its own copy of the message; the no-argument form makes
 * getMessage return null.
 */
package com.ixrotor.mda.exception;

public class MDAException extends RuntimeException {

	private static final long serialVersionUID = 5873362146514885495L;
	private String message;

	public MDAException() {
	}

	public MDAException(String msg) {
		super(msg);
		this.message = msg;
	}

	public String getMessage() {
		return this.message;
	}

}
