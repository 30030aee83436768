/*
 * Scores a regular expression against the ontology's literal values. train counts, for each
 * datatype property, how many of its values the whole pattern matches, keeps the shares and writes
 * them out. load restores the shares from that file without touching the ontology. One of the two
 * must run before getProperties holds anything.
 */
package de.dfki.km.perspecting.obie.model;

import de.dfki.km.perspecting.obie.connection.OntologySession;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A structured-entity pattern read from a ".regex" file. Training measures, per datatype property
 * of the ontology, the share of its values the pattern matches, and keeps those shares in the
 * ".regex.stats" file beside it.
 */
public class RegexSymbolPattern
{
	private final Pattern regex;
	private final File statsFile;
	private final OntologySession ontology;
	private final Map<Integer, Double> properties = new HashMap<Integer, Double>();

	public RegexSymbolPattern(String path, OntologySession ontology) throws Exception
	{
		this.regex = Pattern.compile(FileUtils.readFileToString(new File(path), "UTF-8"));
		// For a path "date.regex" the stats go to "date.regex.stats".
		this.statsFile = new File(path + ".stats");
		this.ontology = ontology;
	}

	/**
	 * Writes each datatype property whose values the pattern matches with the share matched, one
	 * "index share" line each.
	 */
	public void train() throws Exception
	{
		properties.clear();
		StringBuilder stats = new StringBuilder();
		for (int property : ontology.getDatatypeProperties())
		{
			int count = 0, matches = 0;
			ResultSet rs = ontology.getDatatypePropertyValues(property);
			while (rs.next())
			{
				count++;
				// matches() needs the whole value to fit the pattern, not just a part of it.
				if (regex.matcher(rs.getString(1)).matches())
					matches++;
			}
			rs.close();
			// Properties with no match are left out, which also means count is never zero in the
			// division; e.g. 3 matches out of 4 values store 0.75.
			if (matches > 0)
			{
				properties.put(property, matches / (double) count);
				stats.append(property).append(' ').append(matches / (double) count).append('\n');
			}
		}
		FileUtils.writeStringToFile(statsFile, stats.toString(), "UTF-8");
	}

	/**
	 * Reads the shares that train wrote; without a stats file the pattern stands for no property.
	 */
	public void load() throws Exception
	{
		properties.clear();
		if (!statsFile.exists())
			return;
		for (String line : FileUtils.readLines(statsFile, "UTF-8"))
		{
			String[] fields = line.trim().split(" ");
			// Lines without exactly two fields, such as a trailing blank one, are skipped; a field
			// that is not a number throws.
			if (fields.length == 2)
				properties.put(Integer.parseInt(fields[0]), Double.parseDouble(fields[1]));
		}
	}

	public Pattern getRegex()
	{
		return regex;
	}

	/**
	 * Property index to the share of its values the pattern matches.
	 */
	public Map<Integer, Double> getProperties()
	{
		return properties;
	}
}
