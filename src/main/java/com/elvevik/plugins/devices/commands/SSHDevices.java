/*
 * Lists SSH devices as a fixed-width table showing name, device info and localized device type.
 * Users with administration permission see every device. The AccessDeniedException from the
 * permission check makes everyone else see only the devices assigned to them.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.api.app.I18N;
import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.sshd.commands.AbstractTenantAwareCommand;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class SSHDevices extends AbstractTenantAwareCommand {

	@Autowired
	AssignableObjectDatabase<SSHDevice> deviceDatabase;
	
	public SSHDevices() {
		super("devices", "SSH Devices", 
				"devices", 
				"List SSH Devices");
	}

	@Override
	protected void doRun(String[] args, VirtualConsole console)
			throws IOException, PermissionDeniedException, UsageException {
		
		console.println(
				String.format("%-35s %-20s %s", 
						"Name",
						"Target",
						"Account"));
		console.println(
				String.format("%-35s %-20s %s", 
						"----",
						"------",
						"-------"));
		
		Iterable<SSHDevice> proxies;
		try {
			/* Administrators see every device, everyone else only their assigned ones */
			assertAdministrationPermission();
			proxies = deviceDatabase.getObjects(SSHDevice.class);
		} catch(AccessDeniedException ade) {
			proxies = deviceDatabase.getAssignedObjects(SSHDevice.class, getCurrentUser());
		}
		for(var proxy : proxies) {
			console.println(
					String.format("%-35s %-20s %s", 
							proxy.getName(),
							proxy.getDeviceInfo(),
							I18N.getResource(proxy.getResourceKey(), "deviceType.name")));
		}
	}
}
