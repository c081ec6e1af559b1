/*
 * Test helpers that run the host with the packaged plug-in, SSH servers that act as devices, and
 * clients for the host's shell and web pages. A single host is shared through the static fields:
 * host() starts it with fresh SSH and HTTP ports and the given features, and reuses it while the
 * features stay the same. Shell and Web read those ports, so a test calls host() before it creates
 * either one. Device counts its own connections, so a test can wait for a device's sessions to
 * close.
 */
package com.elvevik.plugins.devices;

import static org.junit.jupiter.api.Assertions.fail;

import com.elvevik.host.Host;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.common.files.direct.NioFileFactory.NioFileFactoryBuilder;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.server.InMemoryPasswordAuthenticator;
import com.sshtools.server.InMemoryPublicKeyAuthenticator;
import com.sshtools.server.SshServer;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.ssh.ConnectionManager;
import com.sshtools.server.vsession.VirtualChannelFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** The host stand-in with the packaged plug-in, SSH servers as devices, and clients of the host's shell and web. */
class Fixture {

	/**
	 * Every device serves sftp from this one folder, so a file written here can be seen through
	 * any device.
	 */
	static final Path HOME = Path.of("target", "device-home");
	static Host host;
	/**
	 * The feature string the running host was started with. host() compares it to decide whether
	 * the host can be reused.
	 */
	static String features;
	/**
	 * Both ports are set by host() and stay zero until it first runs.
	 */
	static int sshPort;
	static int httpPort;

	/** Starts the host, or starts it again when its features differ. */
	static synchronized void host(String enabled) throws Exception {
		// With the same features the running host is kept. Test classes that all call
		// host("Devices") therefore share one host, and whatever a test saves stays there for the
		// later tests.
		if (host != null && enabled.equals(features)) {
			return;
		}
		// The old host is stopped before a new one is built. The new host gets new ports, so a
		// Shell opened earlier still points at the old SSH port.
		if (host != null) {
			host.stop();
		}
		var settings = new Properties();
		try (var in = new FileInputStream("stubs/host.properties")) {
			settings.load(in);
		}
		sshPort = freePort();
		httpPort = freePort();
		settings.setProperty("ssh.port", String.valueOf(sshPort));
		settings.setProperty("http.port", String.valueOf(httpPort));
		settings.setProperty("features", enabled);
		host = new Host(settings);
		features = enabled;
	}

	/**
	 * Binding port 0 lets the operating system pick a free port. The socket is closed before the
	 * number is returned, so the port is only known to be free at that moment.
	 */
	static int freePort() throws Exception {
		try (var socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** An SSH server as a device, keeping its own count of open connections. */
	static class Device extends SshServer {

		/**
		 * This device's own manager, named after its port. Tests read its number of open
		 * connections.
		 */
		final ConnectionManager<SshServerContext> connections;

		Device(int port) throws Exception {
			super("127.0.0.1", port);
			connections = new ConnectionManager<>("device-" + port);
		}

		@Override
		public void configure(SshServerContext context, SocketChannel channel) throws IOException, SshException {
			// The base configuration runs first. The context's connection manager is then
			// replaced, so this device's connections are counted in its own manager.
			super.configure(context, channel);
			context.setConnectionManager(connections);
		}
	}

	/** An SSH server for devuser, with this password (or none) and these keys, and sftp in target/device-home. */
	static Device device(String password, SshPublicKey... keys) throws Exception {
		Files.createDirectories(HOME);
		var server = new Device(freePort());
		server.addHostKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519));
		// A null password adds no password authenticator, so the device accepts only the keys that
		// are passed in.
		if (password != null) {
			server.addAuthenticator(new InMemoryPasswordAuthenticator().addUser("devuser", password.toCharArray()));
		}
		// The public-key authenticator is added even when no key is given.
		var authorized = new InMemoryPublicKeyAuthenticator();
		for (var key : keys) {
			authorized.addAuthorizedKey("devuser", key);
		}
		server.addAuthenticator(authorized);
		// Each connection gets a file factory whose home is HOME. An sftp pwd therefore prints
		// HOME's absolute path, which ShellJobsTest checks.
		server.setFileFactory(con -> NioFileFactoryBuilder.create().withHome(HOME).withoutSandbox().build());
		server.setChannelFactory(new VirtualChannelFactory());
		server.start();
		return server;
	}

	/**
	 * device() adds exactly one ED25519 host key, so the first key is that one. The OpenSSH form
	 * is "type base64", and tests split it on the space to get the base64 part.
	 */
	static String hostKey(SshServer device) throws Exception {
		return SshKeyUtils.getOpenSSHFormattedKey(device.getHostKeys().iterator().next().getPublicKey());
	}

	/** A signed-in session on the host's shell; each user's password is the user's name. */
	static class Shell implements AutoCloseable {

		final SshClient client;
		final SessionChannelNG session;
		/**
		 * Holds all output read since the shell opened. mark is where the current command's output
		 * starts.
		 */
		final StringBuilder screen = new StringBuilder();
		int mark;

		/**
		 * The password is the user's name. The pseudo-terminal is 250 columns by 50 rows, and the
		 * constructor waits for the first "# " prompt so that the first type() starts after it.
		 */
		Shell(String user) throws Exception {
			client = SshClient.SshClientBuilder.create().withTarget("127.0.0.1", sshPort).withUsername(user)
					.withPassword(user).build();
			session = client.openSessionChannel();
			session.allocatePseudoTerminal("xterm", 250, 50).waitForever();
			session.startShell().waitForever();
			expect("# ");
		}

		/** Types a line and returns the output that follows it up to the text. */
		String type(String line, String until) throws Exception {
			// mark is moved before writing, so the result starts with the echoed line and not the
			// earlier output. "\r" acts as Enter on the terminal.
			mark = screen.length();
			session.getOutputStream().write((line + "\r").getBytes(StandardCharsets.UTF_8));
			session.getOutputStream().flush();
			return expect(until);
		}

		/**
		 * Polls every 20 ms for up to 30 seconds and appends each available byte as one char. It
		 * searches only from mark, so an earlier prompt cannot end the wait. It returns everything
		 * from mark, which may run past the match. On timeout fail() throws, and the return exists
		 * only to satisfy the compiler.
		 */
		String expect(String text) throws Exception {
			var in = session.getInputStream();
			for (var end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				while (in.available() > 0) {
					screen.append((char) in.read());
				}
				if (screen.indexOf(text, mark) >= 0) {
					return screen.substring(mark);
				}
			}
			return fail("No \"" + text + "\" in: " + screen.substring(mark));
		}

		/** Runs create-device for devuser on the device with this password and no key, answering the host key. */
		String createDevice(String name, SshServer device, String password, String answer) throws Exception {
			// Answers create-device's prompts in order. The empty line skips the key file, and
			// answer goes to the host key question. It returns the output after the answer up to
			// the next prompt.
			type("create-device " + name, "Host: ");
			type("127.0.0.1", "Port (22): ");
			type(String.valueOf(device.getPort()), "Username: ");
			type("devuser", "Password: ");
			type(password, "Key File: ");
			type("", "(yes/no)?");
			return type(answer, "# ");
		}

		@Override
		public void close() throws Exception {
			client.close();
		}
	}

	/** A signed-in browser of the host's web pages; it keeps the session cookie and follows no redirect. */
	static class Web {

		/**
		 * The CookieManager keeps the session cookie between calls. A plain HttpClient does not
		 * follow redirects, so callers read the target with location().
		 */
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		final String authorization;

		Web(String user) {
			// Basic credentials of the form user:user, since each user's password is the user's
			// name.
			authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
		}

		HttpResponse<String> get(String path) throws Exception {
			return http.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
			// Keys are sent as they are and only values are URL-encoded. For example, {"name": "a
			// b"} becomes name=a+b.
			var body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			return http.send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		}

		Document page(String path) throws Exception {
			return Jsoup.parse(get(path).body());
		}

		private HttpRequest.Builder request(String path) {
			// httpPort is read on every request, so a Web object still reaches the host after
			// host() has restarted it.
			return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path)).header("Authorization", authorization);
		}
	}

	/**
	 * When there is no Location header, the status and body are returned instead. A failed
	 * endsWith assertion then shows what actually came back.
	 */
	static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse("none: " + response.statusCode() + " " + response.body());
	}
}
