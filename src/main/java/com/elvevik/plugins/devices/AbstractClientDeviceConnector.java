/*
 * Tracks which devices have open SSH session channels. createSessionFactory wraps the subclass's
 * factory in a MonitoringSessionFactory, which registers itself as a listener on each session it
 * creates. Its open and close callbacks add and remove the channel in the static list and the
 * per-device map, and isActive reads that map. Both collections are static, so all connector
 * instances share them, and every access locks on activeSessions.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.plugins.term.SshSessionFactory;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractClientDeviceConnector extends AuthenticatedService implements SSHDeviceConnector {

	protected final static String ATTRIBUTE_SESSION = "trackingSession";
	
	/**
	 * Guarded, together with activeSessionsByDevice, by synchronizing on this list.
	 */
	static List<Channel> activeSessions = new ArrayList<>();
	/**
	 * Keyed by device UUID; a device's entry is removed once its last channel closes.
	 */
	static Map<String,List<Channel>> activeSessionsByDevice = new HashMap<>();
	
	@Override
	public SshSessionFactory createSessionFactory(SSHDevice ssh) {
		return new MonitoringSessionFactory(doCreateSessionFactory(ssh), ssh);
	}

	protected abstract SshSessionFactory doCreateSessionFactory(SSHDevice ssh);

	@Override
	public boolean isActive(SSHDevice device) {
		synchronized(activeSessions) { 
			// Example: two channels opened for one device give a list of size 2; after both close
			// the key is gone and this returns false.
			List<Channel> sessions = activeSessionsByDevice.get(device.getUuid());
			if(Objects.nonNull(sessions)) { 
				return sessions.size() > 0; 
			} 
			return false;
		}
	}

	@Override
	public void validateConnection(SSHDevice device) throws IOException, SshException {
	}
	
	class MonitoringSessionFactory implements SshSessionFactory, ChannelEventListener {
		
		SshSessionFactory fact;
		SSHDevice device;
		
		public MonitoringSessionFactory(SshSessionFactory fact, SSHDevice device) {
			super();
			this.fact = fact;
			this.device = device;
		}

		@Override
		public SessionChannelNG createSession(SshConnection con) {
			SessionChannelNG session = fact.createSession(con);
			// Only sessions made through this wrapper's createSession are tracked, because this
			// listener is what feeds the shared collections.
			session.addEventListener(this);
			return session;
		}

		@Override
		public String getConnectionInfo() {
			return fact.getConnectionInfo();
		}

		@Override
		public void onChannelOpen(Channel channel) {
			synchronized(activeSessions) {  
				channel.setAttribute(ATTRIBUTE_SESSION, channel);
				activeSessions.add(channel);
				// getOrDefault plus put creates the list for a device's first channel and reuses
				// it afterwards.
				List<Channel> channels = activeSessionsByDevice.getOrDefault(device.getUuid(), new ArrayList<>());
				channels.add(channel);
				activeSessionsByDevice.put(device.getUuid(), channels);
			}
		}

		@Override
		public void onChannelClose(Channel channel) {
			synchronized(activeSessions) {  
				activeSessions.remove(channel);
				List<Channel> channels = activeSessionsByDevice.get(device.getUuid());
				if(Objects.nonNull(channels)) {
					channels.remove(channel);
					if(channels.size() == 0) { 
						activeSessionsByDevice.remove(device.getUuid());
					}
				}
			}
		}

		@Override
		public void onChannelDataIn(Channel channel, ByteBuffer buffer) {
		}

		@Override
		public void onChannelDataOut(Channel channel, ByteBuffer buffer) {
		}

		@Override
		public SshConnection getConnection() throws IOException, SshException {
			return fact.getConnection();
		}
	}
}
