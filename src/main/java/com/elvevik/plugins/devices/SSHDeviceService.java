/*
 * Declares the service contract for SSHDevice records, which are keyed by UUID through the parent
 * interface and can be looked up by name, tag or subtype; it also builds SSH connection objects
 * for a device.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.plugins.term.SshSessionFactory;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.stream.Stream;

public interface SSHDeviceService extends UUIDObjectService<SSHDevice>, DynamicColumnService {
	
	public final static String DEVICES_FEATURE = "Devices";
	
	<T extends SSHDevice> T getDevice(String name, Class<T> type);
	
	SshSessionFactory createConnector(SSHDevice device);

	/**
	 * Callers must catch or propagate both IOException and SshException.
	 */
	SshClient createClient(SSHDevice device, boolean connect) throws IOException, SshException;

	SSHDevice getDevice(String name);

	Iterable<SSHDevice> getDevicesWithTag(String tag);

	<T extends SSHDevice> Stream<T> streamAllOfType(Class<T> type);

	<T extends SSHDevice> long countTableOfType(Class<T> type, SearchField... searchFields);

}
