/*
 * Drives the web jobs as admin or alice through Fixture.Web: posting the create and update forms,
 * reading each redirect's Location header, and checking pages by element id with Jsoup. Two
 * devices accept the same password but have different host keys, so moving a saved device from one
 * to the other causes a host key mismatch. Each test uses its own device names because saved
 * devices stay on the shared host.
 */
package com.elvevik.plugins.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.server.SshServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web jobs, over HTTP against the host stand-in with the plug-in loaded. */
class WebJobsTest {

	static SshServer device;
	/**
	 * Used as the place a saved device is moved to. It has its own host key.
	 */
	static SshServer other;

	@BeforeAll
	static void start() throws Exception {
		Fixture.host("Devices");
		device = Fixture.device("devpass");
		other = Fixture.device("devpass");
	}

	@AfterAll
	static void stop() {
		device.stop();
		other.stop();
	}

	/**
	 * Builds the base fields and then adds the extra arguments as key-value pairs. For example,
	 * form("x", d, "password", "devpass") adds password=devpass. The map is mutable, so callers
	 * may change fields afterwards.
	 */
	static Map<String, String> form(String name, SshServer server, String... more) {
		var form = new HashMap<>(Map.of("name", name, "hostToConnect", "127.0.0.1", "portToConnect",
				String.valueOf(server.getPort()), "username", "devuser", "securityLevel", "WEAK"));
		for (int i = 0; i < more.length; i += 2) {
			form.put(more[i], more[i + 1]);
		}
		return form;
	}

	/**
	 * Finds the link in the row whose own text contains the name, and returns the last path
	 * segment of its href. For example, an href of /app/devices/connect/abc gives abc.
	 */
	static String uuidOf(Fixture.Web web, String name) throws Exception {
		var link = web.page("/app/ui/search/sshDevices").select("tr:has(td:containsOwn(" + name + ")) a").attr("href");
		return link.substring(link.lastIndexOf('/') + 1);
	}

	@Test
	void newDeviceWithUnknownKeyIsTrustedOrRejected() throws Exception {
		var web = new Fixture.Web("admin");
		// No hostKeys are sent, so the device's key is unknown. The save is redirected to
		// accept-host, and the page shows the unsaved object with the uuid STASHED.
		var saved = web.post("/app/ui/create/sshClientDevices", form("web-new", device, "password", "devpass"));
		assertTrue(Fixture.location(saved).endsWith("/app/ui/accept-host"), Fixture.location(saved));
		var page = web.page("/app/ui/accept-host");
		var key = device.getHostKeys().iterator().next().getPublicKey();
		assertEquals("127.0.0.1:" + device.getPort(), page.getElementById("hostname").text());
		assertEquals("SSH-ED25519", page.getElementById("keyAlgorithm").text());
		assertEquals(SshKeyUtils.getFingerprint(key), page.getElementById("fingerprint").text());
		assertEquals("STASHED", page.getElementById("uuid").val());
		// Rejecting goes back to the create form. The test then trusts the same stash and expects
		// the device list.
		assertTrue(Fixture.location(web.get("/app/devices/reject-hostkey/STASHED")).endsWith("/app/ui/create/sshClientDevices"));
		assertTrue(Fixture.location(web.get("/app/devices/trust-hostkey/STASHED")).endsWith("/app/ui/search/sshDevice"));
		assertTrue(web.get("/app/ui/search/sshDevice").body().contains("127.0.0.1:" + device.getPort()));
	}

	@Test
	void savedDeviceMeetingAnotherKeyIsTrustedOrRejected() throws Exception {
		var web = new Fixture.Web("admin");
		// Saved with device's own host key, so this first save needs no accept step.
		web.post("/app/ui/create/sshClientDevices", form("web-moved", device, "password", "devpass", "hostKeys", Fixture.hostKey(device)));
		var uuid = uuidOf(web, "web-moved");
		var update = "/app/ui/update/sshClientDevices/" + uuid;
		// The update points the saved device at other, whose key differs, so the response
		// redirects to accept-host for this uuid.
		var moved = web.post(update, form("web-moved", other));
		assertTrue(Fixture.location(moved).endsWith("/app/ui/accept-host/" + uuid), Fixture.location(moved));
		assertEquals(uuid, web.page("/app/ui/accept-host/" + uuid).getElementById("uuid").val());
		// Rejecting returns to this device's update page.
		assertTrue(Fixture.location(web.get("/app/devices/reject-hostkey/" + uuid)).endsWith(update));
		assertTrue(Fixture.location(web.get("/app/devices/trust-hostkey/" + uuid)).endsWith("/app/ui/search/sshDevice"));
		// After trusting, the hostKeys field holds the base64 part of other's key.
		assertTrue(web.page(update).select("textarea[name=hostKeys]").text().contains(Fixture.hostKey(other).split(" ")[1]));
		// With other's key now stored, the same update saves straight away.
		assertTrue(Fixture.location(web.post(update, form("web-moved", other))).endsWith("/app/ui/search/sshClientDevices"));
	}

	@Test
	void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
		var web = new Fixture.Web("admin");
		var saved = web.post("/app/ui/create/sshClientDevices", form("web-wrong", device, "password", "wrong", "hostKeys", Fixture.hostKey(device)));
		// A failed sign-in gives status 400 with the error message, and the device does not appear
		// in the list.
		assertEquals(400, saved.statusCode());
		assertTrue(saved.body().contains("Device connection could not be authenticated!"));
		assertFalse(web.get("/app/ui/search/sshDevices").body().contains("web-wrong"));
	}

	@Test
	void statusIconIsGreenWhileTheTerminalSessionIsOpen() throws Exception {
		var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		var keyed = Fixture.device(null, pair.getPublicKey());
		try {
			var web = new Fixture.Web("admin");
			// The private key has an empty passphrase and is posted in OpenSSH format.
			var key = new String(SshPrivateKeyFileFactory.create(pair, "", "", SshPrivateKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
			web.post("/app/ui/create/sshClientDevices", form("web-term", keyed, "privateKey", key, "hostKeys", Fixture.hostKey(keyed)));
			// Waits up to 5 seconds, 50 polls of 100 ms, for the connection made while saving to
			// close.
			for (int i = 0; i < 50 && keyed.connections.getNumberOfConnections() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, keyed.connections.getNumberOfConnections(), "the checking connection is closed once saved");
			// The status icon in the device's row. The test expects text-danger without a session
			// and text-success while the terminal is open.
			var icon = "tr:has(td:containsOwn(web-term)) i";
			assertTrue(web.page("/app/ui/search/sshDevices").select(icon).hasClass("text-danger"));
			var terminal = Fixture.location(web.get("/app/devices/connect/" + uuidOf(web, "web-term")));
			assertTrue(terminal.contains("/app/ui/term/"), terminal);
			assertEquals("Session open: devuser on 127.0.0.1", web.page(terminal).getElementById("connection").text());
			assertTrue(web.page("/app/ui/search/sshDevices").select(icon).hasClass("text-success"));
			// Logging out ends the web session. The loop then waits up to 10 seconds for the icon
			// to turn back to text-danger.
			web.get("/app/logout");
			for (int i = 0; i < 100 && !web.page("/app/ui/search/sshDevices").select(icon).hasClass("text-danger"); i++) {
				Thread.sleep(100);
			}
			assertTrue(web.page("/app/ui/search/sshDevices").select(icon).hasClass("text-danger"));
		} finally {
			keyed.stop();
		}
	}

	@Test
	void devicesMenuFollowsTheFeature() throws Exception {
		// With the Devices feature, alice's menu links to the device list. After restarting with
		// no features, there are no menu links at all.
		assertFalse(new Fixture.Web("alice").page("/app/ui/search/sshDevices").select("nav a[href=/app/ui/search/sshDevices]").isEmpty());
		Fixture.host("");
		assertTrue(new Fixture.Web("alice").page("/app/ui/search/sshDevices").select("nav a").isEmpty());
		// The host is restarted with Devices, so later tests that call host("Devices") get a
		// matching host.
		Fixture.host("Devices");
	}
}
