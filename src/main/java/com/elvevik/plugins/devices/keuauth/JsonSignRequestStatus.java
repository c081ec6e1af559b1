package com.elvevik.plugins.devices.keuauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The key server's JSON answer to a sign request: whether it signed, and the signature as URL-safe base64.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSignRequestStatus {

	boolean success;
	String signature;

	public boolean isSuccess() {
		return success;
	}

	public String getSignature() {
		return signature;
	}
}
