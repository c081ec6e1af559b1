/* Stand-in for the host platform: a page built from its own HTML resource, <uri>.html beside its class. */
package com.elvevik.api.ui;

import com.elvevik.api.app.I18N;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.ExtensionPoint;

public abstract class AuthenticatedPage implements ExtensionPoint {

	/** Fills each element with a data-i18n key from the bundle named by its data-bundle. */
	protected void generateAuthenticatedContent(Document document) throws IOException {
		for (var element : document.select("[data-i18n]")) {
			element.text(I18N.getResource(element.attr("data-bundle"), element.attr("data-i18n")));
		}
	}

	public abstract String getUri();

	public void render(Document document) throws IOException {
		generateAuthenticatedContent(document);
	}
}
