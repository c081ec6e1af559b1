/* Stand-in for the host platform: no stored object matched. */
package com.elvevik.api.entity;

public class ObjectNotFoundException extends ObjectException {
	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
