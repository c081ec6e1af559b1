/* Stand-in for the host platform: shared helpers. */
package com.elvevik.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Utils {

	public static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
