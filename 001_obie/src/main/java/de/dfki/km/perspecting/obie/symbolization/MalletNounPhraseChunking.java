/*
 * Runs a chunker model over each sentence's tags and joins all chunks into one list, keeping
 * sentence order.
 */
package de.dfki.km.perspecting.obie.symbolization;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.workflow.tasks.NounPhraseChunking;

import java.util.ArrayList;
import java.util.List;

/**
 * Chunks the POS tags of each sentence into noun phrases with a Mallet CRF.
 */
public class MalletNounPhraseChunking implements NounPhraseChunking
{

	public List<Annotation<TextPointer>> tag(List<List<Annotation<String>>> partsOfSpeech, Model<?> model) throws Exception
	{
		// The model must wrap a FixedMalletCRFNounPhraseChunkerModel; any other model object makes
		// this cast throw ClassCastException.
		FixedMalletCRFNounPhraseChunkerModel chunker = (FixedMalletCRFNounPhraseChunkerModel) model.getModel();
		List<Annotation<TextPointer>> chunks = new ArrayList<Annotation<TextPointer>>();
		// An empty list of tags gives an empty result.
		for (List<Annotation<String>> sentence : partsOfSpeech)
			chunks.addAll(chunker.test(sentence));
		return chunks;
	}
}
