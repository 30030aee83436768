/*
 * Parses a SPARQL template with regular expressions rather than a full parser. FROM clauses are
 * pulled out of any template first. Then, given an ontology, prefixed and full names after the
 * first brace are resolved to ontology indices and sorted into the filters by what the ontology
 * says each one is.
 */
package de.dfki.km.perspecting.obie.template;

import de.dfki.km.perspecting.obie.connection.OntologySession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The context of an extraction, taken from a SPARQL extraction template: the graphs of its FROM
 * (context graphs) and FROM NAMED (named graphs) clauses, the query without them, and the datatype
 * properties, object properties and types it names, as indices of the ontology. An empty filter
 * lets everything through; without an ontology or a query all filters are empty.
 */
public class FilterContext
{
	/**
	 * Group 1 is set only for FROM NAMED and group 2 is the graph IRI; trailing whitespace is
	 * matched too, so removing a clause leaves no gap.
	 */
	private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+(NAMED\\s+)?<([^>]*)>\\s*");
	private static final Pattern PREFIX = Pattern.compile("(?i)\\bPREFIX\\s+([\\w-]*):\\s*<([^>]*)>");
	/**
	 * Matches either a full IRI in angle brackets (group 1) or a prefixed name with an optional
	 * prefix (group 2) and a local part (group 3).
	 */
	private static final Pattern NAME = Pattern.compile("<([^>]*)>|([A-Za-z][\\w-]*)?:([\\w-]+)");

	private final List<String> contextGraphs = new ArrayList<String>();
	private final List<String> namedGraphs = new ArrayList<String>();
	private final String query;
	private final Set<String> datatypePropertyFilter = new LinkedHashSet<String>();
	private final Set<Integer> datatypePropertyIndexFilter = new TreeSet<Integer>();
	private final Set<Integer> objectPropertyIndexFilter = new TreeSet<Integer>();
	private final Set<Integer> typeIndexFilter = new TreeSet<Integer>();

	public FilterContext(OntologySession ontology, String query) throws Exception
	{
		String sparql = query == null ? "" : query;
		Matcher from = FROM.matcher(sparql);
		while (from.find())
			(from.group(1) == null ? contextGraphs : namedGraphs).add(from.group(2));
		// E.g. "SELECT * FROM <g1> FROM NAMED <g2> WHERE {...}" gives context graph g1, named
		// graph g2 and the query "SELECT * WHERE {...}".
		this.query = from.replaceAll("");

		if (ontology == null)
			return;

		Map<String, String> prefixes = new HashMap<String, String>();
		Matcher prefix = PREFIX.matcher(this.query);
		while (prefix.find())
			prefixes.put(prefix.group(1), prefix.group(2));

		// Names before the first brace, such as those in the PREFIX lines, are not scanned; a
		// template with no brace names nothing.
		int where = this.query.indexOf('{');
		Matcher name = NAME.matcher(where < 0 ? "" : this.query.substring(where));
		while (name.find())
		{
			String uri = name.group(1);
			if (uri == null)
			{
				// ":name" looks up the empty prefix. With "PREFIX ex: <ns>" the name "ex:age"
				// becomes "nsage", and names with an undeclared prefix are skipped.
				String namespace = prefixes.get(name.group(2) == null ? "" : name.group(2));
				if (namespace == null)
					continue;
				uri = namespace + name.group(3);
			}
			int index;
			try
			{
				index = ontology.getIndividualIndex(uri);
			}
			catch (Exception e)
			{
				// a resource the ontology doesn't hold narrows nothing
				continue;
			}
			// A datatype property never also goes into the object property filter, while the class
			// check runs on its own.
			if (ontology.getDatatypeProperties().contains(index))
			{
				datatypePropertyFilter.add(uri);
				datatypePropertyIndexFilter.add(index);
			}
			else if (ontology.getRelations().contains(index))
				objectPropertyIndexFilter.add(index);
			if (ontology.getClasses().contains(index))
				typeIndexFilter.add(index);
		}
	}

	public List<String> getContextGraphs()
	{
		return contextGraphs;
	}

	public List<String> getNamedGraphs()
	{
		return namedGraphs;
	}

	/**
	 * The query without its FROM and FROM NAMED clauses.
	 */
	public String cleanSPARQL()
	{
		return query;
	}

	public Set<String> getDatatypePropertyFilter()
	{
		return datatypePropertyFilter;
	}

	public Set<Integer> getDatatypePropertyIndexFilter()
	{
		return datatypePropertyIndexFilter;
	}

	public Set<Integer> getObjectPropertyIndexFilter()
	{
		return objectPropertyIndexFilter;
	}

	public Set<Integer> getTypeIndexFilter()
	{
		return typeIndexFilter;
	}
}
