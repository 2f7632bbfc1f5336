package org.eclipse.rdf4j.model;

/** A value that can be the subject or context of a statement. */
public interface Resource extends Value {
}
