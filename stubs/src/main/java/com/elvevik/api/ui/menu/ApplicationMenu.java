/* Stand-in for the host platform: an entry of the application's menu. */
package com.elvevik.api.ui.menu;

import java.util.Collection;

import org.pf4j.ExtensionPoint;

public interface ApplicationMenu extends ExtensionPoint {
	String getI18n();
	String getBundle();
	String getPath();
	Collection<String> getPermissions();
	String getIcon();
	String getIconGroup();
	String getParent();
	String getUuid();
	Integer weight();
	boolean isVisible();
}
