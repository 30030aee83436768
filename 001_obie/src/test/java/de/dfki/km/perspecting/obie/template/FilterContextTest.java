/*
 * Checks how a FilterContext splits a SPARQL template into graph lists and a cleaned query. Given
 * an ontology session, it also turns the resources the query names into index filters by kind:
 * datatype properties, object properties and types. A null template or a missing session leaves
 * every filter empty.
 */
package de.dfki.km.perspecting.obie.template;

import static de.dfki.km.perspecting.obie.ExampleSession.EX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.km.perspecting.obie.ExampleSession;
import de.dfki.km.perspecting.obie.connection.OntologySession;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class FilterContextTest
{
	@Test
	public void graphsAndQueryWithoutAnOntology() throws Exception
	{
		FilterContext context = new FilterContext(null, "SELECT ?s FROM <http://g/a> FROM NAMED <http://g/b> from <http://g/c> WHERE { ?s <" + EX + "name> ?o }");
		// FROM is matched regardless of case and its graphs keep their order, while FROM NAMED
		// goes to its own list.
		assertEquals(List.of("http://g/a", "http://g/c"), context.getContextGraphs());
		assertEquals(List.of("http://g/b"), context.getNamedGraphs());
		// Both kinds of graph clause are cut from the query text and the rest is kept.
		assertEquals("SELECT ?s WHERE { ?s <" + EX + "name> ?o }", context.cleanSPARQL());
		// Without a session no resource can be resolved to an index.
		assertTrue(context.getDatatypePropertyIndexFilter().isEmpty());
		assertTrue(new FilterContext(null, null).getNamedGraphs().isEmpty());
	}

	@Test
	public void resourcesOfTheQueryBecomeIndexFilters() throws Exception
	{
		OntologySession o = ExampleSession.ontology();
		// Prefixed and full URIs both resolve, and ex:unknown, which is not indexed, is skipped
		// instead of throwing.
		FilterContext context = new FilterContext(o, "PREFIX ex: <" + EX + "> SELECT ?s WHERE { ?s a ex:City ; ex:name ?n ; <" + EX + "locatedIn> ?o ; ex:unknown ?u }");
		assertEquals(Set.of(EX + "name"), context.getDatatypePropertyFilter());
		assertEquals(Set.of(o.getIndividualIndex(EX + "name")), context.getDatatypePropertyIndexFilter());
		assertEquals(Set.of(o.getIndividualIndex(EX + "locatedIn")), context.getObjectPropertyIndexFilter());
		assertEquals(Set.of(o.getIndividualIndex(EX + "City")), context.getTypeIndexFilter());
		// without a template nothing is filtered
		assertTrue(new FilterContext(o, null).getObjectPropertyIndexFilter().isEmpty());
	}
}
