/*
 * Defines the older repository predicates by appending camel-case local names to a namespace that
 * ends in a hash. They come from the same factory as the current vocabulary, so both kinds of IRI
 * compare by their strings.
 */
package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/** The legacy repository configuration vocabulary, still accepted beside the current one. */
public final class RepositoryConfigSchema {

	private static final String NAMESPACE = "http://www.openrdf.org/config/repository#";

	public static final IRI REPOSITORYID = iri("repositoryID");
	public static final IRI REPOSITORYIMPL = iri("repositoryImpl");
	public static final IRI REPOSITORYTYPE = iri("repositoryType");
	public static final IRI DELEGATE = iri("delegate");

	private RepositoryConfigSchema() {
	}

	private static IRI iri(String localName) {
		return SimpleValueFactory.getInstance().createIRI(NAMESPACE + localName);
	}
}
