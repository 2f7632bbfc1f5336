package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.model.Model;

/** A persisted repository configuration: its ID and the statements that describe it. */
public class RepositoryConfig {

	private final String id;
	private final Model model;

	public RepositoryConfig(String id, Model model) {
		this.id = id;
		this.model = model;
	}

	public String getID() {
		return id;
	}

	/** Adds this configuration's statements to the given model. */
	public void export(Model target) {
		target.addAll(model);
	}
}
