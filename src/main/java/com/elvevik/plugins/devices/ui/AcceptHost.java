/*
 * Renders a modal page that asks the user to confirm an SSH host key. It reads the key from the
 * session attribute "toBeTrusted". The device comes from the uuid path value, or from the
 * "sshClientDevices" stash when no uuid is given. The page fills in the hostname, algorithm and
 * fingerprint elements, and sets the hidden uuid field to either the real uuid or the literal
 * "STASHED". The trust and reject handlers in SSHDeviceController check for that same literal to
 * choose the matching lookup.
 */
package com.elvevik.plugins.devices.ui;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@ModalPage
@RequestPage(path = {"accept-host/{uuid}","accept-host"})
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = { "i18n" })
public class AcceptHost extends AuthenticatedPage {

	String uuid;
	String fingerprint;
	
	@Autowired
	private SSHDeviceService deviceService;
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		
		// Whatever flow opens this page must already have stored the host key under "toBeTrusted",
		// because the key's algorithm and fingerprint are read from it below.
		var key = (SshPublicKey) Request.get().getSession().getAttribute("toBeTrusted");
		SSHDevice device;
		if(Objects.nonNull(uuid)) {
			device = deviceService.getObjectByUUID(uuid);
			document.getElementById("uuid").val(uuid);
		} else {
			device = App.bean(ObjectService.class).peekStash("sshClientDevices", SSHClientDevice.class);
			document.getElementById("uuid").val("STASHED");
		}

		document.getElementById("hostname").text(device.getDeviceInfo());
		// The algorithm is shown upper-cased, so "ssh-rsa" appears as "SSH-RSA".
		document.getElementById("keyAlgorithm").text(StringUtils.upperCase(key.getAlgorithm()));
		document.getElementById("fingerprint").text(SshKeyUtils.getFingerprint(key));
		
		// The superclass runs after the fields are filled, so its processing sees the completed
		// document.
		super.generateAuthenticatedContent(document);
	}
	
	@Override
	public String getUri() {
		return "accept-host";
	}
}
