/*
 * Checks the database-backed ontology session built from the example ontology. It covers the model
 * files preprocessing unpacks, and the URIs, literals, types, relations, candidate lookups and
 * property statistics the example data dictates. All tests share one OntologySession loaded once
 * before the class, and resources are addressed by integer index, looked up from the example
 * namespace.
 */
package de.dfki.km.perspecting.obie.connection.ontology;

import static de.dfki.km.perspecting.obie.ExampleSession.EX;
import static de.dfki.km.perspecting.obie.ExampleSession.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.km.perspecting.obie.ExampleSession;
import de.dfki.km.perspecting.obie.connection.OntologySession;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example ontology preprocessed into a database and a session folder, and the queries the
 * tasks rest on.
 */
public class DBOntologyHandlerTest
{
	/**
	 * Set once by load before any test runs; every test reads the same session.
	 */
	static OntologySession o;

	@BeforeClass
	public static void load() throws Exception
	{
		o = ExampleSession.ontology();
	}

	/**
	 * Maps a local name in the example namespace to its index; an unknown name throws, as the last
	 * test checks.
	 */
	static int index(String name) throws Exception
	{
		return o.getIndividualIndex(EX + name);
	}

	@Test
	public void preprocessingUnpacksTheDefaultSessionFolder()
	{
		// Each of these model files must exist under the session's config folder after
		// preprocessing; the file name is the assertion message, so a failure names the missing
		// file.
		for (String file : new String[] { "tok/RegularWhitespaceTokenizer.regex", "sen/RegularSentenceDetector.regex", "pos/en/tag.bin.gz", "pos/en/tagdict",
				"pos/de/posModel.bin.gz", "npc/en/EN.crf", "npc/de/DE.crf", "ser/date.regex" })
			assertTrue(file, new File(path(file)).isFile());
	}

	@Test
	public void resourcesLiteralsAndTheirRoles() throws Exception
	{
		int einstein = index("einstein");
		assertEquals(EX + "einstein", o.getURI(einstein));
		assertEquals("albert einstein", o.getSymbol(o.getSymbolIndex("albert einstein")));
		assertTrue(o.getSymbolsValues(einstein).containsAll(Arrays.asList("albert einstein", "1879-03-14")));
		// einstein has exactly one type, Person, compared as a one-element list.
		assertEquals(Arrays.asList(index("Person")), Arrays.asList(o.getTypesForInstance(einstein).toArray()));

		assertTrue(o.getDatatypeProperties().containsAll(Arrays.asList(index("name"), index("birthDate"), index("alias"))));
		assertFalse(o.getDatatypeProperties().contains(index("knows")));
		assertTrue(o.getRelations().contains(index("knows")));
		// The example defines exactly three classes, and neither classes nor properties count as
		// instances.
		assertEquals(3, o.getClasses().size());
		assertTrue(o.getInstances().contains(einstein));
		assertFalse(o.getInstances().contains(index("Person")));
		assertFalse(o.getInstances().contains(index("name")));
	}

	@Test
	public void relationsBetweenInstances() throws Exception
	{
		int einstein = index("einstein");
		// Two knows-relations leave einstein, one to besso; the overload without a property covers
		// all properties, so ulm is reached through some other relation.
		assertEquals(2, o.getOutgoingRelations(einstein, index("knows")).cardinality());
		assertTrue(o.getOutgoingRelations(einstein, index("knows")).get(index("besso")));
		assertTrue(o.getOutgoingRelations(einstein).get(index("ulm")));
		assertTrue(o.getIncomingRelations(einstein, index("member")).get(index("ias")));
		// A property index of -1 gives the same bit set as leaving the property out.
		assertEquals(o.getIncomingRelations(einstein, -1), o.getIncomingRelations(einstein));
	}

	@Test
	public void literalsLeadToTheirInstances() throws Exception
	{
		int princeton = o.getSymbolIndex("princeton");
		HashMap<Integer, Integer> cardinalities = new HashMap<Integer, Integer>();
		// The literal princeton names two instances, and the lookup records that count per literal
		// in the map, here 2.
		assertEquals(2, o.getInstanceCandidates(Arrays.asList(princeton), cardinalities, null).size());
		assertEquals(2, (int) cardinalities.get(princeton));
		// a type filter keeps the candidates of that type
		assertEquals(Set.of(index("princeton")), o.getInstanceCandidates(Arrays.asList(princeton), cardinalities, Set.of(index("City"))).keySet());

		// princeton is the only literal this query returns, read from column 1.
		ResultSet ambiguous = o.getAmbigiousLiterals();
		assertTrue(ambiguous.next());
		assertEquals(princeton, ambiguous.getInt(1));
		assertFalse(ambiguous.next());

		// Only one rdfs:label carries the language tag de, berlin; name has no en-tagged value at
		// all.
		ResultSet german = o.getDatatypePropertyValues(o.getIndividualIndex("http://www.w3.org/2000/01/rdf-schema#label"), new String[] { "de" }, "");
		assertTrue(german.next());
		assertEquals("berlin", german.getString(1));
		assertFalse(german.next());
		assertFalse(o.getDatatypePropertyValues(index("name"), new String[] { "en" }, "").next());

		// each name belongs to one subject
		assertEquals(1.0, o.getDatatypePropertyValuesDistribution().get(index("name")), 0);
		// mean over einstein (1 of 8 relations) and maric (1 of 2) of tf * log(1 + instances / 2)
		double instances = o.getInstances().size();
		// With 1/8 and 1/2 the mean term frequency is 0.3125 before the logarithmic weight is
		// applied.
		assertEquals((1 / 8.0 + 1 / 2.0) / 2 * Math.log(1 + instances / 2), o.getObjectPropertyValuesDistribution().get(index("spouse")), 1e-9);
		// named entities come with their belief, with or without prefixes
		assertEquals(3, o.getNamedEntities(index("name"), "").getMetaData().getColumnCount());
	}

	@Test
	public void unknownResourcesAndLiteralsAreErrors() throws Exception
	{
		// Unknown URIs, literals in the wrong case and negative indexes all throw with the same
		// message text; the literal is stored lower-cased, so the capitalized form is not found.
		try
		{
			o.getIndividualIndex(EX + "nobody");
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("is not indexed"));
		}
		try
		{
			o.getSymbolIndex("Albert Einstein");
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("is not indexed"));
		}
		try
		{
			o.getURI(-1);
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("is not indexed"));
		}
	}
}
