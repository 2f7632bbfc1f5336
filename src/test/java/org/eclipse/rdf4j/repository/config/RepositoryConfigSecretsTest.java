/*
 * Checks the secret helpers on small models built by config, where a root with an ID links to one
 * node carrying a type, one destination setting and a password. The tests chain redact,
 * publicProjection, carryForwardMarkers and restore in the order a display, a client edit and a
 * server save would use them. Each refusal is checked only by a RepositoryConfigException whose
 * message holds an expected fragment.
 */
package org.eclipse.rdf4j.repository.config;

import static java.util.stream.Collectors.toSet;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.carryForwardMarkers;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.containsMarker;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.containsPlainSecret;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.publicProjection;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.redact;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.rejectMarkers;
import static org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets.restore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RepositoryConfigSecretsTest {

	/**
	 * Written into every model as the repository ID and also passed to carryForwardMarkers and
	 * restore, so a persisted configuration built with another ID is expected not to match.
	 */
	private static final String ID = "repo";
	private static final String LEGACY_HTTP = "http://www.openrdf.org/config/repository/http#";
	private static final IRI ROOT = iri("urn:root");
	private static final IRI NODE = iri("urn:node");
	private static final IRI LABEL = iri("http://www.w3.org/2000/01/rdf-schema#label");
	/**
	 * The test expects this password to be redacted like the HTTP one.
	 */
	private static final IRI LUCENE_PASSWORD = iri("tag:rdf4j.org,2023:config/lucene.elasticsearch.http.password");
	/**
	 * A changed index is expected to refuse the carry-forward as a destination change, just as a
	 * changed HTTP url does.
	 */
	private static final IRI LUCENE_INDEX = iri("tag:rdf4j.org,2023:config/lucene.index");
	/**
	 * Redact is asserted to put exactly this literal, with both its label and its datatype, in
	 * place of each secret.
	 */
	private static final Literal MARKER = SimpleValueFactory.getInstance()
		.createLiteral("REDACTED", iri("tag:rdf4j.org,2023:config/redactedSecret"));

	@Test
	void redactReplacesEverySecretOnItsSubjectAndContext() {
		// The list holds current and legacy predicates for both HTTP and Lucene, and each one is
		// expected to be replaced.
		List<IRI> secrets = List.of(CONFIG.Http.password, iri(LEGACY_HTTP + "password"), LUCENE_PASSWORD,
				iri("http://www.openrdf.org/config/sail/lucene#elasticsearch.http.password"));
		Model model = new LinkedHashModel();
		Model expected = new LinkedHashModel();
		for (IRI secret : secrets) {
			// The named-graph context checks that the marker keeps the same subject and context,
			// not just the same predicate.
			model.add(NODE, secret, literal("secret"), ROOT);
			expected.add(NODE, secret, MARKER, ROOT);
		}
		model.add(NODE, CONFIG.Http.url, literal("first"), null);
		expected.add(NODE, CONFIG.Http.url, literal("first"), null);
		// Redact changes the model in place, and the set comparison shows that the url statement
		// was neither dropped nor altered.
		redact(model);
		assertEquals(expected, model);
	}

	@Test
	void publicProjectionDropsSecretsAndMarkersOnly() {
		Model shown = redacted(http());
		// The plain password sits on the root and the marker under an unrelated predicate, so the
		// expected result shows that secrets are dropped by predicate and markers are dropped
		// under any predicate.
		shown.add(ROOT, CONFIG.Http.password, literal("plain"), null);
		shown.add(ROOT, LABEL, MARKER, null);
		Model before = new LinkedHashModel(shown);
		Model expected = http();
		expected.removeIf(statement -> statement.getPredicate().equals(CONFIG.Http.password));
		assertEquals(expected, publicProjection(shown));
		// The projection is a new model, and its argument keeps every statement.
		assertEquals(before, shown);
	}

	@Test
	void detectsMarkersAndPlainSecrets() {
		assertTrue(containsPlainSecret(http()));
		assertFalse(containsMarker(http()));
		assertFalse(containsPlainSecret(redacted(http())));
		assertTrue(containsMarker(redacted(http())));
	}

	@Test
	void rejectMarkersRefusesAModelWithAMarker() {
		// A model without markers passes without a throw.
		rejectMarkers(http());
		assertRefused("no matching", () -> rejectMarkers(redacted(http())));
	}

	@Test
	void carryForwardCopiesTheMarkerOntoTheUnchangedNode() {
		Model shown = redacted(http());
		Model edited = publicProjection(shown);
		// Only the root changes here, so the node's type and url still match the shown view and
		// the marker is expected back as the single password value.
		edited.add(ROOT, LABEL, literal("renamed"), null);
		carryForwardMarkers(shown, edited, ID);
		assertEquals(Set.of(MARKER), objects(edited, CONFIG.Http.password));
	}

	@Test
	void carryForwardRefusesUnsafeUpdates() {
		Model shown = redacted(http());
		// The first argument must be a redacted view; plain http() is refused.
		assertRefused("redacted credential view", () -> carryForwardMarkers(http(), publicProjection(shown), ID));
		// An edit that still carries the marker is refused.
		assertRefused("no matching", () -> carryForwardMarkers(shown, new LinkedHashModel(shown), ID));
		Model edited = publicProjection(shown);
		// A changed node type is refused as a path change.
		assertRefused("path changes", () -> carryForwardMarkers(shown, edit(edited, CONFIG.Rep.type, "other"), ID));
		// a second node at the same path leaves the marker nowhere to go
		Model twice = new LinkedHashModel(edited);
		twice.add(ROOT, CONFIG.Rep.impl, iri("urn:twin"), null);
		twice.add(iri("urn:twin"), CONFIG.Rep.type, literal("remote"), null);
		assertRefused("path changes", () -> carryForwardMarkers(shown, twice, ID));
		// A changed url is refused as a destination change.
		assertRefused("destination changes", () -> carryForwardMarkers(shown, edit(edited, CONFIG.Http.url, "2"), ID));
		Model lucene = redacted(config(LUCENE_PASSWORD, LUCENE_INDEX));
		Model luceneEdit = edit(publicProjection(lucene), LUCENE_INDEX, "2");
		assertRefused("destination changes", () -> carryForwardMarkers(lucene, luceneEdit, ID));
	}

	@Test
	void anExplicitPasswordInTheEditWins() {
		Model shown = redacted(http());
		// Both changes would otherwise be refused, so each case shows that an explicit new
		// password skips the check and stays the only password value.
		for (IRI changed : List.of(CONFIG.Http.url, CONFIG.Rep.type)) {
			Model edited = edit(publicProjection(shown), changed, "other");
			edited.add(NODE, CONFIG.Http.password, literal("new"), null);
			carryForwardMarkers(shown, edited, ID);
			assertEquals(Set.of(literal("new")), objects(edited, CONFIG.Http.password));
		}
	}

	@Test
	void legacyAndCurrentVocabularyShareThePathAndDestination() {
		Model stored = http();
		Model legacy = new LinkedHashModel();
		legacy.add(ROOT, RepositoryConfigSchema.REPOSITORYID, literal(ID), null);
		legacy.add(ROOT, RepositoryConfigSchema.REPOSITORYIMPL, NODE, null);
		legacy.add(NODE, RepositoryConfigSchema.REPOSITORYTYPE, literal("remote"), null);
		legacy.add(NODE, iri(LEGACY_HTTP + "repositoryURL"), literal("first"), null);
		// The legacy model has no password, yet the marker is carried over from the
		// current-vocabulary view. The test then expects restore to fill in the stored secret, so
		// the legacy ID, impl, type and repositoryURL are treated like their current counterparts.
		carryForwardMarkers(redacted(stored), legacy, ID);
		restore(legacy, ID, new RepositoryConfig(ID, stored));
		assertEquals(Set.of(literal("secret")), objects(legacy, CONFIG.Http.password));
	}

	@Test
	void restorePutsThePersistedPasswordBack() {
		Model stored = http();
		Model submitted = redacted(stored);
		// Set equality with stored shows the marker was swapped back and nothing else changed.
		restore(submitted, ID, new RepositoryConfig(ID, stored));
		assertEquals(stored, submitted);
	}

	@Test
	void restoreRefusesMarkersItCannotResolve() {
		Model plain = http();
		// With no markers, a null persisted configuration is accepted and the model stays as it
		// was.
		restore(plain, ID, null);
		assertEquals(http(), plain);
		Model stored = http();
		RepositoryConfig persisted = new RepositoryConfig(ID, stored);
		assertRefused("no matching", () -> restore(redacted(stored), ID, null));
		assertRefused("no matching", () -> restore(redacted(stored), ID, new RepositoryConfig("other", stored)));
		// a changed type moves the node off the persisted path
		assertRefused("no matching", () -> restore(edit(redacted(stored), CONFIG.Rep.type, "other"), ID, persisted));
		// Here a changed username counts as a destination change, though it was not one of the
		// destination checks in the carry-forward tests.
		assertRefused("changed remote destination",
				() -> restore(edit(redacted(stored), CONFIG.Http.username, "other"), ID, persisted));
		Model noPassword = publicProjection(stored);
		// A persisted configuration without a password leaves the marker unresolved.
		assertRefused("no matching", () -> restore(redacted(stored), ID, new RepositoryConfig(ID, noPassword)));
		// a second marked node at the same path must not take the one persisted password
		Model twice = redacted(stored);
		twice.add(ROOT, CONFIG.Rep.impl, iri("urn:twin"), null);
		twice.add(iri("urn:twin"), CONFIG.Rep.type, literal("remote"), null);
		twice.add(iri("urn:twin"), CONFIG.Http.url, literal("first"), null);
		twice.add(iri("urn:twin"), CONFIG.Http.password, MARKER, null);
		assertRefused("no matching", () -> restore(twice, ID, persisted));
	}

	/** A repository whose implementation node has a type, one destination setting and a password. */
	private static Model config(IRI password, IRI setting) {
		// Every statement goes into the default graph, with a null context.
		Model model = new LinkedHashModel();
		model.add(ROOT, CONFIG.Rep.id, literal(ID), null);
		model.add(ROOT, CONFIG.Rep.impl, NODE, null);
		model.add(NODE, CONFIG.Rep.type, literal("remote"), null);
		model.add(NODE, setting, literal("first"), null);
		model.add(NODE, password, literal("secret"), null);
		return model;
	}

	private static Model http() {
		return config(CONFIG.Http.password, CONFIG.Http.url);
	}

	private static Model redacted(Model model) {
		// Redact works in place, so the copy keeps the caller's model unredacted and lets one
		// source serve several calls.
		Model copy = new LinkedHashModel(model);
		redact(copy);
		return copy;
	}

	/** A copy of the model with one setting of the node replaced. */
	private static Model edit(Model model, IRI predicate, String value) {
		Model edited = new LinkedHashModel(model);
		// Removing first means the node ends up with exactly one value for the predicate, whether
		// or not the setting was there before.
		edited.removeIf(statement -> statement.getSubject().equals(NODE) && statement.getPredicate().equals(predicate));
		edited.add(NODE, predicate, literal(value), null);
		return edited;
	}

	private static Set<Value> objects(Model model, IRI predicate) {
		// Collecting into a set makes the assertions ignore order and repeated values.
		return model.filter(NODE, predicate, null).stream().map(Statement::getObject).collect(toSet());
	}

	private static void assertRefused(String reason, Executable call) {
		// The reason is matched as a substring of the message, not as the whole message.
		assertTrue(assertThrows(RepositoryConfigException.class, call).getMessage().contains(reason));
	}

	private static Literal literal(String label) {
		// Every literal uses the same datatype, so literals built here equal those in the stored
		// models.
		return SimpleValueFactory.getInstance().createLiteral(label, iri("http://www.w3.org/2001/XMLSchema#string"));
	}

	private static IRI iri(String value) {
		return SimpleValueFactory.getInstance().createIRI(value);
	}
}
