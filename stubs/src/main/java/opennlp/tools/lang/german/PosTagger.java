/*
 * Replacement (stand-in) for the OpenNLP 1.4 class opennlp.tools.lang.german.PosTagger, written for
 * this project. It hands the tagging on to an OpenNLP 2 opennlp.tools.postag.POSTaggerME with the
 * model's own tags, through opennlp.tools.lang.english.PosTagger, which holds the shared logic.
 */
package opennlp.tools.lang.german;

import java.io.File;
import java.io.IOException;

import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.TagDictionary;

public class PosTagger extends opennlp.tools.lang.english.PosTagger
{
	/**
	 * @param modelFile an OpenNLP 2 POS model file (loaded as it is, whatever its name)
	 * @param dict the n-gram dictionary of OpenNLP 1.4; not used, the OpenNLP 2 model holds its own
	 * @param tagdict tag dictionary, or null
	 */
	public PosTagger(String modelFile, Dictionary dict, TagDictionary tagdict) throws IOException
	{
		super(new POSTaggerME(new POSModel(new File(modelFile))), tagdict);
	}
}
