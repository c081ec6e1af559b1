/* Stand-in for the host platform: an in-memory object store. It keeps and hands out copies, as a database would. */
package com.elvevik.api.db;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.User;
import com.elvevik.api.repository.TaggedAssignableUUIDEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AssignableObjectDatabase<T> {

	private final Map<String, Object> objects = Collections.synchronizedMap(new LinkedHashMap<>());

	public void saveOrUpdate(T object) {
		var entity = (AbstractObject) object;
		if (entity.getUuid() == null) {
			entity.setUuid(UUID.randomUUID().toString());
		}
		objects.put(entity.getUuid(), copy(object));
	}

	@SuppressWarnings("unchecked")
	public <E extends T> List<E> list(Class<? extends T> type, SearchField... fields) {
		synchronized (objects) {
			return (List<E>) objects.values().stream()
					.filter(o -> type.isInstance(o) && Arrays.stream(fields).allMatch(f -> f.matches(o)))
					.map(AssignableObjectDatabase::copy).toList();
		}
	}

	public <E extends T> E getObject(Class<? extends T> type, SearchField... fields) {
		List<E> found = list(type, fields);
		if (found.isEmpty()) {
			throw new ObjectNotFoundException(type.getSimpleName() + " not found");
		}
		return found.get(0);
	}

	public <E extends T> Iterable<E> getObjects(Class<E> type, SearchField... fields) {
		return list(type, fields);
	}

	/** The objects assigned to the user or to one of the user's roles. */
	public <E extends T> List<E> getAssignedObjects(Class<E> type, User user, SearchField... fields) {
		List<E> all = list(type, fields);
		return all.stream().filter(o -> {
			var entity = (TaggedAssignableUUIDEntity) o;
			return entity.getAssignedUsers().contains(user.getName())
					|| user.getRoles().stream().anyMatch(entity.getAssignedRoles()::contains);
		}).toList();
	}

	public <E extends T> E getAssignedObject(Class<E> type, User user, SearchField... fields) {
		var found = getAssignedObjects(type, user, fields);
		if (found.isEmpty()) {
			throw new ObjectNotFoundException(type.getSimpleName() + " not found");
		}
		return found.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <O> O copy(O object) {
		try {
			var bytes = new ByteArrayOutputStream();
			try (var out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			try (var in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
					return Class.forName(desc.getName(), false, object.getClass().getClassLoader());
				}
			}) {
				return (O) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
