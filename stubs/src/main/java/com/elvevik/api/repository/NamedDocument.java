/* Stand-in for the host platform: an object with a name. */
package com.elvevik.api.repository;

public interface NamedDocument {
	String getName();
}
