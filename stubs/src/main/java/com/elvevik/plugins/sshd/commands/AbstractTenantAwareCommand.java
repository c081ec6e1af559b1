/* Stand-in for the host platform's sshd plug-in: a shell command run for the signed-in user. */
package com.elvevik.plugins.sshd.commands;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.User;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;

public abstract class AbstractTenantAwareCommand extends ShellCommand {

	protected VirtualConsole console;

	protected AbstractTenantAwareCommand(String name, String subsystem, String signature, String description) {
		super(name, subsystem, signature, description);
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException, PermissionDeniedException, UsageException {
		this.console = console;
		doRun(args, console);
	}

	protected abstract void doRun(String[] args, VirtualConsole console)
			throws IOException, PermissionDeniedException, UsageException;

	protected User getCurrentUser() {
		return User.current();
	}

	protected void assertAdministrationPermission() throws AccessDeniedException {
		if (!getCurrentUser().isAdministrator()) {
			throw new AccessDeniedException("Administration permission required");
		}
	}
}
