/* Stand-in for the host platform: reversible AES-GCM encryption of stored secrets, with a key made at start. */
package com.elvevik.api.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptionService {

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	public EncryptionService() throws GeneralSecurityException {
		var generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		key = generator.generateKey();
	}

	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			var iv = new byte[12];
			random.nextBytes(iv);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			var data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + data.length).put(iv).put(data).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not encrypt", e);
		}
	}

	public String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			var data = Base64.getDecoder().decode(text);
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Could not decrypt", e);
		}
	}
}
