/*
 * Contract for building session factories, reporting open sessions and checking that a device can
 * be reached.
 */
package com.elvevik.plugins.devices;

import com.elvevik.plugins.term.SshSessionFactory;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

public interface SSHDeviceConnector {
	SshSessionFactory createSessionFactory(SSHDevice ssh);
	boolean isActive(SSHDevice device);
	void validateConnection(SSHDevice device) throws IOException, SshException;
}
