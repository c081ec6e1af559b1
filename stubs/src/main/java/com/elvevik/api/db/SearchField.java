/* Stand-in for the host platform: a condition on a stored object's property. */
package com.elvevik.api.db;

import java.util.Collection;
import java.util.Objects;

import org.springframework.beans.BeanWrapperImpl;

public class SearchField {

	private final String name;
	private final Object value;
	private final boolean in;

	private SearchField(String name, Object value, boolean in) {
		this.name = name;
		this.value = value;
		this.in = in;
	}

	public static SearchField eq(String name, Object value) {
		return new SearchField(name, value, false);
	}

	/** Matches when the property, a collection, holds the value. */
	public static SearchField in(String name, Object value) {
		return new SearchField(name, value, true);
	}

	boolean matches(Object object) {
		var property = new BeanWrapperImpl(object).getPropertyValue(name);
		return in ? property instanceof Collection<?> c && c.contains(value) : Objects.equals(property, value);
	}
}
