/*
 * Drives the host's shell through Fixture.Shell for admin and alice: creating devices with the
 * prompted dialogue, assigning them, listing them, and reaching them by sftp and ssh. All tests
 * share one device with the password devpass, and devices saved on the shared host remain between
 * tests, so each test uses its own device names.
 */
package com.elvevik.plugins.devices;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.server.SshServer;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shell jobs, typed into the host stand-in's shell with the plug-in loaded. */
class ShellJobsTest {

	static SshServer device;

	@BeforeAll
	static void start() throws Exception {
		Fixture.host("Devices");
		// Password devpass and no keys, so create-device signs in with the password.
		device = Fixture.device("devpass");
	}

	@AfterAll
	static void stop() {
		device.stop();
	}

	@Test
	void createdDeviceIsListed() throws Exception {
		try (var admin = new Fixture.Shell("admin")) {
			var created = admin.createDevice("created", device, "devpass", "yes");
			// This checks screen rather than created, because the fingerprint is printed before
			// the yes/no prompt, during an earlier type() call.
			assertTrue(admin.screen.toString().contains("ssh-ed25519 key fingerprint is SHA256:"));
			assertTrue(created.contains("Created SSH Proxy created"), created);
			var listed = admin.type("devices", "# ");
			// (?s) lets . match line breaks. The row holds the name, host:port and type, separated
			// by runs of spaces.
			assertTrue(listed.matches("(?s).*created +127\\.0\\.0\\.1:" + device.getPort() + " +SSH Device.*"), listed);
		}
	}

	@Test
	void assignedUserAndRoleSeeTheirDevices() throws Exception {
		try (var admin = new Fixture.Shell("admin"); var alice = new Fixture.Shell("alice")) {
			admin.createDevice("for-alice", device, "devpass", "yes");
			admin.createDevice("for-users", device, "devpass", "yes");
			// Before the assignment, alice's list does not contain the device.
			assertFalse(alice.type("devices", "# ").contains("for-alice"));
			assertTrue(admin.type("device-assign-user for-alice alice", "# ").contains("Assigned for-alice to alice"));
			assertTrue(admin.type("device-assign-role for-users Users", "# ").contains("Assigned for-users to Users"));
			var listed = alice.type("devices", "# ");
			assertTrue(listed.contains("for-alice") && listed.contains("for-users"), listed);
		}
	}

	@Test
	void sftpAndSshReachAnAssignedDeviceByName() throws Exception {
		// The private key file is protected with the passphrase "secret", and the device accepts
		// only this key.
		var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var keyFile = Files.createTempFile("device", ".key");
		Files.write(keyFile, SshPrivateKeyFileFactory.create(pair, "secret", "", SshPrivateKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
		// The file is placed in the device's home, so finding it with sftp ls shows that the
		// session reached the device.
		Files.writeString(Fixture.HOME.resolve("on-device.txt"), "x");
		var keyed = Fixture.device(null, pair.getPublicKey());
		try (var admin = new Fixture.Shell("admin")) {
			admin.type("create-device keyed", "Host: ");
			admin.type("127.0.0.1", "Port (22): ");
			admin.type(String.valueOf(keyed.getPort()), "Username: ");
			admin.type("devuser", "Password: ");
			// An empty password leads to the key file prompt.
			admin.type("", "Key File: ");
			admin.type(keyFile.toAbsolutePath().toString(), "Passphrase: ");
			// A wrong passphrase is refused and the passphrase prompt comes again.
			assertTrue(admin.type("wrong", "Passphrase: ").contains("Invalid passphrase, try again."));
			admin.type("secret", "(yes/no)?");
			assertTrue(admin.type("yes", "# ").contains("Created SSH Proxy keyed"));
			// The admin assigns the device to themselves; the test reaches devices by name only
			// after this assignment.
			admin.type("device-assign-user keyed admin", "# ");
			admin.type("sftp keyed", "sftp> ");
			assertTrue(admin.type("pwd", "sftp> ").contains(Fixture.HOME.toAbsolutePath().toString()));
			assertTrue(admin.type("ls", "sftp> ").contains("on-device.txt"));
			admin.type("quit", "# ");
			// Maverick's own ssh command stops after it has connected and signed in (see README)
			assertTrue(admin.type("ssh keyed", "# ").contains("enableRawMode"));
		} finally {
			keyed.stop();
		}
	}

	@Test
	void refusedHostKeyOrPasswordSavesNothing() throws Exception {
		try (var admin = new Fixture.Shell("admin")) {
			// Answering no to the host key, or giving a wrong password, must leave neither device
			// in the list below.
			assertTrue(admin.createDevice("refused", device, "devpass", "no").contains("Host key was not accepted"));
			assertFalse(admin.createDevice("wrong-password", device, "wrong", "yes").contains("Created"));
			var listed = admin.type("devices", "# ");
			assertFalse(listed.contains("refused") || listed.contains("wrong-password"), listed);
		}
	}

	@Test
	void userCannotReachAnUnassignedDevice() throws Exception {
		try (var admin = new Fixture.Shell("admin"); var alice = new Fixture.Shell("alice")) {
			admin.createDevice("not-alices", device, "devpass", "yes");
			// The test expects no sftp prompt for a device alice is not assigned to, and expects
			// create-device to be absent from her help.
			assertFalse(alice.type("sftp not-alices", "# ").contains("sftp>"));
			assertFalse(alice.type("help", "# ").contains("create-device"));
		}
	}
}
