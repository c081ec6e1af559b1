/*
 * Contract for filling SSH client arguments from a device; false means the device does not fit the
 * request.
 */
package com.elvevik.plugins.devices;

import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.server.vsession.VirtualConsole;
import com.sshtools.vsession.commands.ssh.SshClientArguments;

import java.io.IOException;

public interface SSHDeviceResolver {

	boolean resolveDeviceOptions(SSHDevice device, SshClientArguments arguments, VirtualConsole console) throws IOException, InvalidPassphraseException;
	
}
