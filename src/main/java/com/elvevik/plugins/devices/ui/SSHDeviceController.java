/*
 * A Spring web controller, registered as a plugin extension, with three device endpoints: opening
 * a terminal session to an SSH device, trusting a pending host key, and rejecting one. Each
 * handler sets up the user context from the request and clears it in a finally block. Each one
 * ends by throwing a redirect exception instead of returning, so navigation is left to whatever
 * handles those exceptions. The path value STASHED refers to a device still held in the object
 * stash rather than loaded by UUID. Trusting reads the key to add from the session attribute
 * toBeTrusted, which must have been set earlier in the same session.
 */
package com.elvevik.plugins.devices.ui;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.CreateRedirect;
import com.elvevik.api.ui.TableRedirect;
import com.elvevik.api.ui.UpdateRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.term.SshSessionFactory;
import com.elvevik.plugins.term.TerminalConnectionService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.IOException;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class SSHDeviceController extends AuthenticatedController {

	static Logger log = LoggerFactory.getLogger(SSHDeviceController.class);
	
	@Autowired
	private SSHDeviceService deviceService;
	
	@Autowired
	private App appService;
	
	@RequestMapping(value= "/app/devices/connect/{uuid}", method = {RequestMethod.POST, RequestMethod.GET}, produces = { MediaType.APPLICATION_JSON_VALUE})
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void connectTerminal(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid)
			throws RepositoryException, UnknownEntityException, ObjectException, IOException {
	
		setupUserContext(request);
		
		try {
			var device = deviceService.getObjectByUUID(uuid);
			
			// The device names the bean type of its connector, and that bean builds the SSH
			// session factory for this device.
			var connector = appService.getBean(device.getConnectorType());
			
			if(log.isInfoEnabled()) { 
				log.info("Creating terminal connection for {}", device.getName());
			}
			SshSessionFactory sshConnector = connector.createSessionFactory(device);
			var tcs = appService.getBean(TerminalConnectionService.class);
			// The returned id identifies the terminal connection both in the redirect path and
			// when it is disconnected later.
			var sessionId = tcs.registerConnection(sshConnector);
			
			// A binding listener under a fixed attribute name disconnects the terminal when the
			// attribute is unbound, such as on session expiry or invalidation. A second connect in
			// the same HTTP session replaces the attribute, which unbinds the old listener and
			// disconnects the earlier terminal.
			request.getSession().setAttribute(SSHDeviceController.class.getName(), new HttpSessionBindingListener() {
				@Override
				public void valueUnbound(HttpSessionBindingEvent event) {
					tcs.disconnect(sessionId);
				}
			});
			
			// Control never returns normally: the thrown redirect sends the browser to the
			// terminal page for this session id.
			throw new UriRedirect(String.format("/app/ui/term/%s", sessionId));
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value= "/app/devices/trust-hostkey/{uuid}", method = {RequestMethod.POST, RequestMethod.GET}, produces = { MediaType.APPLICATION_JSON_VALUE})
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void trustHostKey(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid)
			throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		setupUserContext(request);

		try {
		
			SSHClientDevice device;
			// STASHED reads the not-yet-saved device from the sshClientDevices stash, so host keys
			// can be trusted while a device is being created.
			if("STASHED".equals(uuid)) {
				device = App.bean(ObjectService.class).peekStash("sshClientDevices", SSHClientDevice.class);
			} else {
				device = deviceService.getObjectByUUID(uuid);
			}
		
			// The key is read through Request.get() from the HTTP session, not from the request
			// parameters.
			var key = (SshPublicKey) Request.get().getSession().getAttribute("toBeTrusted");
			// The key is added in OpenSSH text form to whatever host keys the device already
			// holds.
			device.getHostKeys().add(SshKeyUtils.getOpenSSHFormattedKey(key));
			
			// Saving persists the device, a stashed one included, before the user is sent to the
			// device table.
			deviceService.saveOrUpdate(device);
			
			throw new TableRedirect("sshDevice");
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value= "/app/devices/reject-hostkey/{uuid}", method = {RequestMethod.POST, RequestMethod.GET}, produces = { MediaType.APPLICATION_JSON_VALUE})
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void rejectHostKey(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid, @PathVariable(required = false) String fingerprint)
			throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		setupUserContext(request);
		
		try {
			// Rejecting changes no data and only returns the user to a form: the create form for a
			// stashed device, or the edit form for a saved one.
			if("STASHED".equals(uuid)) {
				throw new CreateRedirect("sshClientDevices");
			}
			throw new UpdateRedirect("sshClientDevices", uuid);
		} finally {
			clearUserContext();
		}
	}
}
