/*
 * Stand-in for Kettle 4's KettleException.
 */
package org.pentaho.di.core.exception;

/**
 * This stub has only two constructors; Kettle's class also takes a cause alone, or nothing.
 */
public class KettleException extends Exception {
	private static final long serialVersionUID = 1L;

	public KettleException(String message) {
		super(message);
	}

	public KettleException(String message, Throwable cause) {
		super(message, cause);
	}
}
