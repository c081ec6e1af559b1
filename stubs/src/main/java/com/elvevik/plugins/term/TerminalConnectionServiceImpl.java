/* Stand-in for the host platform's term plug-in: a terminal opens one session on its factory's connection. */
package com.elvevik.plugins.term;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TerminalConnectionServiceImpl implements TerminalConnectionService {

	private final Map<String, SshSessionFactory> factories = new ConcurrentHashMap<>();
	private final Map<String, SessionChannelNG> sessions = new ConcurrentHashMap<>();

	@Override
	public String registerConnection(SshSessionFactory factory) {
		var id = UUID.randomUUID().toString();
		factories.put(id, factory);
		return id;
	}

	/** Opens the terminal's session, once, with a shell on a pseudo terminal. */
	public synchronized SshSessionFactory open(String id) throws IOException, SshException {
		var factory = factories.get(id);
		if (factory == null) {
			throw new IOException("No terminal " + id);
		}
		if (!sessions.containsKey(id)) {
			var session = factory.openSession(factory.getConnection(), state -> { });
			session.allocatePseudoTerminal("xterm").waitForever();
			session.startShell().waitForever();
			sessions.put(id, session);
		}
		return factory;
	}

	@Override
	public void disconnect(String id) {
		factories.remove(id);
		var session = sessions.remove(id);
		if (session != null) {
			session.close();
		}
	}
}
