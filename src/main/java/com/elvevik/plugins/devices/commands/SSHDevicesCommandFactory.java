/*
 * A plugin extension that builds the shell command set for SSH devices. The device commands are
 * added with the read or read-write permission on "sshDevice" that each needs. The ssh and sftp
 * client commands are installed with no permission attached. The ssh destinations can then be
 * resolved against stored devices.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionUtils;
import com.elvevik.plugins.sshd.PluginCommandFactory;
import com.elvevik.plugins.sshd.commands.AbstractAutowiredCommandFactory;
import com.sshtools.server.vsession.CommandFactory;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.commands.sftp.SftpClientCommand;
import com.sshtools.vsession.commands.ssh.SshClientCommand;

import org.pf4j.Extension;

@Extension
public class SSHDevicesCommandFactory extends AbstractAutowiredCommandFactory implements PluginCommandFactory {

	@Override
	public CommandFactory<ShellCommand> buildFactory() throws AccessDeniedException {
		// Listing needs only read permission; creating and assigning need read-write.
		tryCommand("devices", SSHDevices.class, PermissionUtils.getReadPermission("sshDevice"));
		tryCommand("create-device", CreateSSHDevices.class, PermissionUtils.getReadWritePermission("sshDevice"));
		tryCommand("device-assign-role", AssignSSHDeviceRole.class, PermissionUtils.getReadWritePermission("sshDevice"));
		tryCommand("device-assign-user", AssignSSHDeviceUser.class, PermissionUtils.getReadWritePermission("sshDevice"));
		
		// These client commands are installed without any permission requirement.
		installCommand("ssh", SshClientCommand.class);
		installCommand("sftp", SftpClientCommand.class);
		
		return this;
	}
}
