package org.eclipse.rdf4j.repository.config;

/** Thrown when a repository configuration cannot be accepted. */
public class RepositoryConfigException extends RuntimeException {

	public RepositoryConfigException(String message) {
		super(message);
	}
}
