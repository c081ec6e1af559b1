/* Stand-in for the host platform: a redirect to one of the stand-in's object pages. */
package com.elvevik.api.ui;

public class UpdateRedirect extends UriRedirect {
	private static final long serialVersionUID = 1L;

	public UpdateRedirect(String resourceKey, String uuid) {
		super("/app/ui/update/" + resourceKey + "/" + uuid);
	}
}
