/*
 * Adds a plugin menu entry that links to the SSH device search page and sits under the parent menu
 * with the fixed UUID returned below. It requires the "users.login" permission and is shown only
 * while the "Devices" feature is enabled.
 */
package com.elvevik.plugins.devices.menu;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.menu.ApplicationMenu;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DevicesMenu implements ApplicationMenu {

	@Autowired
	private App applicationService; 
	
	@Override
	public String getI18n() {
		return "sshDevice.names";
	}

	@Override
	public String getBundle() {
		return "sshDevice";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/sshDevices";
	}

	@Override
	public Collection<String> getPermissions() {
		return Arrays.asList("users.login");
	}

	@Override
	public String getIcon() {
		return "fa-terminal";
	}

	@Override
	public String getIconGroup() {
		return "fa-solid";
	}

	@Override
	public String getParent() {
		return "1ae34d5c-c6cd-4f53-be7a-3c23898390f7";
	}

	@Override
	public String getUuid() {
		return "f5f67552-ef22-4f87-ba28-fff63437a1e7";
	}

	@Override
	public Integer weight() {
		return 9999;
	}

	/**
	 * The feature service is fetched and queried on every call, so visibility follows the current
	 * state of the "Devices" feature rather than a cached value.
	 */
	@Override
	public boolean isVisible() {
		return applicationService.
				getBean(FeatureEnablementService.class).isEnabled("Devices");
	}

}
