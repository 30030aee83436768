/*
 * Replacement (stand-in) for the OpenNLP 1.4 class opennlp.tools.lang.english.PosTagger, written for
 * this project. It hands the tagging on to an OpenNLP 2 opennlp.tools.postag.POSTaggerME with Penn
 * tags; a tag dictionary, if given, corrects the tags of the words it lists.
 * opennlp.tools.lang.german.PosTagger uses the same logic.
 */
package opennlp.tools.lang.english;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import opennlp.tools.postag.POSDictionary;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagFormat;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.TagDictionary;
import opennlp.tools.util.Sequence;

public class PosTagger implements POSTagger
{
	private final POSTagger tagger;

	private final TagDictionary tagDictionary;

	/**
	 * @param modelFile an OpenNLP 2 POS model file (loaded as it is, whatever its name)
	 * @param dict tag dictionary, or null
	 */
	public PosTagger(String modelFile, POSDictionary dict) throws IOException
	{
		this(new POSTaggerME(new POSModel(new File(modelFile)), POSTagFormat.PENN), dict);
	}

	/** For taggers of other languages: tags with the given tagger, corrected by tagDictionary (may be null). */
	protected PosTagger(POSTagger tagger, TagDictionary tagDictionary)
	{
		this.tagger = tagger;
		this.tagDictionary = tagDictionary;
	}

	@Override
	public String[] tag(String[] sentence)
	{
		return correct(sentence, tagger.tag(sentence));
	}

	@Override
	public String[] tag(String[] sentence, Object[] additionalContext)
	{
		return correct(sentence, tagger.tag(sentence, additionalContext));
	}

	@Override
	public Sequence[] topKSequences(String[] sentence)
	{
		return tagger.topKSequences(sentence);
	}

	@Override
	public Sequence[] topKSequences(String[] sentence, Object[] additionalContext)
	{
		return tagger.topKSequences(sentence, additionalContext);
	}

	/** A word the dictionary lists whose tag is not among the listed ones gets the first listed tag. */
	private String[] correct(String[] sentence, String[] tags)
	{
		if (tagDictionary == null)
		{
			return tags;
		}
		// OpenNLP's own POSTaggerME keeps its search within the listed tags, while this stub swaps
		// a wrong tag only afterwards. As a result, neighbouring tags are not re-chosen, and
		// topKSequences gets no correction at all.
		for (int i = 0; i < sentence.length; i++)
		{
			String[] allowed = tagDictionary.getTags(sentence[i]);
			if (allowed != null && allowed.length > 0 && !Arrays.asList(allowed).contains(tags[i]))
			{
				tags[i] = allowed[0];
			}
		}
		return tags;
	}
}
