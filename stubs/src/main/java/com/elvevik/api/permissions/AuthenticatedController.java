/* Stand-in for the host platform: base of web controllers; the user comes from the request's sign-in. */
package com.elvevik.api.permissions;

import org.pf4j.ExtensionPoint;

import jakarta.servlet.http.HttpServletRequest;

public abstract class AuthenticatedController implements ExtensionPoint {

	public static final String USER_ATTRIBUTE = "user";

	protected void setupUserContext(HttpServletRequest request) {
		User.setCurrent((User) request.getAttribute(USER_ATTRIBUTE));
	}

	protected void clearUserContext() {
		User.setCurrent(null);
	}
}
