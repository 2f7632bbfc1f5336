package org.eclipse.rdf4j.model;

/** A triple in a context. Two statements are equal when all four parts are. */
public interface Statement {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();

	/** The named graph, or null for the default graph. */
	Resource getContext();
}
