/* Stand-in for the host platform: a storage failure. */
package com.elvevik.api.repository;

public class RepositoryException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
