/*
 * Runs the segmentation chain on short texts, using the models unpacked into the example session
 * folder. Regex tokenizing feeds regex sentence detection, OpenNLP tags each sentence's parts of
 * speech in English and German, and Mallet CRF noun-phrase chunking runs over the tagged
 * sentences. Each helper builds on the previous one, so a test exercises every earlier stage too.
 */
package de.dfki.km.perspecting.obie.segmentation;

import static de.dfki.km.perspecting.obie.ExampleSession.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.km.perspecting.obie.ExampleSession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.symbolization.FixedMalletCRFNounPhraseChunkerModel;
import de.dfki.km.perspecting.obie.symbolization.MalletNounPhraseChunking;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tokens, sentences, POS tags and noun-phrase chunks with the models of the default session folder.
 */
public class SegmentationTest
{
	@BeforeClass
	public static void preprocess() throws Exception
	{
		// Needed for its side effect: it sets the config folder that path resolves the model files
		// against.
		ExampleSession.load();
	}

	static List<Token> tokens(String text) throws Exception
	{
		// The tokenizer model is read from its regex file on every call.
		return new RegularWhitespaceTokenizer().extractTokens(text, new RegularWhitespaceTokenizerModel(path("tok/RegularWhitespaceTokenizer.regex")));
	}

	static List<Annotation<TextPointer>> sentences(String text) throws Exception
	{
		return new RegularSentenceDetector().detectSentences(tokens(text), new RegularSentenceDetectorModel(path("sen/RegularSentenceDetector.regex")));
	}

	/**
	 * Flattens tagged sentences into word/tag strings, taking the first token of each tag
	 * annotation.
	 */
	static List<String> tags(List<List<Annotation<String>>> pos)
	{
		List<String> tags = new ArrayList<String>();
		for (List<Annotation<String>> sentence : pos)
			for (Annotation<String> tag : sentence)
				tags.add(tag.getTokens()[0] + "/" + tag.getValue());
		return tags;
	}

	@Test
	public void tokensAndSentences() throws Exception
	{
		List<Token> tokens = tokens("He was born on 14.03.1879 in Ulm.");
		assertEquals("[He, was, born, on, 14.03.1879, in, Ulm, .]", tokens.toString());
		// The date stays one token; it starts at character 15, after the 15 characters of "He was
		// born on ".
		assertEquals(15, tokens.get(4).getStart());

		List<Annotation<TextPointer>> sentences = sentences("Einstein lived in Bern. He worked there! Did he?");
		assertEquals(3, sentences.size());
		// A sentence's text runs up to the next sentence and so keeps its trailing space; the
		// first sentence has five tokens, the period among them.
		assertEquals("Einstein lived in Bern. ", sentences.get(0).getValue().toString());
		assertEquals(5, sentences.get(0).getTokens().length);
		assertEquals("Did he?", sentences.get(2).getValue().toString());
		// without a boundary the whole text is one sentence; without tokens there is none
		assertEquals(1, sentences("no boundary here").size());
		assertTrue(sentences("").isEmpty());
	}

	@Test
	public void posTagsInEnglishAndGerman() throws Exception
	{
		List<String> english = tags(new OpenNLPPOSTagger().tagPOS(sentences("Albert Einstein lived in Bern. He had a house."), new OpenNLPPOSTaggingModel(
				Language.EN, path("pos/en/tag.bin.gz"))));
		assertEquals("[Albert/NNP, Einstein/NN, lived/VB, in/IN, Bern/NNP, ./., He/PRP, had/VB, a/DT, house/NN, ./.]", english.toString());
		List<String> german = tags(new OpenNLPPOSTagger().tagPOS(sentences("Albert Einstein wohnte in Bern."), new OpenNLPPOSTaggingModel(Language.DE,
				path("pos/de/posModel.bin.gz"))));
		// The German model uses a different tag set from the English one, so the two expectations
		// cannot share tags.
		assertEquals("[Albert/PROPN, Einstein/PROPN, wohnte/VERB, in/ADP, Bern/PROPN, ./PUNCT]", german.toString());
	}

	@Test
	public void nounPhraseChunks() throws Exception
	{
		List<List<Annotation<String>>> pos = new OpenNLPPOSTagger().tagPOS(sentences("Albert Einstein worked at the patent office in Bern."),
				new OpenNLPPOSTaggingModel(Language.EN, path("pos/en/tag.bin.gz")));
		List<String> chunks = new ArrayList<String>();
		// Chunks come back as text spans across all sentences, in text order.
		for (Annotation<TextPointer> chunk : new MalletNounPhraseChunking().tag(pos, new FixedMalletCRFNounPhraseChunkerModel(path("npc/en/EN.crf"), Language.EN)))
			chunks.add(chunk.getValue().toString());
		assertEquals("[Albert Einstein, the patent office, Bern]", chunks.toString());
		// a sentence without tokens has no chunks
		assertTrue(new FixedMalletCRFNounPhraseChunkerModel(path("npc/en/EN.crf"), Language.EN).test(new ArrayList<Annotation<String>>()).isEmpty());
	}
}
