/*
 * For each key type, a KeyServer is started with a new key file, and a device is started that
 * accepts only the public key written next to that file. The admin saves the device through the
 * web form with the key server's URL and opens a terminal on it. The test then loads the signature
 * generator class from the built plug-in jar and checks what it signs. Last, alice tries to save a
 * device with the same form and is refused.
 */
package com.elvevik.plugins.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.keyserver.KeyServer;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SignatureGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Key server authentication through the plug-in, against a device that takes only the key server's key. */
class KeyServerTest {

	@ParameterizedTest
	@ValueSource(strings = { SshKeyPairGenerator.SSH2_RSA, SshKeyPairGenerator.ED25519 })
	void keyServerSignsForItsUserAndOthersFallThrough(String keyType) throws Exception {
		Fixture.host("Devices");
		var settings = new Properties();
		var keyFile = Files.createTempDirectory("keyserver").resolve("key");
		settings.setProperty("port", String.valueOf(Fixture.freePort()));
		settings.setProperty("key.file", keyFile.toString());
		settings.setProperty("key.type", keyType);
		// Only this address is listed. The admin's device connects, while alice's attempt ends in
		// the authentication error.
		settings.setProperty("emails", "admin@example.com");
		var keyServer = new KeyServer(settings);
		// The public key is read from key.file plus ".pub", which has to exist once the KeyServer
		// has been constructed. With no password, this key is the only way in.
		var device = Fixture.device(null, SshKeyUtils.getPublicKey(Path.of(keyFile + ".pub")));
		try {
			var form = WebJobsTest.form("keyserver-" + keyType, device, "hostKeys", Fixture.hostKey(device),
					"keyserverURL", "http://127.0.0.1:" + settings.getProperty("port") + "/");
			var admin = new Fixture.Web("admin");
			assertTrue(Fixture.location(admin.post("/app/ui/create/sshClientDevices", form)).endsWith("/app/ui/search/sshClientDevices"));
			var terminal = Fixture.location(admin.get("/app/devices/connect/" + WebJobsTest.uuidOf(admin, "keyserver-" + keyType)));
			assertEquals("Session open: devuser on 127.0.0.1", admin.page(terminal).getElementById("connection").text());

			// The class is loaded from the packaged jar in target, so the jar has to be built
			// first. The test class loader is the parent, so SignatureGenerator is the same type
			// on both sides and the cast works.
			try (var jar = new URLClassLoader(new URL[] { Path.of("target/devices-1.0-SNAPSHOT.jar").toUri().toURL() }, getClass().getClassLoader())) {
				var generator = (SignatureGenerator) jar.loadClass("com.elvevik.plugins.devices.keuauth.KeyServerSignatureGenerator")
						.getConstructor(String.class, String.class).newInstance(form.get("keyserverURL"), "admin@example.com");
				var key = generator.getPublicKeys().iterator().next();
				// For RSA the test asks for rsa-sha2-512 rather than the key's own algorithm. A
				// signature blob starts with an SSH string naming its algorithm, and readString()
				// reads that string back, for example the ED25519 key's algorithm name.
				var requested = keyType.equals(SshKeyPairGenerator.SSH2_RSA) ? "rsa-sha2-512" : key.getSigningAlgorithm();
				assertEquals(requested, new ByteArrayReader(generator.sign(key, requested, new byte[32])).readString());
			}

			// A new name keeps this attempt from matching the device the admin already saved.
			form.put("name", "unknown-" + keyType);
			var denied = new Fixture.Web("alice").post("/app/ui/create/sshClientDevices", form);
			assertTrue(denied.body().contains("Device connection could not be authenticated!"), denied.body());
		} finally {
			device.stop();
			keyServer.stop();
		}
	}
}
