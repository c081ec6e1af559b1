/* Stand-in for the host platform's sshd plug-in: assigns an object to users. */
package com.elvevik.plugins.sshd.commands;

import com.elvevik.api.permissions.User;
import com.elvevik.api.repository.TaggedAssignableUUIDEntity;

import java.util.Collection;
import java.util.Set;

public abstract class AbstractUserAssignmentCommand<T extends TaggedAssignableUUIDEntity> extends AbstractAssignmentCommand<T> {

	protected AbstractUserAssignmentCommand(String name, String subsystem, String signature, String description) {
		super(name, subsystem, signature, description);
	}

	@Override
	Set<String> assignments(T object) {
		return object.getAssignedUsers();
	}

	@Override
	Collection<String> names() {
		return User.USERS.keySet();
	}
}
