/* Stand-in for the host platform: names the permissions of a resource. */
package com.elvevik.api.permissions;

public class PermissionUtils {

	public static String getReadPermission(String resourceKey) {
		return resourceKey + ".read";
	}

	public static String getReadWritePermission(String resourceKey) {
		return resourceKey + ".readWrite";
	}
}
