/*
 * Keeps statements in a LinkedHashSet, so iteration follows insertion order and a repeated
 * statement is held once. The four-argument add wraps its parts in a private record, and filter
 * scans every statement in order, copying matches into a new model that callers can change without
 * touching this one.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

/** A model that keeps its statements in insertion order. */
public class LinkedHashModel extends LinkedHashSet<Statement> implements Model {

	public LinkedHashModel() {
	}

	public LinkedHashModel(Collection<? extends Statement> statements) {
		super(statements);
	}

	@Override
	public boolean add(Resource subj, IRI pred, Value obj, Resource context) {
		return add(new SimpleStatement(subj, pred, obj, context));
	}

	@Override
	public Model filter(Resource subj, IRI pred, Value obj) {
		Model matches = new LinkedHashModel();
		for (Statement statement : this) {
			if (matches(subj, statement.getSubject()) && matches(pred, statement.getPredicate()) &&
					matches(obj, statement.getObject())) {
				matches.add(statement);
			}
		}
		return matches;
	}

	/**
	 * A null pattern matches any value; otherwise the values must be equal, so a stored null is
	 * matched only by a null pattern.
	 */
	private static boolean matches(Value pattern, Value value) {
		return pattern == null || pattern.equals(value);
	}

	/**
	 * Record equality covers all four parts, context included, so one triple added under two
	 * contexts is held twice.
	 */
	private record SimpleStatement(Resource subject, IRI predicate, Value object, Resource context)
			implements Statement {
		@Override
		public Resource getSubject() {
			return subject;
		}

		@Override
		public IRI getPredicate() {
			return predicate;
		}

		@Override
		public Value getObject() {
			return object;
		}

		@Override
		public Resource getContext() {
			return context;
		}

		@Override
		public String toString() {
			return "(" + subject + ", " + predicate + ", " + object + (context == null ? ")" : ") [" + context + "]");
		}
	}
}
