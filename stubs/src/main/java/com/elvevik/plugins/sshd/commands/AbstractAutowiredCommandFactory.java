/* Stand-in for the host platform's sshd plug-in: a command factory whose commands get their @Autowired fields. */
package com.elvevik.plugins.sshd.commands;

import com.elvevik.api.permissions.User;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.vsession.CommandFactory;
import com.sshtools.server.vsession.ShellCommand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class AbstractAutowiredCommandFactory extends CommandFactory<ShellCommand> {

	@Autowired
	private ApplicationContext context;

	/** Installs the command only when the current user holds the permission. */
	protected void tryCommand(String name, Class<? extends ShellCommand> command, String permission) {
		if (User.current().hasPermission(permission)) {
			installCommand(name, command);
		}
	}

	@Override
	protected void configureCommand(ShellCommand command, SshConnection con) {
		context.getAutowireCapableBeanFactory().autowireBean(command);
	}
}
