/*
 * Trains and applies the models built from the example ontology. These are regex patterns for
 * structured values, a k-nearest-neighbour classifier for misspelled phrases, a naive Bayes phrase
 * classifier, and instance recognition followed by TF-IDF disambiguation. Trained models go
 * through reset, train and load against the shared ontology session before a task uses them.
 * Instance recognition gets its symbols from suffix-array content symbol recognition.
 */
package de.dfki.km.perspecting.obie.symbolization;

import static de.dfki.km.perspecting.obie.ExampleSession.EX;
import static de.dfki.km.perspecting.obie.ExampleSession.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.km.perspecting.obie.ExampleSession;
import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognition;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognitionModel;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguation;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguationModel;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.RegexSymbolPattern;
import de.dfki.km.perspecting.obie.model.SuffixArray;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.segmentation.RegularWhitespaceTokenizer;
import de.dfki.km.perspecting.obie.segmentation.RegularWhitespaceTokenizerModel;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Models trained from the example ontology, and the tasks that use them.
 */
public class TrainedModelsTest
{
	static OntologySession o;
	static FilterContext ALL;

	@BeforeClass
	public static void load() throws Exception
	{
		o = ExampleSession.ontology();
		// A null template means no filtering, so ALL lets every property and type through.
		ALL = new FilterContext(o, null);
	}

	static List<Token> tokens(String text) throws Exception
	{
		return new RegularWhitespaceTokenizer().extractTokens(text, new RegularWhitespaceTokenizerModel(path("tok/RegularWhitespaceTokenizer.regex")));
	}

	static List<Annotation<TextPointer>> contentSymbols(List<Token> tokens) throws Exception
	{
		// Looks up ontology literals among the tokens through a suffix array over those same
		// tokens, with the third argument left null.
		return new SAContentSymbolRecognition().recognizeContentSymbols(tokens, new SuffixArray(tokens), null, ALL, ExampleSession.load().getOntology());
	}

	@Test
	public void structuredEntityPatternsTrainedAndMatched() throws Exception
	{
		// reset clears the stored pattern statistics, train fills them from the ontology and load
		// reads them back; getModel shows only what was last loaded.
		RegularStructuredEntityRecognitionModel model = new RegularStructuredEntityRecognitionModel(path("ser/"), Language.ALL);
		model.reset(o);
		model.train(o);
		model.load(o);
		int birthDate = o.getIndividualIndex(EX + "birthDate");
		for (RegexSymbolPattern pattern : model.getModel())
			assertEquals(pattern.getRegex().pattern().contains("\\d{4}-") ? Collections.singletonMap(birthDate, 1.0) : Collections.emptyMap(), pattern.getProperties());

		List<Annotation<TextPointer>> dates = new RegularStructuredEntityRecognition().recognizeStructuredEntities(tokens("Born on 1879-03-14 in Ulm."), ALL, model);
		assertEquals(1, dates.size());
		// The annotation type is the property index as a decimal string.
		assertEquals(Integer.toString(birthDate), dates.get(0).getType());
		assertEquals("1879-03-14", dates.get(0).getValue().toString());
		assertEquals("[1879-03-14]", List.of(dates.get(0).getTokens()).toString());
		// a match starting at the token that ended the previous match keeps that token
		dates = new RegularStructuredEntityRecognition().recognizeStructuredEntities(tokens("1879-03-14 1906-04-28"), ALL, model);
		assertEquals("[1906-04-28]", List.of(dates.get(1).getTokens()).toString());
		// a filter naming other properties leaves the pattern out
		FilterContext names = new FilterContext(o, "SELECT ?s WHERE { ?s <" + EX + "name> ?n }");
		assertTrue(new RegularStructuredEntityRecognition().recognizeStructuredEntities(tokens("Born on 1879-03-14."), names, model).isEmpty());

		// After a reset without training, loading yields patterns with no properties.
		model.reset(o);
		model.load(o);
		assertTrue(model.getModel().iterator().next().getProperties().isEmpty());
	}

	@Test
	public void knnClassifiesMisspelledPhrasesAndTokens() throws Exception
	{
		KNNTokenClassificationModel model = new KNNTokenClassificationModel(path("scl/"));
		model.reset(o);
		model.train(o);
		List<Token> tokens = tokens("the Prussian Akademy");
		// The phrase spans characters 4 to 20 of the text, covering the tokens Prussian and
		// Akademy.
		Annotation<TextPointer> phrase = new Annotation<TextPointer>("NP", new TextPointer(4, 20, "the Prussian Akademy"), "test", 1, tokens.get(1), tokens.get(2));
		List<Annotation<TextPointer>> classified = new KNNTokenClassification().classifySymbols(new ArrayList<Annotation<TextPointer>>(),
				new ArrayList<Annotation<TextPointer>>(), new ArrayList<Annotation<TextPointer>>(), List.of(phrase), o, ALL, model);
		assertEquals(1, classified.size());
		assertEquals(Integer.toString(o.getIndividualIndex(EX + "name")), classified.get(0).getType());
		// The misspelling is replaced by the closest known literal, a name value, and the
		// annotation carries that literal's symbol index.
		assertEquals("prussian academy", classified.get(0).toString());
		assertEquals(o.getSymbolIndex("prussian academy"), classified.get(0).getValue().getData());
	}

	@Test
	public void phraseClassifierLearnsPropertyTypeLabels() throws Exception
	{
		// Training writes the classifier file and load reads it back; each label is a property
		// index, a space and a type index.
		NBPhraseClassificationModel model = new NBPhraseClassificationModel(path("pcl/classifier.dat"));
		model.train(o);
		model.load(o);
		Set<String> labels = new TreeSet<String>();
		for (Object label : model.getModel().getLabelAlphabet().toArray())
			labels.add(label.toString());
		String name = o.getIndividualIndex(EX + "name") + " ", alias = o.getIndividualIndex(EX + "alias") + " ";
		String city = Integer.toString(o.getIndividualIndex(EX + "City")), organization = Integer.toString(o.getIndividualIndex(EX + "Organization"));
		// persons, the most frequent type, give no label, nor do city names, none of which is a phrase
		assertEquals(new TreeSet<String>(List.of(name + organization, alias + city, alias + organization)), labels);
	}

	@Test
	public void instancesRecognizedAndDisambiguated() throws Exception
	{
		MInstanceRecognitionModel recognition = new MInstanceRecognitionModel();
		recognition.load(o);
		List<Token> tokens = tokens("Kurt Goedel met Albert Einstein in Princeton on 1879-03-14.");
		List<Annotation<TextPointer>> symbols = contentSymbols(tokens);
		List<Instantiation> instances = new MInstanceRecognition().recognizeInstance(symbols, ALL, recognition);
		List<String> uris = new ArrayList<String>();
		for (Instantiation i : instances)
			uris.add(o.getURI(i.getUri()));
		// Only containment is checked because recognition keeps ambiguous candidates, so both
		// princeton and ias can appear; picking one is left to disambiguation.
		assertTrue(uris.containsAll(List.of(EX + "goedel", EX + "einstein", EX + "princeton", EX + "ias")));

		// Disambiguation needs its own reset and train into the idi folder before it can run.
		TFIDFInstanceDisambiguationModel disambiguation = new TFIDFInstanceDisambiguationModel(path("idi/"));
		disambiguation.reset(o);
		disambiguation.train(o);
		uris.clear();
		for (Instantiation i : new TFIDFInstanceDisambiguation().analyseDiscourse(instances, disambiguation))
			uris.add(o.getURI(i.getUri()));
		// the institute, which both persons are members of, wins over the city
		assertTrue(uris.containsAll(List.of(EX + "goedel", EX + "einstein", EX + "ias")));
		assertTrue(!uris.contains(EX + "princeton"));
	}
}
