/*
 * Persisted SSH client device holding host, port, login, credentials and host-key settings,
 * described to the object framework through annotations that place its fields in host, credentials
 * and security views. Its password and passphrase are stored encrypted, and
 * SSHClientDeviceOptionsResolver decrypts them when it builds client arguments; hostKeys feeds
 * SSHDeviceHostKeyVerification. getResolverType and getConnectorType tie the device to
 * SSHClientDeviceOptionsResolver and SSHClientDeviceConnector.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.sshtools.common.ssh.SecurityLevel;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(resourceKey = SSHClientDevice.RESOURCE_KEY, bundle = "sshDevice")
@ObjectServiceBean(bean = SSHDeviceService.class)
@ObjectViews({
	// Weights -100, -50 and 0 give the host, credentials and security views a fixed relative
	// order.
	@ObjectViewDefinition(value = SSHClientDevice.VIEW_CREDENTIALS, bundle = "sshDevice", weight = -50),
	@ObjectViewDefinition(value = SSHDevice.VIEW_HOST, bundle = "sshDevice", weight = -100),
	@ObjectViewDefinition(value = SSHClientDevice.VIEW_SECURITY, bundle = "sshDevice", weight = 0),
})
@GenerateEventTemplates
public class SSHClientDevice extends SSHDevice {

	private static final long serialVersionUID = -5936095519738786332L;

	public static final String RESOURCE_KEY = "sshClientDevices";
	public static final String VIEW_CREDENTIALS = "sshDeviceCredentials";
	public static final String VIEW_SECURITY = "sshDeviceSecurity";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view=VIEW_HOST)
	@Validator(type = ValidationType.REQUIRED)
	String hostToConnect;
	
	// The default of 22 is set both for the form and in the initializer, so a device built in code
	// also starts at 22.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "22", searchable = true, view=VIEW_HOST)
	@Validator(type = ValidationType.REQUIRED)
	int portToConnect = 22;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view=VIEW_HOST)
	@Validator(type = ValidationType.REQUIRED)
	String username;

	// With MANUAL_ENCRYPTION, the resolver runs this value through EncryptionService.decrypt
	// before using it as the login password.
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.MANUAL_ENCRYPTION, view=VIEW_CREDENTIALS, 
			renderer = FieldRenderer.SET_PASSWORD)
	@ExcludeView(values = FieldView.TABLE)
	String password;
	
	// Parsed with the decrypted passphrase only when it is not blank; otherwise no identity is set
	// on the client arguments.
	@ObjectField(type = FieldType.TEXT_AREA, view=VIEW_CREDENTIALS)
	@ExcludeView(values = FieldView.TABLE)
	String privateKey;
	
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.MANUAL_ENCRYPTION, view=VIEW_CREDENTIALS,
			renderer = FieldRenderer.SET_PASSWORD)
	@ExcludeView(values = FieldView.TABLE)
	String passphrase;

	@ObjectField(type = FieldType.TEXT, view=VIEW_CREDENTIALS)
	String keyserverURL;

	// The form defaults to STRONG, while the field itself starts as null.
	@ObjectField(type = FieldType.ENUM, defaultValue="STRONG", view=VIEW_SECURITY)
	@ExcludeView(values = FieldView.TABLE)
	SecurityLevel securityLevel;

	// Each entry must parse with SshKeyUtils.getPublicKey; an empty collection makes host
	// verification reject every server key.
	@ObjectField(type = FieldType.TEXT, view=VIEW_SECURITY)
	@ExcludeView(values = FieldView.TABLE)
	Collection<String> hostKeys = new ArrayList<>();
	
	@Override
	public String getName() {
		// Returns the name field inherited from the base entity.
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getHostToConnect() {
		return hostToConnect;
	}

	public void setHostToConnect(String hostToConnect) {
		this.hostToConnect = hostToConnect;
	}

	public int getPortToConnect() {
		return portToConnect;
	}

	public void setPortToConnect(int portToConnect) {
		this.portToConnect = portToConnect;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	
	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}

	public Collection<String> getHostKeys() {
		return hostKeys;
	}

	public void setHostKeys(Collection<String> hostKeys) {
		this.hostKeys = hostKeys;
	}

	@Override
	public String getDeviceInfo() {
		// Example: host gateway and port 2222 give gateway:2222.
		return String.format("%s:%d", getHostToConnect(), getPortToConnect());
	}

	@Override
	public Class<? extends SSHDeviceResolver> getResolverType() {
		// Returned as a class, not an instance; both named classes are Spring-annotated beans.
		return SSHClientDeviceOptionsResolver.class;
	}
	
	@Override
	public Class<? extends SSHDeviceConnector> getConnectorType() {
		return SSHClientDeviceConnector.class;
	}

	public String getKeyserverURL() {
		return keyserverURL;
	}

	public void setKeyserverURL(String keyserverURL) {
		this.keyserverURL = keyserverURL;
	}

}
