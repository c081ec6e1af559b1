/* Stand-in for the host platform: base of services that act for the signed-in user. */
package com.elvevik.api.permissions;

public abstract class AuthenticatedService {

	protected User getCurrentUser() {
		return User.current();
	}
}
