/*
 * Builds each vocabulary IRI by appending a dotted local name to one namespace, and groups the
 * repository, sail and HTTP settings in nested holder classes. Because the factory's IRIs compare
 * by string, these constants equal any IRI created elsewhere from the same full string.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/** The current configuration vocabulary. Local names are dotted by the part of the setup they belong to. */
public final class CONFIG {

	private static final String NAMESPACE = "tag:rdf4j.org,2023:config/";

	public static final IRI delegate = iri("delegate");

	private CONFIG() {
	}

	public static final class Rep {
		public static final IRI id = iri("rep.id");
		public static final IRI impl = iri("rep.impl");
		public static final IRI type = iri("rep.type");

		private Rep() {
		}
	}

	public static final class Sail {
		public static final IRI impl = iri("sail.impl");
		public static final IRI type = iri("sail.type");

		private Sail() {
		}
	}

	public static final class Http {
		public static final IRI url = iri("http.url");
		public static final IRI username = iri("http.username");
		public static final IRI password = iri("http.password");

		private Http() {
		}
	}

	/**
	 * The namespace already ends in a slash, so the local name is appended to it directly.
	 */
	private static IRI iri(String localName) {
		return SimpleValueFactory.getInstance().createIRI(NAMESPACE + localName);
	}
}
