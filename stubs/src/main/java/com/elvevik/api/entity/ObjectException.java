/* Stand-in for the host platform: an object operation failed; the web pages show its message. */
package com.elvevik.api.entity;

public class ObjectException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ObjectException(String message) {
		super(message);
	}
}
