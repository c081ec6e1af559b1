/* Stand-in for the host platform: a service over stored objects with UUIDs. */
package com.elvevik.api.repository;

public interface UUIDObjectService<T> {
	<E extends T> E getObjectByUUID(String uuid);
	String saveOrUpdate(T object);
	Iterable<T> allObjects();
}
