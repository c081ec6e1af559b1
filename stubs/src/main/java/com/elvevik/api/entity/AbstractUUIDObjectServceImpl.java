/* Stand-in for the host platform: base of the services over stored objects. */
package com.elvevik.api.entity;

import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.repository.UUIDObjectService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUUIDObjectServceImpl<T> extends AuthenticatedService implements UUIDObjectService<T> {

	@Autowired
	protected AssignableObjectDatabase<T> objectDatabase;

	protected abstract Class<T> getResourceClass();

	@Override
	public <E extends T> E getObjectByUUID(String uuid) {
		return objectDatabase.getObject(getResourceClass(), SearchField.eq("uuid", uuid));
	}

	@Override
	public Iterable<T> allObjects() {
		return objectDatabase.list(getResourceClass());
	}

	protected long countTable(SearchField... fields) {
		return objectDatabase.list(getResourceClass(), fields).size();
	}
}
