/* Stand-in for the host platform: builds page elements. */
package com.elvevik.api.ui;

import com.elvevik.api.app.I18N;

import org.jsoup.nodes.Element;

public class Html {

	public static Element div() {
		return new Element("div");
	}

	public static Element i(String... classes) {
		return new Element("i").addClass(String.join(" ", classes));
	}

	public static Element span(String text) {
		return new Element("span").text(text);
	}

	public static Element i18n(String bundle, String key) {
		return span(I18N.getResource(bundle, key));
	}
}
