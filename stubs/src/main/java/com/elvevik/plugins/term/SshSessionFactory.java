/* Stand-in for the host platform's term plug-in: makes the SSH connection and session a terminal runs on. */
package com.elvevik.plugins.term;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

public interface SshSessionFactory {

	/** Tells a waiting user how far the connection has got. */
	interface ConnectingStateFeedback {
		void update(String state);
	}

	String getConnectionInfo();

	SessionChannelNG createSession(SshConnection con);

	SshConnection getConnection() throws IOException, SshException;

	default SessionChannelNG openSession(SshConnection con, ConnectingStateFeedback feedback,
			ChannelEventListener... listeners) throws IOException, SshException {
		var session = createSession(con);
		for (var listener : listeners) {
			session.addEventListener(listener);
		}
		feedback.update("Opening session");
		con.openChannel(session);
		if (!session.getOpenFuture().waitFor(30000L).isSuccess()) {
			throw new IOException("Could not open a session on " + getConnectionInfo());
		}
		return session;
	}
}
