/* Stand-in for the host platform: a stored object with a name, tags and assigned users and roles. */
package com.elvevik.api.repository;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;

import java.util.HashSet;
import java.util.Set;

public abstract class TaggedAssignableUUIDEntity extends AbstractObject {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT)
	protected String name;
	protected Set<String> tags = new HashSet<>();
	protected Set<String> assignedUsers = new HashSet<>();
	protected Set<String> assignedRoles = new HashSet<>();

	public abstract String getResourceKey();

	public abstract String getDisplayIcon();

	public Set<String> getTags() {
		return tags;
	}

	public Set<String> getAssignedUsers() {
		return assignedUsers;
	}

	public Set<String> getAssignedRoles() {
		return assignedRoles;
	}
}
