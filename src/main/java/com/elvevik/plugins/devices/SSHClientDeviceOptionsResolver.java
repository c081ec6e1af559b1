/*
 * Fills SSH client arguments from an SSHClientDevice: destination, port, login name, an optional
 * private-key identity and the decrypted password. It refuses the device when the caller already
 * asked for a different login name. It also attaches a listener that keeps the console
 * connection's sshClient property pointing at the live proxied connection.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.encrypt.EncryptionService;
import com.sshtools.client.ClientStateListener;
import com.sshtools.client.SshClient;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.vsession.VirtualConsole;
import com.sshtools.vsession.commands.ssh.SshClientArguments;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSHClientDeviceOptionsResolver implements SSHDeviceResolver {

	static Logger log = LoggerFactory.getLogger(SSHClientDeviceOptionsResolver.class);
	
	@Autowired
	private EncryptionService encryptionService;
	
	@Override
	public boolean resolveDeviceOptions(SSHDevice device, SshClientArguments arguments, VirtualConsole console) throws IOException, InvalidPassphraseException {
		SSHClientDevice proxy = (SSHClientDevice) device;
		
		// Example: a requested login admin against device username ops returns false; a blank
		// requested login accepts any device.
		if(!StringUtils.isBlank(arguments.getLoginName()) && !proxy.getUsername().equals(arguments.getLoginName())) {
			return false;
		}
		
		arguments.setDestination(proxy.getHostToConnect());
		arguments.setPort(proxy.getPortToConnect());
		arguments.setLoginName(proxy.getUsername());
		
		if(StringUtils.isNotBlank(proxy.getPrivateKey())) {
			// The passphrase here and the password below are stored encrypted and are decrypted
			// just before use.
			arguments.setIdentity(SshKeyUtils.getPrivateKey(proxy.getPrivateKey(), 
					encryptionService.decrypt(proxy.getPassphrase())));
		}				
		arguments.setPassword(encryptionService.decrypt(proxy.getPassword()));
		
		arguments.addListener(new ClientStateListener() {
			@Override
			public void connected(SshConnection con) {
				if (log.isInfoEnabled())
					log.info("Attaching console ssh connection {} as current proxied connection",
							con.getUUID());
				
				// The property is cleared again in disconnected, so it holds a client only while
				// the connection is up.
				console.getConnection().setProperty("sshClient",
						SshClient.SshClientBuilder.create(con).build());
			}

			@Override
			public void disconnected(SshConnection con) {
				if (log.isInfoEnabled())
					log.info("Detaching console ssh connection {} from current proxied connection",
							con.getUUID());
				console.getConnection().setProperty("sshClient", null);
			}
		});		
		
		return true;
	}
}
