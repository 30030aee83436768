/*
 * Serializes a record's selected facts as RDF. Each fact that passes the threshold and template
 * becomes one triple, its instances get their rdf:type triples once each, and Rio writes the
 * collected set in the chosen format. The format is resolved before any statement is built, so an
 * unknown format fails before any work is done.
 */
package de.dfki.km.perspecting.obie.population;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Record;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriterRegistry;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Writes the selected facts of a record, with the types of their instances, as RDF.
 */
public class RDFTemplatePopulation
{

	private final ValueFactory	factory	= SimpleValueFactory.getInstance();

	/**
	 * The selected facts with a belief of at least the threshold (only the object properties of the
	 * template, if it names any) and the rdf:type statements of their instances, in the format with
	 * the given name (e.g. "RDF/XML", "N-Triples", "Turtle") or MIME type. New instances (negative
	 * indices) become blank nodes.
	 */
	public String populateTemplate(OntologySession ontology, String rdfFormat, Record record, double threshold, FilterContext template) throws Exception
	{
		RDFFormat format = getFormat(rdfFormat);

		// Keeps insertion order for the output; a repeated triple, such as two facts with the same
		// subject, predicate and object, is written once.
		Set<Statement> statements = new LinkedHashSet<Statement>();
		// Instances whose types are already added, so each gets its rdf:type triples once however
		// many facts name it.
		Set<Integer> typed = new HashSet<Integer>();
		for (Fact fact : record.getSelectedFacts())
		{
			// A fact whose belief equals the threshold is kept.
			if (fact.getBelief() < threshold)
				continue;
			// A null template, or one naming no object properties, lets every predicate through.
			if (template != null && !template.getObjectPropertyIndexFilter().isEmpty()
					&& !template.getObjectPropertyIndexFilter().contains(fact.getPredicate()))
				continue;

			int subject = fact.getSubject().getUri();
			int object = fact.getObject().getUri();
			statements.add(factory.createStatement(getResource(ontology, subject), factory.createIRI(ontology.getURI(fact.getPredicate())),
					getResource(ontology, object)));
			addTypes(ontology, subject, typed, statements);
			addTypes(ontology, object, typed, statements);
		}

		StringWriter writer = new StringWriter();
		Rio.write(statements, writer, format);
		return writer.toString();
	}

	/**
	 * A writable format by name (ignoring case), else by MIME type.
	 */
	private RDFFormat getFormat(String rdfFormat) throws Exception
	{
		if (rdfFormat != null)
		{
			for (RDFFormat format : RDFWriterRegistry.getInstance().getKeys())
			{
				// Names are matched before MIME types, so both "Turtle" and "text/turtle" resolve.
				if (format.getName().equalsIgnoreCase(rdfFormat.trim()))
					return format;
			}
			RDFFormat format = Rio.getWriterFormatForMIMEType(rdfFormat.trim()).orElse(null);
			if (format != null)
				return format;
		}
		// A null format name also ends here.
		throw new Exception("Unsupported RDF format: " + rdfFormat);
	}

	private Resource getResource(OntologySession ontology, int index) throws Exception
	{
		// Index -3, for example, becomes blank node "b3", so one new instance gets the same node
		// in every triple of this output.
		if (index < 0)
			return factory.createBNode("b" + (-index));
		return factory.createIRI(ontology.getURI(index));
	}

	private void addTypes(OntologySession ontology, int index, Set<Integer> typed, Set<Statement> statements) throws Exception
	{
		// Blank nodes get no types, and typed.add returns false for an instance that is already
		// done.
		if (index < 0 || !typed.add(index))
			return;
		IRI instance = factory.createIRI(ontology.getURI(index));
		for (int type : ontology.getTypesForInstance(index))
			statements.add(factory.createStatement(instance, RDF.TYPE, factory.createIRI(ontology.getURI(type))));
	}
}
