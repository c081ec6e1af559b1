/*
 * Accepts a server's host key only if it equals one of the keys stored on the SSHClientDevice.
 */
package com.elvevik.plugins.devices;

import com.sshtools.common.knownhosts.HostKeyVerification;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHDeviceHostKeyVerification implements HostKeyVerification {
	
	static Logger log = LoggerFactory.getLogger(SSHDeviceHostKeyVerification.class);
	
	SSHClientDevice device;
	
	SSHDeviceHostKeyVerification(SSHClientDevice device) {
		this.device = device;
	}

	@Override
	public boolean verifyHost(String host, SshPublicKey pk) throws SshException {
		for(String hostkey : device.getHostKeys()) {
			
			try {
				// A stored key that cannot be parsed is logged and skipped, so the remaining keys
				// are still tried.
				SshPublicKey key = SshKeyUtils.getPublicKey(hostkey);
				if(key.equals(pk)) {
					return true;
				}
			} catch (IOException e) {
				log.error("Failed to parse host key", e);
			}
		}
		// Reached when nothing matches, including when the device has no stored keys.
		return false;
	}

}
