/*
 * Holds the RegexSymbolPattern objects that RegularStructuredEntityRecognition runs, one per file
 * ending in ".regex" in the directory given as path. train builds each pattern and calls its train
 * method, while load calls its load method instead, and both empty the collection first. reset
 * deletes the files ending in ".regex.stats" in that directory. getModel hands out the live
 * collection.
 */
package de.dfki.km.perspecting.obie.symbolization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.RegexSymbolPattern;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Train/read a model for Regular Expression based structured entity recognition.
 */
public class RegularStructuredEntityRecognitionModel implements Model<Collection<RegexSymbolPattern>>, OntologyBasedTrainable
{

	private final Collection<RegexSymbolPattern> model = new ArrayList<RegexSymbolPattern>();
	private final String path;
	private final Language language;
	private final Logger log = Logger.getLogger(RegularStructuredEntityRecognitionModel.class.getName());
	/**
	 * Set only by load, so it stays null if only train was called.
	 */
	private OntologySession ontology;

	public RegularStructuredEntityRecognitionModel(final String path, final Language language)
	{
		this.path = path;
		this.language = language;
	}

	public void reset(OntologySession ontology)
	{
		File dir = new File(path);
		// A missing directory is not an error; nothing is deleted.
		if (dir.exists())
		{
			for (File regexFile : dir.listFiles(new FilenameFilter()
			{

				public boolean accept(File dir, String name)
				{
					return name.endsWith(".regex.stats");
				}
			}))
			{
				regexFile.delete();
			}
		}
	}

	/**
	 * The collection is cleared first, so calling train or load again does not append the
	 * patterns a second time.
	 */
	public void train(OntologySession ontology) throws Exception
	{
		model.clear();
		File dir = new File(path);
		// If the directory does not exist, the model stays empty and recognition then produces no
		// annotations.
		if (dir.exists())
		{
			for (File regexFilePath : dir.listFiles(new FilenameFilter()
			{

				public boolean accept(File dir, String name)
				{
					return name.endsWith(".regex");
				}
			}))
			{
				RegexSymbolPattern pattern = new RegexSymbolPattern(regexFilePath.getPath(), ontology);
				pattern.train();
				model.add(pattern);
			}
		}
	}

	public void load(OntologySession ontology) throws Exception
	{
		model.clear();
		File dir = new File(path);
		// The session is stored before the patterns are loaded, and each pattern also receives it
		// through its constructor.
		this.ontology = ontology;
		if (dir.exists())
		{
			for (File regexFilePath : dir.listFiles(new FilenameFilter()
			{

				public boolean accept(File dir, String name)
				{
					return name.endsWith(".regex");
				}
			}))
			{
				RegexSymbolPattern pattern = new RegexSymbolPattern(regexFilePath.getPath(), ontology);
				pattern.load();
				model.add(pattern);
			}
		}
	}

	public Language getLanguage()
	{
		return language;
	}

	public Collection<RegexSymbolPattern> getModel()
	{
		// The returned collection is the internal one, so a later train or load clears and refills
		// what callers already hold.
		return model;
	}


    public OntologySession getOntology()
    {
        return ontology;
    }

}
