/*
 * Starts an embedded Jetty on a free loopback port with XmlRpcForwardingServlet at /xmlrpc.
 * Through a SimpleScoobieServiceHandler, it prepares the session "remote" once for all tests:
 * preprocess, load, configure, train, then extract from the example text. All tests share that
 * session and that server. Tests that extract more store their results under their own URIs
 * (urn:bytes, urn:snippet, urn:filtered, urn:clean), so the example text's results stay as setup
 * left them. extractionContextAndFilter replaces the filter it sets before it returns.
 */
package de.dfki.km.perspecting.obie.dixi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.dfki.km.perspecting.obie.dixi.beans.AnnotationBean;
import de.dfki.km.perspecting.obie.dixi.beans.DocumentBean;
import de.dfki.km.perspecting.obie.dixi.beans.ExtractionContext;
import de.dfki.km.perspecting.obie.dixi.beans.FactBean;
import de.dfki.km.perspecting.obie.dixi.beans.InstantiationBean;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractInformationFromDocument;
import de.dfki.km.perspecting.obie.dixi.mixin.LoadOntologySession;
import de.dfki.km.perspecting.obie.xmlrpc.XmlRpcForwardingServlet;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote jobs of the service through SimpleScoobieServiceHandler's clients, against
 * XmlRpcForwardingServlet in an embedded Jetty; the session "remote" holds the example ontology
 * and the results of the example text.
 */
public class SimpleScoobieServiceHandlerTest
{
	/**
	 * S names the shared session. EX is the namespace passed to preprocessing and used to build
	 * every expected URI.
	 */
	static final String S = "remote", EX = "http://example.org/";
	static Server server;
	static SimpleScoobieServiceHandler h;
	static String example, text;

	@BeforeClass
	public static void start() throws Exception
	{
		// Uses the basedir system property when it is set, and otherwise the parent of the working
		// directory.
		String base = System.getProperty("basedir", new File("..").getAbsolutePath());
		// Removes what earlier runs left under target/.scoobie before the session is preprocessed
		// again.
		FileUtils.deleteDirectory(new File(base, "target/.scoobie")); // surefire runs in target/
		example = new File(base, "../example").getCanonicalPath();
		text = example + "/text.txt";
		// Port 0 lets the system pick a free port, and the handler then reads back the actual port
		// from the first connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(XmlRpcForwardingServlet.class, "/xmlrpc");
		server.setHandler(context);
		server.start();
		h = new SimpleScoobieServiceHandler("127.0.0.1", ((ServerConnector) server.getConnectors()[0]).getLocalPort(), S, 0);
		// This order is required: a session must be preprocessed before it is loaded, loaded
		// before it is configured, and trained before extraction.
		lo().preprocessOntologyData(new String[] { example + "/ontology.ttl" }, "text/turtle", S, EX);
		lo().loadOntologyData(S);
		ex().configureExtractionSession(S, 0);
		ex().trainModels(S);
		ex().extractInformationFromFile(S, text);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The null check covers a setup that failed before the server was created.
		if (server != null)
			server.stop();
	}

	static LoadOntologySession lo()
	{
		return h.getLoadOntologySessionAPI();
	}

	static ExtractInformationFromDocument ex()
	{
		return h.getExtractInformationFromDocument();
	}

	/**
	 * The shared session is loaded and listed, and loading it again throws. An unknown session is
	 * not loaded and cannot be configured. A second session can be loaded and unloaded without
	 * affecting S.
	 */
	@Test
	public void sessions() throws Exception
	{
		assertTrue(lo().isOntologyLoaded(S));
		assertTrue(lo().getOpenSessions().contains(S));
		assertThrows(Exception.class, () -> lo().loadOntologyData(S));
		assertFalse(lo().isOntologyLoaded("unknown"));
		assertThrows(Exception.class, () -> ex().configureExtractionSession("unknown", 0));

		lo().preprocessOntologyData(new String[] { example + "/ontology.ttl" }, "text/turtle", "second", EX);
		lo().loadOntologyData("second");
		assertTrue(lo().getOpenSessions().contains("second"));
		lo().unloadOntologyData("second");
		assertFalse(lo().getOpenSessions().contains("second"));
		assertTrue(lo().isOntologyLoaded(S));
	}

	/**
	 * The same text read as bytes, by URL and by path must give equal tokens. A snippet given "de"
	 * is reported as DE although it is English.
	 */
	@Test
	public void extractionCalls() throws Exception
	{
		String url = new File(text).toURI().toString();
		// Bytes carry no name, so the URI given here is the key under which the results are
		// stored.
		ex().extractInformationFromFile(S, Files.readAllBytes(new File(text).toPath()), "urn:bytes");
		ex().extractInformationFromURL(S, url);
		String snippet = "Later he joined the Prussian Academy in Berlin, where he knew Max Planck and the other members.";
		ex().extractInformationFromTextSnippet(S, snippet, "urn:snippet");
		ex().extractInformationFromTextSnippet(S, snippet, "urn:de", "de"); // the given language wins
		List<String> tokens = h.getExtractLanguageItemsAPI().getTokens(S, text);
		// Each result is looked up by the URI its extraction was given.
		assertEquals(tokens, h.getExtractLanguageItemsAPI().getTokens(S, "urn:bytes"));
		assertEquals(tokens, h.getExtractLanguageItemsAPI().getTokens(S, url));
		assertTrue(h.getExtractLanguageItemsAPI().getTokens(S, "urn:snippet").contains("Planck"));
		assertTrue(h.getExtractLanguageItemsAPI().getTokens(S, "urn:de").contains("Planck"));
		// The remote side reports the language as its name, such as "EN".
		assertEquals("EN", h.getExtractTextDataAPI().getDocument(S, "urn:snippet").getLanguage());
		assertEquals("DE", h.getExtractTextDataAPI().getDocument(S, "urn:de").getLanguage());
	}

	@Test
	public void documentAndLanguageItems() throws Exception
	{
		DocumentBean d = h.getExtractTextDataAPI().getDocument(S, text);
		assertEquals(FileUtils.readFileToString(new File(text), StandardCharsets.UTF_8).trim(), d.getPlainText().trim());
		assertEquals("text/plain", d.getMimeType());
		assertEquals("EN", d.getLanguage());
		assertEquals(4, h.getExtractLanguageItemsAPI().getSentences(S, text).size());
		List<String> tokens = h.getExtractLanguageItemsAPI().getTokens(S, text);
		assertTrue(tokens.contains("Einstein"));
		// Over the remote interface, POS tags come as a flat list with one entry per token, unlike
		// the per-sentence lists in a Record.
		assertEquals(tokens.size(), h.getExtractLanguageItemsAPI().getPOSTags(S, text).size());
		// A null type makes has ignore the annotation's type.
		assertTrue(has(h.getExtractLanguageItemsAPI().getNounPhrases(S, text), null, "Albert Einstein"));
	}

	@Test
	public void symbols() throws Exception
	{
		// Content symbols arrive with the URI of their property as type and lower-cased text.
		assertTrue(has(h.getExtractSymbolsAPI().getContentSymbols(S, text), EX + "name", "albert einstein"));
		assertTrue(h.getExtractSymbolsAPI().getNamedEntities(S, text).isEmpty());
		assertTrue(has(h.getExtractSymbolsAPI().getStructuredEntities(S, text), EX + "birthDate", "1879-03-14"));
		assertFalse(h.getExtractSymbolsAPI().getClassifiedTokens(S, text).isEmpty());
		// Only that the call returns without an exception is checked.
		h.getExtractSymbolsAPI().getClassifiedPhrases(S, text);
	}

	@Test
	public void instances() throws Exception
	{
		// Both the recognized and the disambiguated instances must contain einstein with Person
		// among its types.
		for (Collection<InstantiationBean> instances : List.of(h.getExtractInstancesAPI().getRecognizedInstances(S, text),
				h.getExtractInstancesAPI().getDisambiguatedInstances(S, text)))
			assertTrue(instances.stream().anyMatch(i -> (EX + "einstein").equals(i.getUri()) && i.getTypes().contains(EX + "Person")));
	}

	@Test
	public void facts() throws Exception
	{
		Collection<FactBean> extracted = h.getExtractFactsAPI().getExtractedFacts(S, text);
		assertTrue(extracted.stream().anyMatch(f -> f.getSubject().equals(EX + "einstein") && f.getPredicate().equals(EX + "worksFor")
				&& f.getObject().equals(EX + "patentOffice")));
		// Selection never keeps more facts than were extracted.
		assertTrue(h.getExtractFactsAPI().getSelectedFacts(S, text).size() <= extracted.size());
	}

	@Test
	public void rdf() throws Exception
	{
		// Both serializations must mention the einstein URI.
		for (String format : new String[] { "TURTLE", "RDF/XML" })
			assertTrue(format, h.getExtractScenarioAPI().getRDF(S, text, format, 0).contains(EX + "einstein"));
	}

	@Test
	public void extractionContextAndFilter() throws Exception
	{
		ExtractionContext c = lo().getExtractionContext("SELECT ?s FROM <http://g/a> FROM NAMED <http://g/b> WHERE { ?s ?p ?o }");
		assertEquals(List.of("http://g/a"), c.getDataSources());
		assertEquals(List.of("http://g/b"), c.getTextSources());
		assertEquals("SELECT ?s WHERE { ?s ?p ?o }", c.getQuery());

		// Without the filter, some fact has a predicate other than worksFor, so the filtered check
		// below actually tests something.
		assertTrue(h.getExtractFactsAPI().getExtractedFacts(S, text).stream().anyMatch(f -> !f.getPredicate().equals(EX + "worksFor")));
		h.getExtractScenarioAPI().setExtractionFilter(S, "SELECT ?s ?o WHERE { ?s <" + EX + "worksFor> ?o }");
		try
		{
			// The file's text goes in as a snippet under a new URI, so the unfiltered results of
			// the example text are not overwritten.
			ex().extractInformationFromTextSnippet(S, FileUtils.readFileToString(new File(text), StandardCharsets.UTF_8), "urn:filtered");
		}
		finally
		{
			// The finally block replaces the filter on the shared session even when extraction
			// throws, so other tests are not affected by it.
			h.getExtractScenarioAPI().setExtractionFilter(S, "");
		}
		Collection<FactBean> facts = h.getExtractFactsAPI().getExtractedFacts(S, "urn:filtered");
		assertFalse(facts.isEmpty());
		// With the filter, every remaining fact must use worksFor.
		assertTrue(facts.stream().allMatch(f -> f.getPredicate().equals(EX + "worksFor")));
	}

	@Test
	public void cleanExtractionResults() throws Exception
	{
		ex().extractInformationFromTextSnippet(S, "Max Planck lived in Berlin.", "urn:clean");
		h.getExtractTextDataAPI().getDocument(S, "urn:clean");
		// After cleaning, the document under that URI can no longer be fetched.
		ex().cleanExtractionResults(S, "urn:clean");
		assertThrows(Exception.class, () -> h.getExtractTextDataAPI().getDocument(S, "urn:clean"));
		// a session without results only warns
		ex().cleanExtractionResults("unknown", "urn:clean");
	}

	@Test
	public void errorPaths() throws Exception
	{
		// A missing file and an unknown document URI both fail with a "does not exist" message.
		String missing = assertThrows(Exception.class, () -> ex().extractInformationFromFile(S, example + "/missing.txt")).getMessage();
		assertTrue(missing, missing.contains("does not exist"));
		String none = assertThrows(Exception.class, () -> h.getExtractTextDataAPI().getDocument(S, "urn:none")).getMessage();
		assertTrue(none, none.contains("document does not exist"));
	}

	/**
	 * Whether an annotation has the value and, unless null, the type.
	 */
	static boolean has(Collection<AnnotationBean> annotations, String type, String value)
	{
		return annotations.stream().anyMatch(a -> value.equals(a.getValue()) && (type == null || type.equals(a.getType())));
	}
}
