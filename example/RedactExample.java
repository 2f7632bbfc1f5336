import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets;

/** Shows a password redacted for display, carried through an edit and restored on the server. */
public class RedactExample {

	public static void main(String[] args) {
		SimpleValueFactory vf = SimpleValueFactory.getInstance();
		IRI string = vf.createIRI("http://www.w3.org/2001/XMLSchema#string");
		IRI root = vf.createIRI("urn:example:repo");
		IRI remote = vf.createIRI("urn:example:remote");

		Model stored = new LinkedHashModel();
		stored.add(root, CONFIG.Rep.id, vf.createLiteral("remote", string), null);
		stored.add(root, CONFIG.Rep.impl, remote, null);
		stored.add(remote, CONFIG.Rep.type, vf.createLiteral("openrdf:HTTPRepository", string), null);
		stored.add(remote, CONFIG.Http.url, vf.createLiteral("http://localhost:8080/rdf4j", string), null);
		stored.add(remote, CONFIG.Http.username, vf.createLiteral("admin", string), null);
		stored.add(remote, CONFIG.Http.password, vf.createLiteral("s3cret", string), null);
		RepositoryConfig persisted = new RepositoryConfig("remote", stored);

		// The server shows the configuration with its password redacted.
		Model shown = new LinkedHashModel(stored);
		RepositoryConfigSecrets.redact(shown);
		System.out.println("Redacted view:");
		shown.forEach(System.out::println);
		System.out.println("Public view:");
		RepositoryConfigSecrets.publicProjection(shown).forEach(System.out::println);

		// The client edits the public view, keeping the destination, and carries the marker forward.
		Model edited = RepositoryConfigSecrets.publicProjection(shown);
		edited.add(root, vf.createIRI("http://www.w3.org/2000/01/rdf-schema#label"),
				vf.createLiteral("Remote store", string), null);
		RepositoryConfigSecrets.carryForwardMarkers(shown, edited, "remote");

		// The server puts the stored password back in place of the marker.
		RepositoryConfigSecrets.restore(edited, "remote", persisted);
		boolean back = edited.contains(stored.filter(remote, CONFIG.Http.password, null).iterator().next());
		System.out.println("Password restored: " + back);
		if (!back) {
			System.exit(1);
		}
	}
}
