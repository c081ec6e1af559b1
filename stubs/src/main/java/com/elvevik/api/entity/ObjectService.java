/* Stand-in for the host platform: keeps an unsaved object in the web session while the user decides. */
package com.elvevik.api.entity;

import com.elvevik.api.repository.TaggedAssignableUUIDEntity;
import com.elvevik.api.servlet.Request;

public class ObjectService {

	public void stashObject(TaggedAssignableUUIDEntity object) {
		Request.get().getSession().setAttribute("stash." + object.getResourceKey(), object);
	}

	public <T> T peekStash(String resourceKey, Class<T> type) {
		return type.cast(Request.get().getSession().getAttribute("stash." + resourceKey));
	}
}
