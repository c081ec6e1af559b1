/* Stand-in for the host platform: reads i18n/<bundle>.properties from the host and the plug-ins. */
package com.elvevik.api.app;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

	public static String getResource(String bundle, String key) {
		for (var context : App.CONTEXTS) {
			try {
				return ResourceBundle.getBundle("i18n/" + bundle, Locale.ROOT, context.getClassLoader()).getString(key);
			} catch (MissingResourceException e) {
				// try the next context
			}
		}
		return key;
	}
}
