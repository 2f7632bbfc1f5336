/*
 * Hands out IRIs and literals as records from one shared instance. Two values built from the same
 * strings are therefore equal and hash alike, whichever call created them.
 */
package org.eclipse.rdf4j.model.impl;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;

/** Creates values whose equality and hash follow their content, as models and path keys need. */
public final class SimpleValueFactory {

	private static final SimpleValueFactory INSTANCE = new SimpleValueFactory();

	private SimpleValueFactory() {
	}

	public static SimpleValueFactory getInstance() {
		return INSTANCE;
	}

	public IRI createIRI(String iri) {
		return new SimpleIRI(iri);
	}

	public Literal createLiteral(String label, IRI datatype) {
		return new SimpleLiteral(label, datatype);
	}

	private record SimpleIRI(String value) implements IRI {
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Equality covers both label and datatype, so one label with two datatypes gives two distinct
	 * literals.
	 */
	private record SimpleLiteral(String label, IRI datatype) implements Literal {
		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public IRI getDatatype() {
			return datatype;
		}

		@Override
		public String toString() {
			return '"' + label + "\"^^<" + datatype + '>';
		}
	}
}
