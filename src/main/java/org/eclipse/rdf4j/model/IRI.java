package org.eclipse.rdf4j.model;

/** A resource named by an IRI. Two IRIs are equal when their strings are. */
public interface IRI extends Resource {
}
