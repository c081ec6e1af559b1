/* Stand-in for the host platform: the current user lacks a permission. */
package com.elvevik.api.permissions;

public class AccessDeniedException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
