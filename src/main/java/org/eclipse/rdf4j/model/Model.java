package org.eclipse.rdf4j.model;

import java.util.Set;

/** A set of statements, so each statement is held once. */
public interface Model extends Set<Statement> {

	boolean add(Resource subj, IRI pred, Value obj, Resource context);

	/** Returns the matching statements as a new model. A null argument matches anything. */
	Model filter(Resource subj, IRI pred, Value obj);
}
