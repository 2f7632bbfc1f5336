package org.eclipse.rdf4j.model;

/** A literal value. Two literals are equal when label and datatype are. */
public interface Literal extends Value {

	String getLabel();

	IRI getDatatype();
}
