/*
 * Streams each RDF dump through an RDF4J parser and writes every statement as a CSV row. A literal
 * object becomes a row of datatypeProps.csv with its label lower-cased, and language-tagged
 * literals are also written to literalLanguages.csv. Any other object becomes a row of
 * objectProps.csv. All datasets append to the same three files in the session folder, which are
 * closed once every dataset has been parsed or one has failed. Rows holding a value longer than
 * MAX_LENGTH are dropped and counted per dataset.
 */
package de.dfki.km.perspecting.obie.connection.ontology;

import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;

/**
 * Parses RDF dumps into the CSV files that are bulk imported into the TMP tables of the database
 * scheme: TMP_RELATIONS (s, p, o), TMP_SYMBOLS (s, p, lower-cased literal) and TMP_MAP_LANGUAGE
 * (literal, lower-cased language tag). The files use Derby's default import format and the
 * platform charset, as the import reads them.
 */
public class RDFTripleParser
{

	private static final Logger	log			= Logger.getLogger(RDFTripleParser.class.getName());

	/**
	 * The width of the VARCHAR columns of the database scheme. A row with a longer value is left
	 * out, since the import and the indexes cannot take it.
	 */
	public static final int		MAX_LENGTH	= 4096;

	/**
	 * Counts the rows dropped by write for the dataset being parsed, and is reported and reset
	 * after each dataset.
	 */
	private int					skipped		= 0;

	public static class TripleStats
	{
		public File	objectProps;

		public File	datatypeProps;

		public File	literalLanguageList;
	}

	public TripleStats parseTriples(String[] datasets, String mimeType, String sessionPath, String absoluteBaseURI) throws Exception
	{
		TripleStats stats = new TripleStats();
		stats.objectProps = new File(sessionPath, "objectProps.csv");
		stats.datatypeProps = new File(sessionPath, "datatypeProps.csv");
		stats.literalLanguageList = new File(sessionPath, "literalLanguages.csv");

		final Writer relations = open(stats.objectProps);
		final Writer symbols = open(stats.datatypeProps);
		final Writer languages = open(stats.literalLanguageList);
		try
		{
			for (String dataset : datasets)
			{
				// The MIME type takes precedence, and the file extension is the fallback. An input
				// matching neither aborts the whole run before that file is opened.
				RDFFormat format = Rio.getParserFormatForMIMEType(mimeType).orElse(Rio.getParserFormatForFileName(dataset).orElse(null));
				if (format == null)
					throw new Exception("No RDF parser for " + dataset + " (" + mimeType + ")");

				// Relative IRIs in a dump resolve against the given base URI, or else against the
				// dump file's own location.
				String baseURI = absoluteBaseURI != null ? absoluteBaseURI : new File(dataset).toURI().toString();

				RDFParser parser = Rio.createParser(format);
				parser.setRDFHandler(new AbstractRDFHandler()
				{
					@Override
					public void handleStatement(Statement st) throws RDFHandlerException
					{
						try
						{
							String s = id(st.getSubject());
							String p = st.getPredicate().stringValue();
							Value o = st.getObject();
							if (o instanceof Literal)
							{
								Literal literal = (Literal) o;
								// The label is lower-cased here but written as is to the language
								// file. The language tag is lower-cased in both cases, e.g. "EN"
								// becomes "en".
								write(symbols, s, p, literal.getLabel().toLowerCase());
								if (literal.getLanguage().isPresent())
									write(languages, literal.getLabel(), literal.getLanguage().get().toLowerCase());
							}
							else
							{
								write(relations, s, p, id((Resource) o));
							}
						}
						catch (IOException e)
						{
							// handleStatement cannot throw IOException, so the write failure is
							// wrapped, and parser.parse then propagates it out of parseTriples.
							throw new RDFHandlerException(e);
						}
					}
				});

				InputStream in = new BufferedInputStream(new FileInputStream(dataset));
				try
				{
					parser.parse(in, baseURI);
				}
				finally
				{
					in.close();
				}
				ScoobieLogging.log("PREPROCESSING", RDFTripleParser.class.getName(), "parsed " + dataset + " as " + format.getName(), log);
				if (skipped > 0)
					ScoobieLogging.log("PREPROCESSING", RDFTripleParser.class.getName(), "left out " + skipped + " rows with values longer than "
							+ MAX_LENGTH + " characters", log, Level.WARNING);
				// A failing parse skips this reset, so its count carries over into the next call
				// on the same parser.
				skipped = 0;
			}
		}
		finally
		{
			relations.close();
			symbols.close();
			languages.close();
		}
		return stats;
	}

	private static Writer open(File file) throws IOException
	{
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()));
	}

	/**
	 * A blank node is written as "_:" and its id, which is the same for each of its occurrences in a
	 * dump.
	 */
	private static String id(Resource resource)
	{
		if (resource instanceof BNode)
			return "_:" + ((BNode) resource).getID();
		return resource.stringValue();
	}

	/**
	 * Writes one CSV row; every value is put in double quotes, with its double quotes doubled.
	 */
	private void write(Writer writer, String... values) throws IOException
	{
		// All values are checked before anything is written, so a row is either complete or
		// missing entirely, never cut short.
		for (String value : values)
			if (value.length() > MAX_LENGTH)
			{
				skipped++;
				return;
			}
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				writer.write(',');
			writer.write('"');
			// Quoting every value keeps commas and line breaks inside the field, e.g. a"b,c is
			// written as "a""b,c".
			writer.write(values[i].replace("\"", "\"\""));
			writer.write('"');
		}
		writer.write('\n');
	}

}
