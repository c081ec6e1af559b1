/*
 * Abstract base for SSH device records. They are shown in a table with status, name and device
 * info columns, where SSHDeviceService computes the two dynamic columns and each row has an action
 * that opens a session page by UUID. Subclasses supply the info text and the resolver and
 * connector classes that handle them.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.repository.TaggedAssignableUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;

@ObjectDefinition(resourceKey = SSHDevice.RESOURCE_KEY, aliases = { "sshDevices"}, defaultColumn = "name")
@ObjectServiceBean(bean = SSHDeviceService.class)
@TableView(defaultColumns = { "deviceStatus", "name", "deviceInfo" }, otherColumns = {
		@DynamicColumn(resourceKey = "deviceStatus", service = SSHDeviceService.class),
		@DynamicColumn(resourceKey = "deviceInfo", service = SSHDeviceService.class)
	})
@TableAction(bundle = "sshDevice", resourceKey = "openSession", 
	target = TableAction.Target.ROW, 
	window = TableAction.Window.BLANK,
	url = "/app/devices/connect/{uuid}", icon = "fa-rectangle-terminal")
public abstract class SSHDevice extends TaggedAssignableUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = -5936095519738786332L;

	public static final String RESOURCE_KEY = "sshDevice";

	public static final String VIEW_HOST = "sshDeviceHost";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public String getDisplayIcon() {
		return "fa-square-terminal";
	}
	
	// Text for the deviceInfo column; SSHClientDevice returns host:port.
	public abstract String getDeviceInfo();

	// Subclasses name the resolver that fills client arguments and the connector that opens
	// sessions.
	public abstract Class<? extends SSHDeviceResolver> getResolverType();
	
	public abstract Class<? extends SSHDeviceConnector> getConnectorType();

}
