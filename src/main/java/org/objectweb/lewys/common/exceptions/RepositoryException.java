package org.objectweb.lewys.common.exceptions;

/**
 * RepositoryException is thrown when the monitoring repository cannot be read or written.
 */
public class RepositoryException extends Exception{

	/**
	 * Creates the exception with its message.
	 */
	public RepositoryException(String message){
		// No cause is kept; callers put the underlying error's text into the message.
		super(message);
	}
}
