/*
 * Replaces stored repository passwords with a typed marker literal so a configuration can be shown
 * and edited without exposing them, then puts the persisted value back when the edit is saved.
 * redact and publicProjection produce the public view, carryForwardMarkers copies markers from a
 * current public view into an edited model, and restore swaps submitted markers for persisted
 * values. Markers are matched across two models by a path computed in paths, which starts at the
 * node whose id literal equals the repository ID and follows implementation and delegate links. A
 * marker is only copied or restored when its path is unique in both models and the settings that
 * decide where the secret is sent are unchanged.
 */
package org.eclipse.rdf4j.repository.config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;

@InternalUseOnly
public final class RepositoryConfigSecrets {

	/**
	 * isMarker looks only at this datatype, so any literal with it counts as a marker;
	 * carryForwardMarkers and restore reject one whose label differs from REDACTED.
	 */
	private static final IRI REDACTED_DATATYPE = iri("tag:rdf4j.org,2023:config/redactedSecret");
	private static final Literal REDACTED = SimpleValueFactory.getInstance()
		.createLiteral("REDACTED", REDACTED_DATATYPE);

	/**
	 * Each credential's current and legacy predicate map to one key, so a marker and a replacement
	 * written in different vocabularies count as the same secret.
	 */
	private static final String ELASTICSEARCH_PASSWORD = "elasticsearch-password";
	private static final String HTTP_PASSWORD = "http-password";

	private static final Map<IRI, String> SECRET_KEYS = Map.of(
			iri("tag:rdf4j.org,2023:config/lucene.elasticsearch.http.password"), ELASTICSEARCH_PASSWORD,
			iri("http://www.openrdf.org/config/sail/lucene#elasticsearch.http.password"),
			ELASTICSEARCH_PASSWORD,
			CONFIG.Http.password, HTTP_PASSWORD,
			iri("http://www.openrdf.org/config/repository/http#password"), HTTP_PASSWORD);

	/**
	 * Maps predicates that affect where a secret is sent to short property names, which
	 * destination compares.
	 */
	private static final Map<IRI, String> DESTINATION_KEYS = destinationKeys();
	/**
	 * Maps each link predicate, old or new, to one canonical IRI, so paths built from models in
	 * different vocabularies compare equal.
	 */
	private static final Map<IRI, IRI> LINKS = Map.of(
			CONFIG.Rep.impl, CONFIG.Rep.impl,
			RepositoryConfigSchema.REPOSITORYIMPL, CONFIG.Rep.impl,
			CONFIG.Sail.impl, CONFIG.Sail.impl,
			iri("http://www.openrdf.org/config/repository/sail#sailImpl"), CONFIG.Sail.impl,
			CONFIG.delegate, CONFIG.delegate,
			RepositoryConfigSchema.DELEGATE, CONFIG.delegate,
			iri("http://www.openrdf.org/config/sail#delegate"), CONFIG.delegate);

	/**
	 * Objects of these predicates become part of each path step, so two delegates of different
	 * types under the same link get distinct paths.
	 */
	private static final Set<IRI> TYPE_PREDICATES = Set.of(CONFIG.Rep.type, RepositoryConfigSchema.REPOSITORYTYPE,
			CONFIG.Sail.type, iri("http://www.openrdf.org/config/sail#sailType"));

	private RepositoryConfigSecrets() {
	}

	public static void redact(Model model) {
		// Iterates over a copy because the model is changed inside the loop. Two different values
		// on the same subject, predicate and context collapse into one marker statement.
		for (Statement statement : new ArrayList<>(model)) {
			if (SECRET_KEYS.containsKey(statement.getPredicate())) {
				model.remove(statement);
				model.add(statement.getSubject(), statement.getPredicate(), REDACTED, statement.getContext());
			}
		}
	}

	public static Model publicProjection(Model model) {
		// Works on a copy so the caller's model is untouched, and drops markers as well as plain
		// secrets, leaving no credential statements.
		Model projection = new LinkedHashModel(model);
		projection.removeIf(statement -> SECRET_KEYS.containsKey(statement.getPredicate()) ||
				isMarker(statement.getObject()));
		return projection;
	}

	public static boolean containsMarker(Model model) {
		return model.stream().anyMatch(statement -> isMarker(statement.getObject()));
	}

	public static boolean containsPlainSecret(Model model) {
		return model.stream()
			.anyMatch(
					statement -> SECRET_KEYS.containsKey(statement.getPredicate()) && !isMarker(statement.getObject()));
	}

	public static void carryForwardMarkers(Model publicCurrent, Model edited, String repositoryID) {
		// A current view that still holds a plain secret was not redacted by the server, so this
		// is checked before anything else.
		if (containsPlainSecret(publicCurrent)) {
			throw new RepositoryConfigException(
					"The remote Server does not provide a redacted credential view. Updating this configuration could erase a stored credential.");
		}
		// Only markers copied here may reach the edited model, so the caller's edit must arrive
		// without any.
		rejectMarkers(edited);
		// With no markers there is nothing to carry, and paths, which throws unless exactly one
		// root exists, is skipped.
		if (!containsMarker(publicCurrent)) {
			return;
		}
		Paths currentPaths = paths(publicCurrent, repositoryID);
		Paths editedPaths = paths(edited, repositoryID);
		for (Statement marker : publicCurrent) {
			if (!isMarker(marker.getObject())) {
				continue;
			}
			String key = SECRET_KEYS.get(marker.getPredicate());
			if (key == null || !REDACTED.equals(marker.getObject())) {
				throw invalidMarker();
			}
			PathKey path = currentPaths.byNode.get(marker.getSubject());
			if (path == null || currentPaths.ambiguous.contains(marker.getSubject()) ||
					currentPaths.ambiguousPaths.contains(path)) {
				throw invalidMarker();
			}
			// The edited node is the one reached by the same link-and-type path as the marker's
			// node in the current view.
			Resource editedNode = editedPaths.byPath.get(path);
			if (editedNode == null || editedPaths.ambiguous.contains(editedNode) ||
					editedPaths.ambiguousPaths.contains(path)) {
				// the node moved: only acceptable if the edit supplies the credential explicitly
				if (edited.stream().noneMatch(statement -> key.equals(SECRET_KEYS.get(statement.getPredicate())))) {
					throw new RepositoryConfigException(
							"An explicit credential is required when its configuration path changes.");
				}
				continue;
			}
			// Counts statements on the edited node that supply the same kind of secret under any
			// predicate. One means the user gave a new value, so the marker is dropped. More than
			// one is rejected.
			long replacements = edited.stream()
				.filter(statement -> statement.getSubject().equals(editedNode) &&
						key.equals(SECRET_KEYS.get(statement.getPredicate())))
				.count();
			if (replacements > 1) {
				throw invalidMarker();
			}
			if (replacements == 1) {
				continue;
			}
			// For example, if http.url changes from one server to another the two signatures
			// differ and this throws, so the stored password is not sent to the new destination.
			if (!destination(publicCurrent, marker.getSubject(), key)
				.equals(destination(edited, editedNode, key))) {
				throw new RepositoryConfigException(
						"An explicit credential is required when its remote destination changes.");
			}
			// Re-adds the marker with its original predicate and context so restore can resolve it
			// on the receiving side.
			edited.add(editedNode, marker.getPredicate(), marker.getObject(), marker.getContext());
		}
	}

	public static void restore(Model submitted, String repositoryID, RepositoryConfig persisted) {
		if (submitted.stream().noneMatch(statement -> isMarker(statement.getObject()))) {
			return;
		}
		// Markers can only be resolved against a persisted configuration with the same ID.
		if (persisted == null || !repositoryID.equals(persisted.getID())) {
			throw invalidMarker();
		}
		Model original = new LinkedHashModel();
		// Exports the persisted configuration into a model so both sides can be walked by paths.
		persisted.export(original);
		Paths submittedPaths = paths(submitted, repositoryID);
		Paths originalPaths = paths(original, repositoryID);
		// Iterates over a copy because markers are replaced inside the loop.
		for (Statement marker : new ArrayList<>(submitted)) {
			if (!isMarker(marker.getObject())) {
				continue;
			}
			String key = SECRET_KEYS.get(marker.getPredicate());
			if (key == null || !REDACTED.equals(marker.getObject())) {
				throw invalidMarker();
			}
			PathKey path = submittedPaths.byNode.get(marker.getSubject());
			if (path == null || submittedPaths.ambiguous.contains(marker.getSubject()) ||
					submittedPaths.ambiguousPaths.contains(path)) {
				throw invalidMarker();
			}
			Resource originalNode = originalPaths.byPath.get(path);
			if (originalNode == null || originalPaths.ambiguous.contains(originalNode) ||
					originalPaths.ambiguousPaths.contains(path)) {
				throw invalidMarker();
			}
			if (!destination(original, originalNode, key).equals(destination(submitted, marker.getSubject(), key))) {
				throw new RepositoryConfigException(
						"A redacted credential cannot be reused with a changed remote destination.");
			}
			// Restoring needs exactly one persisted value of this secret kind on the original
			// node, and exactly one statement of that kind, the marker itself, on the submitted
			// node. Otherwise the value to use is not uniquely determined.
			Set<Value> values = new HashSet<>();
			for (Statement statement : original.filter(originalNode, null, null)) {
				if (key.equals(SECRET_KEYS.get(statement.getPredicate()))) {
					values.add(statement.getObject());
				}
			}
			if (values.size() != 1 || submitted.stream()
				.filter(st -> st.getSubject().equals(marker.getSubject()) &&
						key.equals(SECRET_KEYS.get(st.getPredicate())))
				.count() != 1) {
				throw invalidMarker();
			}
			// Swaps the marker for the persisted value, keeping the marker's subject, predicate
			// and context.
			submitted.remove(marker);
			submitted.add(marker.getSubject(), marker.getPredicate(), values.iterator().next(),
					marker.getContext());
		}
	}

	public static void rejectMarkers(Model model) {
		if (model.stream().anyMatch(statement -> isMarker(statement.getObject()))) {
			throw invalidMarker();
		}
	}

	private static boolean isMarker(Value value) {
		return value instanceof Literal literal && REDACTED_DATATYPE.equals(literal.getDatatype());
	}

	/**
	 * Collects the settings that determine where a secret is sent, so a redacted secret is only reused for the same
	 * destination.
	 */
	private static Map<String, Set<Value>> destination(Model model, Resource node, String secretKey) {
		// An HTTP password depends on URL and username; any other key, here only the Elasticsearch
		// one, depends on the lucene connection settings.
		Set<String> relevant = HTTP_PASSWORD.equals(secretKey)
				? Set.of("http.url", "http.username")
				: Set.of("lucene.index", "lucene.transport", "lucene.elasticsearch.http.scheme",
						"lucene.elasticsearch.http.pathPrefix", "lucene.elasticsearch.sslEnabled",
						"lucene.elasticsearch.http.ssl.enabled", "lucene.elasticsearch.http.username");
		// Values are grouped into sets, so order and duplicates do not matter. An added or removed
		// setting still changes the map and fails the equality check.
		Map<String, Set<Value>> signature = new HashMap<>();
		for (Statement statement : model.filter(node, null, null)) {
			String property = DESTINATION_KEYS.get(statement.getPredicate());
			if (property != null && relevant.contains(property)) {
				signature.computeIfAbsent(property, ignored -> new HashSet<>()).add(statement.getObject());
			}
		}
		return signature;
	}

	private static Map<IRI, String> destinationKeys() {
		Map<IRI, String> keys = new HashMap<>();
		for (String name : List.of("index", "transport", "elasticsearch.http.scheme",
				"elasticsearch.http.pathPrefix", "elasticsearch.sslEnabled", "elasticsearch.http.ssl.enabled",
				"elasticsearch.http.username")) {
			// Each name is registered under both namespaces with the same key.
			String key = "lucene." + name;
			keys.put(iri("tag:rdf4j.org,2023:config/" + key), key);
			keys.put(iri("http://www.openrdf.org/config/sail/lucene#" + name), key);
		}
		keys.put(CONFIG.Http.url, "http.url");
		keys.put(iri("http://www.openrdf.org/config/repository/http#repositoryURL"), "http.url");
		keys.put(CONFIG.Http.username, "http.username");
		keys.put(iri("http://www.openrdf.org/config/repository/http#username"), "http.username");
		return Map.copyOf(keys);
	}

	/**
	 * Walks the configuration tree from the repository root along implementation and delegate links, recording each
	 * node's path and any nodes or paths that are not uniquely determined.
	 */
	private static Paths paths(Model model, String repositoryID) {
		// Root candidates are subjects whose id literal equals repositoryID. None or several is an
		// error.
		Set<Resource> roots = new HashSet<>();
		for (Statement statement : model) {
			if ((CONFIG.Rep.id.equals(statement.getPredicate()) ||
					RepositoryConfigSchema.REPOSITORYID.equals(statement.getPredicate())) &&
					statement.getObject() instanceof Literal id && repositoryID.equals(id.getLabel())) {
				roots.add(statement.getSubject());
			}
		}
		if (roots.size() != 1) {
			throw invalidMarker();
		}
		Paths paths = new Paths();
		Resource root = roots.iterator().next();
		paths.byNode.put(root, PathKey.ROOT);
		paths.byPath.put(PathKey.ROOT, root);
		// Breadth-first walk in which a node is queued only the first time it is reached, so
		// cycles terminate.
		ArrayDeque<Resource> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			Resource parent = queue.remove();
			for (Statement statement : model.filter(parent, null, null)) {
				IRI link = LINKS.get(statement.getPredicate());
				if (link == null || !(statement.getObject() instanceof Resource child)) {
					continue;
				}
				// A child's path is its parent's path plus a step of canonical link and child
				// types.
				PathKey path = paths.byNode.get(parent).child(new Step(link, types(model, child)));
				// A second distinct node at the same path marks the path ambiguous; the first node
				// stays in byPath.
				Resource priorAtPath = paths.byPath.putIfAbsent(path, child);
				if (priorAtPath != null && !priorAtPath.equals(child)) {
					paths.ambiguousPaths.add(path);
				}
				// A node reached by a second distinct path is marked ambiguous and not queued
				// again. For example, a delegate pointing back at the root makes the root
				// ambiguous.
				PathKey priorPath = paths.byNode.putIfAbsent(child, path);
				if (priorPath != null && !priorPath.equals(path)) {
					paths.ambiguous.add(child);
				} else if (priorPath == null) {
					queue.add(child);
				}
			}
		}
		return paths;
	}

	private static Set<Value> types(Model model, Resource node) {
		Set<Value> types = new HashSet<>();
		for (Statement statement : model.filter(node, null, null)) {
			if (TYPE_PREDICATES.contains(statement.getPredicate())) {
				types.add(statement.getObject());
			}
		}
		// Returns an immutable copy so the Step using it keeps a stable hash and equality.
		return Set.copyOf(types);
	}

	private static RepositoryConfigException invalidMarker() {
		return new RepositoryConfigException(
				"A redacted credential has no matching persisted configuration setting.");
	}

	private static IRI iri(String value) {
		return SimpleValueFactory.getInstance().createIRI(value);
	}

	/**
	 * Record equality compares the canonical link and the type set.
	 */
	private record Step(IRI link, Set<Value> types) {
	}

	/** Linked list of steps from the root, with a precomputed hash. */
	private static final class PathKey {
		/**
		 * The root has hash 1 and depth 0. Each child hashes as 31 times its parent's hash plus
		 * its step's hash, for example 31 + h for a first step with hash h.
		 */
		private static final PathKey ROOT = new PathKey(null, null, 1, 0);

		private final PathKey parent;
		private final Step step;
		private final int hash;
		private final int depth;

		private PathKey(PathKey parent, Step step, int hash, int depth) {
			this.parent = parent;
			this.step = step;
			this.hash = hash;
			this.depth = depth;
		}

		private PathKey child(Step step) {
			return new PathKey(this, step, 31 * hash + step.hashCode(), depth + 1);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			// Depth and hash are compared first as cheap rejections. With equal depths, both
			// chains reach the root together while steps are compared one by one.
			if (!(object instanceof PathKey other) || depth != other.depth || hash != other.hash) {
				return false;
			}
			PathKey left = this;
			PathKey right = other;
			while (left.depth > 0) {
				if (!left.step.equals(right.step)) {
					return false;
				}
				left = left.parent;
				right = right.parent;
			}
			return true;
		}
	}

	/**
	 * byNode keeps each node's first path and byPath each path's first node. The two sets record
	 * where a second, conflicting entry was seen.
	 */
	private static final class Paths {
		private final Map<Resource, PathKey> byNode = new HashMap<>();
		private final Map<PathKey, Resource> byPath = new HashMap<>();
		private final Set<Resource> ambiguous = new HashSet<>();
		private final Set<PathKey> ambiguousPaths = new HashSet<>();
	}
}
