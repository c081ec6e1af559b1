/* Stand-in for the host platform: the web request this thread serves. */
package com.elvevik.api.servlet;

import jakarta.servlet.http.HttpServletRequest;

public class Request {

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

	public static void set(HttpServletRequest request) {
		CURRENT.set(request);
	}

	public static HttpServletRequest get() {
		return CURRENT.get();
	}

	public static boolean isAvailable() {
		return CURRENT.get() != null;
	}
}
