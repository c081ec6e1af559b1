/*
 * A shell command that assigns SSH devices to roles. The base class drives the command, and it
 * calls back here to look up a device by name and to save it. Completion offers device names.
 */
package com.elvevik.plugins.devices.commands;

import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.sshd.commands.AbstractRoleAssignmentCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.UsageHelper;

import java.util.List;

import org.jline.reader.Candidate;
import org.springframework.beans.factory.annotation.Autowired;

public class AssignSSHDeviceRole extends AbstractRoleAssignmentCommand<SSHDevice> {

	@Autowired
	private SSHDeviceService deviceService;
	
	public AssignSSHDeviceRole() {
		super("device-assign-role", "SSH Devices", 
				UsageHelper.build("proxy-assign-role [device] <name>..."), 
				"Assign an SSH Device to a role");
	}

	@Override
	protected void saveObject(SSHDevice obj) {
		// The change is saved through the device service; in SSHDeviceServiceImpl this validates a
		// connection first, so an unreachable device cannot be saved.
		deviceService.saveOrUpdate(obj);
	}

	@Override
	protected SSHDevice loadObject(String name) throws UsageException {
		return deviceService.getDevice(name);
	}

	@Override
	protected void loadCandidates(List<Candidate> candidates) {
		// Offers the name of every object allObjects returns, whatever the current user's
		// assignments.
		for(var proxy : deviceService.allObjects()) {
			candidates.add(new Candidate(proxy.getName()));
		}
	}
}
