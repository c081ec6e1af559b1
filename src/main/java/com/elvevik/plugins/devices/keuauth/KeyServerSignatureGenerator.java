/*
 * Implements an SSH signature generator that hands both key listing and signing to a remote key
 * server over HTTP, using an email address to pick the user. getPublicKeys fetches that user's
 * authorized keys as plain text and parses each line that is not blank or a comment. sign posts a
 * form-encoded request with the key fingerprint and the Base64url-encoded data, then wraps the
 * returned signature into an SSH signature blob through encodeSignature. The signing algorithm is
 * turned into a numeric flag that goes to the server and then into encodeSignature, so both
 * methods must agree on its values.
 */
package com.elvevik.plugins.devices.keuauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.utils.Utils;
import com.sshtools.common.logger.Log;
import com.sshtools.common.publickey.SignatureGenerator;
import com.sshtools.common.publickey.SshPublicKeyFile;
import com.sshtools.common.publickey.SshPublicKeyFileFactory;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyServerSignatureGenerator implements SignatureGenerator {

    static Logger log = LoggerFactory.getLogger(KeyServerSignatureGenerator.class);

    
    String keyserverURL;
    String emailAddress;

    /**
     * Stores the server base URL and the address without validating either, so a malformed URL
     * only fails later, when a request URI is built from it.
     */
    public KeyServerSignatureGenerator(String keyserverURL, String emailAddress) throws IOException {
        this.keyserverURL = keyserverURL;
        this.emailAddress = emailAddress;
    }

    @Override
    public byte[] sign(SshPublicKey key, String signingAlgorithm, byte[] data)
            throws SshException, IOException {

        // Uses the URL-safe Base64 alphabet, and the signature in the response is decoded with the
        // matching URL-safe decoder.
        String payload = Base64.getUrlEncoder().encodeToString(data);
        if(Log.isInfoEnabled())
            Log.info("Performing sign operation for {} with payload {}", key.getFingerprint(), payload);

        try {
            
            // Flag 0 means the key's own algorithm, and 1 and 2 select the RSA SHA-2 variants. For
            // example, "ssh-ed25519" falls to the default and stays 0, so encodeSignature writes
            // key.getSigningAlgorithm() as the name.
            var flags = 0;
            switch(signingAlgorithm) {
                case "rsa-sha2-256":
                    flags = 1;
                    break;
                case "rsa-sha2-512":
                    flags = 2;
                    break;
                default:
                    break;
            }

            // Each entry becomes a name=value pair with both parts URL-encoded in UTF-8. HashMap
            // iteration order is unspecified, so the order of pairs in the body is not fixed.
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", emailAddress);
            params.put("remoteName", "Device Manager");
            params.put("authorizeText", "Authenticate");
            params.put("flags", String.valueOf(flags));
            params.put("fingerprint", key.getFingerprint());
            params.put("payload", payload);
            
            var http = HttpClient.newHttpClient();

            String requestBody = params.entrySet()
                    .stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) +
                            "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));

            // checkEndsWithSlash makes the base URL end in a slash, so a base with or without one
            // yields a single separator before app/api.
            var url = String.format("%sapp/api/authenticator/signPayload", FileUtils.checkEndsWithSlash(keyserverURL));
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .build();

            // Blocks until the whole body has been read as a string. The HTTP status is not
            // checked, so a non-JSON error body fails in the Jackson parse below, which throws an
            // IOException subtype and lands in the catch.
            var httpResponse = http.send(request, HttpResponse.BodyHandlers.ofString());

            var response = new ObjectMapper().readValue(httpResponse.body(), JsonSignRequestStatus.class);
            if(Log.isInfoEnabled())
                Log.info("Received response from {}", key.getFingerprint());

            // Any unsuccessful status becomes an agent error, and no detail from the server is
            // carried in the exception.
            if(!response.isSuccess()) {
                if(Log.isInfoEnabled())
                Log.info("Received failed response from {}", key.getFingerprint());
                throw new SshException("Remote response returned unknown failure", SshException.AGENT_ERROR);
            }
            
            if(Log.isInfoEnabled())
                Log.info("Received sign operation for {} with response {}", key.getFingerprint(), response.getSignature());

            // The flag chosen above decides which algorithm name goes into the blob with the
            // decoded signature bytes.
            return encodeSignature(key, flags, Base64.getUrlDecoder().decode(response.getSignature()));
            
        } catch(IOException | InterruptedException e) {
            System.err.println(e.getMessage());
           // Network, parse and interruption failures are all rethrown as SshException with the
           // original exception as the cause.
           throw new SshException(e);
        }
    }

    /**
     * Builds the SSH wire-format signature: the algorithm name as a length-prefixed string,
     * followed by the raw signature as a length-prefixed binary string.
     */
    protected byte[] encodeSignature(SshPublicKey key, int flags, byte[] signature) throws IOException {
        // Write out signature blob
        ByteArrayWriter sig = new ByteArrayWriter();
        try {
			
			/**
			 * Signature type
			 */
			switch (flags) {
			case 1:
				sig.writeString("rsa-sha2-256");
				break;
			case 2:
				sig.writeString("rsa-sha2-512");
				break;
			default:
				sig.writeString(key.getSigningAlgorithm());
				break;
			}

			/**
			 * Signature data
			 */
			sig.writeBinaryString(signature);
			
			return sig.toByteArray();
		} finally {
			// The return value is already computed before finally runs, so closing the writer here
			// does not affect what is returned, and the writer is released even if a write throws.
			sig.close();
		}
    }

    @Override
    public Collection<SshPublicKey> getPublicKeys() throws IOException {
        // Reads the server's authorized keys for the address one line at a time. Lines that are
        // blank, or that start with # after trimming, are skipped, and every other line must parse
        // as a public key.
        List<SshPublicKey> results = new ArrayList<>();
        var http = HttpClient.newHttpClient();
        // The address is URL-encoded because it forms a path segment, for example an @ in the
        // address.
        var url = String.format("%sapp/api/authenticator/authorizedKeys/%s", FileUtils.checkEndsWithSlash(keyserverURL), Utils.urlEncode(emailAddress));
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "text/plain")
                .GET()
                .build();
        try(InputStream in = http.send(request, HttpResponse.BodyHandlers.ofInputStream()).body()) {
            var reader = new BufferedReader(new InputStreamReader(in));
            String key;
            while ((key = reader.readLine()) != null) {
                if (key.isBlank() || key.trim().startsWith("#"))
                    continue;
                log.info("Got key {}", key);
                // Each line is turned into UTF-8 bytes for the parser, which reads the key in any
                // format SshPublicKeyFileFactory recognises.
                SshPublicKeyFile kf = SshPublicKeyFileFactory.parse(key.getBytes("UTF-8"));
                results.add(kf.toPublicKey());
            }
        } catch (IOException | InterruptedException e) {
            Log.error("Failed to list authorized keys", e);
            // Any IOException, including one from parsing a single line, ends the whole listing as
            // an unchecked IllegalStateException rather than the declared IOException, so callers
            // catching IOException will not see it.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return results;
    }
    
}
