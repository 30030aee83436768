/*
 * Parses a small RDF/XML dump into a temporary folder and checks three of the CSV files the parser
 * writes. They hold triples between resources, triples with literal objects, and literals with
 * their language tags. Every value is quoted.
 */
package de.dfki.km.perspecting.obie.connection.ontology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class RDFTripleParserTest
{
	@Test
	public void rdfXmlIsSplitIntoRelationsLowerCasedLiteralsAndLanguageTags() throws Exception
	{
		File dir = Files.createTempDirectory("parser").toFile();
		RDFTripleParser.TripleStats stats = new RDFTripleParser().parseTriples(new String[] { new File("src/test/resources/dump.rdf").getAbsolutePath() },
				"application/rdf+xml", dir.getPath(), "http://example.org/");

		List<String> relations = FileUtils.readLines(stats.objectProps, "UTF-8");
		assertEquals(2, relations.size());
		assertTrue(relations.contains("\"http://example.org/einstein\",\"http://www.w3.org/1999/02/22-rdf-syntax-ns#type\",\"http://example.org/Person\""));
		// A blank-node object gets a generated id after the _: prefix, so only the prefix is
		// checked.
		assertTrue(relations.stream().anyMatch(r -> r.startsWith("\"http://example.org/einstein\",\"http://example.org/address\",\"_:")));
		List<String> literals = FileUtils.readLines(stats.datatypeProps, "UTF-8");
		// Inner quotes are doubled as in CSV, and the comma stays inside the quotes; the language
		// list keeps the literal's original case.
		assertTrue(literals.contains("\"http://example.org/einstein\",\"http://example.org/name\",\"albert \"\"al\"\" einstein, physicist\""));
		assertEquals(List.of("\"Der Physiker\",\"de\""), FileUtils.readLines(stats.literalLanguageList, "UTF-8"));
	}
}
