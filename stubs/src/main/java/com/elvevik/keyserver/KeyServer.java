/*
 * Stand-in for the outside key server that signs SSH authentication for its users: it holds one key pair, lists
 * its public key for the emails in keyserver.properties and signs the payloads they send with its private key.
 */
package com.elvevik.keyserver;

import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class KeyServer {

	private static final String KEYS = "/app/api/authenticator/authorizedKeys/";

	private final HttpServer server;
	private final SshKeyPair pair;
	private final Set<String> emails;

	public KeyServer(Properties settings) throws Exception {
		var file = Path.of(settings.getProperty("key.file"));
		if (Files.notExists(file)) {
			var made = SshKeyPairGenerator.generateKeyPair(settings.getProperty("key.type"));
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.write(file, SshPrivateKeyFileFactory.create(made, "", "key server", SshPrivateKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
			Files.writeString(Path.of(file + ".pub"), SshKeyUtils.getOpenSSHFormattedKey(made.getPublicKey(), "key server") + "\n");
		}
		pair = SshKeyUtils.getPrivateKey(file.toFile(), "");
		emails = Set.of(settings.getProperty("emails", "").split("\\s*,\\s*"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))), 0);
		server.createContext(KEYS, this::authorizedKeys);
		server.createContext("/app/api/authenticator/signPayload", this::signPayload);
		server.start();
	}

	/** One key a line; a user it does not know gets none. */
	private void authorizedKeys(HttpExchange exchange) throws IOException {
		var email = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(KEYS.length()), UTF_8);
		var keys = emails.contains(email) ? SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey(), "key server") + "\n" : "";
		answer(exchange, "text/plain", "# keys of " + email + "\n" + keys);
	}

	/** Signs the payload for a known user and this server's key, as flags asks: 1 rsa-sha2-256, 2 rsa-sha2-512. */
	private void signPayload(HttpExchange exchange) throws IOException {
		var form = new HashMap<String, String>();
		for (var field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			var parts = field.split("=", 2);
			form.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
		}
		var json = "{\"success\":false}";
		if (emails.contains(form.get("username")) && fingerprint().equals(form.get("fingerprint"))) {
			var algorithm = switch (form.getOrDefault("flags", "0")) {
				case "1" -> "rsa-sha2-256";
				case "2" -> "rsa-sha2-512";
				default -> pair.getPublicKey().getSigningAlgorithm();
			};
			var signature = pair.getPrivateKey().sign(Base64.getUrlDecoder().decode(form.get("payload")), algorithm);
			json = "{\"success\":true,\"signature\":\"" + Base64.getUrlEncoder().encodeToString(signature) + "\"}";
		}
		answer(exchange, "application/json", json);
	}

	private String fingerprint() throws IOException {
		try {
			return pair.getPublicKey().getFingerprint();
		} catch (SshException e) {
			throw new IOException(e);
		}
	}

	private static void answer(HttpExchange exchange, String type, String body) throws IOException {
		var bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (var out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		var settings = new Properties();
		try (var in = new FileInputStream(args.length > 0 ? args[0] : "stubs/keyserver.properties")) {
			settings.load(in);
		}
		new KeyServer(settings);
		System.out.printf("Key server stand-in on http://127.0.0.1:%s/, public key in %s.pub%n",
				settings.getProperty("port"), settings.getProperty("key.file"));
	}
}
