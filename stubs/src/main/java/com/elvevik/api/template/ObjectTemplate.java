/* Stand-in for the host platform: the template of an object type, from its @ObjectDefinition. */
package com.elvevik.api.template;

public class ObjectTemplate {

	private final String bundle;

	public ObjectTemplate(Class<?> type) {
		var def = type.getAnnotation(ObjectDefinition.class);
		bundle = def.bundle().isEmpty() ? def.resourceKey() : def.bundle();
	}

	public String getBundle() {
		return bundle;
	}
}
