package org.eclipse.rdf4j.model;

/** An RDF value: an IRI, a literal or another resource. */
public interface Value {
}
