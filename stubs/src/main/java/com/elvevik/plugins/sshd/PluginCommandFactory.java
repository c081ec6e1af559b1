/* Stand-in for the host platform's sshd plug-in: a plug-in's shell commands, built for the signed-in user. */
package com.elvevik.plugins.sshd;

import com.elvevik.api.permissions.AccessDeniedException;
import com.sshtools.server.vsession.CommandFactory;
import com.sshtools.server.vsession.ShellCommand;

import org.pf4j.ExtensionPoint;

public interface PluginCommandFactory extends ExtensionPoint {
	CommandFactory<ShellCommand> buildFactory() throws AccessDeniedException;
}
