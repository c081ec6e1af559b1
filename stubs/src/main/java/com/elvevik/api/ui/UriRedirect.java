/* Stand-in for the host platform: thrown to send the browser to another address. */
package com.elvevik.api.ui;

public class UriRedirect extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UriRedirect(String uri) {
		super(uri);
	}

	public String getUri() {
		return getMessage();
	}
}
