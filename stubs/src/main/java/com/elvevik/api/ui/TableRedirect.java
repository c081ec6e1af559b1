/* Stand-in for the host platform: a redirect to one of the stand-in's object pages. */
package com.elvevik.api.ui;

public class TableRedirect extends UriRedirect {
	private static final long serialVersionUID = 1L;

	public TableRedirect(String resourceKey) {
		super("/app/ui/search/" + resourceKey);
	}
}
