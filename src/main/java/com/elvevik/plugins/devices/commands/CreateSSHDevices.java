/*
 * An interactive shell command that creates an SSH client device. It prompts for name, host, port,
 * username, password and an optional private key file. It then connects once, letting the user
 * accept the host key and checking that the credentials authenticate. Only after that test are the
 * password and passphrase encrypted and the device saved.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.api.encrypt.EncryptionService;
import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.sshd.ConsoleHelper;
import com.elvevik.plugins.sshd.commands.AbstractTenantAwareCommand;
import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CreateSSHDevices extends AbstractTenantAwareCommand {

	@Autowired
	private SSHDeviceService deviceService;
	
	@Autowired
	private ConsoleHelper helper;
	
	@Autowired
	private EncryptionService encryptionService;
	
	public CreateSSHDevices() {
		super("create-device", "SSH Devices", 
				"create-proxy <name>", 
				"Create an SSH Device");
	}

	@Override
	protected void doRun(String[] args, VirtualConsole console)
			throws IOException, PermissionDeniedException, UsageException {
		
		String name;
		// args[1] is taken as the device name when present; otherwise the user is prompted.
		if (args.length > 1) {
			name = args[1];
		} else {
			name = helper.promptString(console, "Name: ");
		}
		

		String hostToConnect = console.readLine("Proxied Host: ");
		// An empty answer gives port 22; answers are limited to 1–65535.
		int portToConnect = helper.promptInt(console, "Proxied Port (22): ", 22, 1, 65535);

		var proxy = new SSHClientDevice();
		proxy.setName(name);
		proxy.setHostToConnect(hostToConnect);
		proxy.setPortToConnect(portToConnect);
		
		console.println("You must supply either a password or a private key for authentication.");
		proxy.setUsername(helper.promptString(console, "Username: "));
		proxy.setPassword(helper.promptPassword(console, "Password: "));

		// A null result means no key file was chosen, and the key step is skipped.
		var privateKeyFile = helper.promptFile(console, "Private Key File: ", null,
				console.getCurrentDirectory(), false, false);
		
		if (Objects.nonNull(privateKeyFile)) {
			var passphrase = "";
			try (var in = privateKeyFile.getInputStream()) {
				var file = SshPrivateKeyFileFactory.parse(in);
				// Up to three attempts. An unprotected key is tried with the empty passphrase and
				// no prompt. On success the key text and passphrase are stored; after three
				// failures the device keeps no private key.
				for (int i = 0; i < 3; i++) {
					if (file.isPassphraseProtected()) {
						passphrase = helper.promptPassword(console, "Passphrase: ");
					}
					try {
						// The key pair is built only to check the passphrase; the result itself is
						// discarded.
						file.toKeyPair(passphrase);
						proxy.setPrivateKey(new String(file.getFormattedKey(), "UTF-8"));
						proxy.setPassphrase(passphrase);
						break;
					} catch (IOException | InvalidPassphraseException ipe) {
						console.println("Invalid passphrase, try again.");
					}
				}
			}
		}
		
		// createClient later builds its SSH context with this level.
		proxy.setSecurityLevel(SecurityLevel.WEAK);
		
		try {
			// The test runs before encryption because it authenticates with the plaintext password
			// and passphrase held on the device.
			test(proxy);
			
			// Stored encrypted, as every reader of the device decrypts them.
			proxy.setPassword(encryptionService.encrypt(proxy.getPassword()));
			proxy.setPassphrase(encryptionService.encrypt(proxy.getPassphrase()));
			deviceService.saveOrUpdate(proxy);
			
			console.println(String.format("Created SSH Proxy %s", proxy.getName()));
			
		} catch(IOException | SshException e) {
			// SshException is wrapped so the command reports every failure as an IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Connects with the builder's default context. When the device has no host keys yet, the user
	 * confirms the key fingerprint and the formatted key is recorded. Password authentication is
	 * tried first, then the key pair if still unauthenticated. Failing both throws.
	 */
	private void test(SSHClientDevice proxy) throws IOException, SshException {
		
		try (var ssh = SshClient.SshClientBuilder.create()
				.withTarget(proxy.getHostToConnect(),
						proxy.getPortToConnect())
				.withUsername(proxy.getUsername())
				.build();) {
				
				console.println(
						String.format("Connected to %s:%d", 
								proxy.getHostToConnect(),
								proxy.getPortToConnect()));
				
				if(proxy.getHostKeys().isEmpty()) {
					
					console.println(
							String.format("The authenticity of host %s can't be established.", 
									proxy.getHostToConnect()));
					
					console.println(
							String.format("%s key fingerprint is %s", 
									ssh.getHostKey().getAlgorithm(),
									ssh.getHostKey().getFingerprint()));
					
					if(helper.promptYesNo(console,
							"Are you sure you want to continue connecting (yes/no)?")) {
						
						// The stored key is what createClient later compares with the server's key
						// to decide the host is trusted.
						proxy.getHostKeys().add(
								SshKeyUtils.getFormattedKey(ssh.getHostKey(), ""));
					} else {
						throw new IOException("Host key was not accepted");
					}
				}
			
				if (StringUtils.isNotBlank(proxy.getPassword())) {
	
					console.println(
							"Attempting password authentication");
					
					ssh.authenticate(PasswordAuthenticator.forPassword(proxy.getPassword()), 30000);
					
					if (ssh.isAuthenticated()) {
						console.println(
								"Authentication completed");
					}
				}
				
				// The key pair is tried whenever password authentication was skipped or failed.
				if(!ssh.isAuthenticated()) {
					console.println(
							"Attempting public key authentication");
					
					try {
						var pair = SshKeyUtils.getPrivateKey(proxy.getPrivateKey(), proxy.getPassphrase());
						if(ssh.authenticate(new KeyPairAuthenticator(pair), 30000)) {
							console.println(
									"Authentication completed");
						}
					} catch (InvalidPassphraseException ipe) {
						console.println(
								"Incorrect passphrase!");
					}
				}
				
				// Throwing here stops doRun before the device is encrypted or saved.
				if(!ssh.isAuthenticated()) {
					throw new IOException("Unable to establish authenticated connection");
				}
		}
	}
}
