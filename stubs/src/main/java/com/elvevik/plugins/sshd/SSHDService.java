/* Stand-in for the host platform's sshd plug-in: the shell server, whose engine SSH clients share. */
package com.elvevik.plugins.sshd;

import com.sshtools.server.SshServer;
import com.sshtools.synergy.nio.SshEngine;

public class SSHDService {

	private final SshServer server;

	public SSHDService(SshServer server) {
		this.server = server;
	}

	public SshEngine getEngine() {
		return server.getEngine();
	}
}
