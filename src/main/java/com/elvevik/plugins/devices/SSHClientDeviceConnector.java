/*
 * Connects to SSHClientDevice records by building a session factory whose connection comes lazily
 * from SSHDeviceService.createClient; the base class wraps that factory to track open channels.
 * openSession opens a session channel on a given connection, waits up to 30 seconds for it, and
 * ties the connection's lifetime to the session.
 */
package com.elvevik.plugins.devices;

import com.elvevik.plugins.term.SshSessionFactory;
import com.elvevik.plugins.term.TerminalConnectionServiceImpl;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SSHClientDeviceConnector extends AbstractClientDeviceConnector {

	static Logger log = LoggerFactory.getLogger(TerminalConnectionServiceImpl.class);
	
	public final static String VALIDATING_HOST_KEY = "toBeTrusted";
	
	@Autowired
	private SSHDeviceService deviceService;
	
	@Override
	protected SshSessionFactory doCreateSessionFactory(SSHDevice ssh) {
		SSHClientDevice device = (SSHClientDevice) ssh;
		return new SshSessionFactory() {

			// Cached after the first getConnection call, so one factory reuses a single client
			// connection.
			SshConnection con;
			
			@Override
			public String getConnectionInfo() {
				return String.format("%s on %s", device.getUsername(), 
						device.getHostToConnect());
			}

			@Override
			public SessionChannelNG openSession(SshConnection con, ConnectingStateFeedback feedback, ChannelEventListener... listeners) throws IOException, SshException {
				SessionChannelNG session = createSession(con);
				// Caller listeners are added before the channel is opened, so they also see the
				// open event.
				Arrays.asList(listeners).forEach(l->session.addEventListener(l));
				// Closing the session also drops the underlying connection
				session.addEventListener(new ChannelEventListener() {
					
					@Override
					public void onChannelClose(Channel channel) {
						channel.getConnection().disconnect();
					}
				});
				con.openChannel(session);
				// 30000 ms is 30 seconds; on a timeout or a failed open, the connection is dropped
				// and an IOException is thrown.
				session.getOpenFuture().waitFor(30000L);
				if(!session.getOpenFuture().isDoneAndSuccess()) {
					con.disconnect();
					throw new IOException("Timed out waiting for session to open!");
				}
				
				return session;
			}

			@Override
			public SessionChannelNG createSession(SshConnection con) {
				return new SessionChannelNG(con);
			}

			@Override
			public SshConnection getConnection() throws IOException, SshException {
				if(Objects.isNull(con)) {
					con = deviceService.createClient(device, true).getConnection();
				}
				return con;
			}
		};
	}

	@Override
	public void validateConnection(SSHDevice device) throws IOException, SshException {
		// Creating the client is the check: exceptions from createClient propagate, and the client
		// is disconnected straight after.
		deviceService.createClient(device, false).disconnect();
	}
	
}
