/*
 * Tests that build a SessionFacade pipeline in stages and check what each stage leaves in the
 * Record for the example text. Three static helpers stack the configuration: tokenization
 * registers text extraction, language, tokens, sentences, POS tags and noun phrases; instantiation
 * first calls tokenization and then adds symbol and instance steps; contextualization first calls
 * instantiation and then adds two fact selections. Each test loads a fresh session, configures it
 * up to some stage, sometimes trains models, and extracts. Any step left unconfigured leaves its
 * part of the Record empty.
 */
package de.dfki.km.perspecting.obie.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static de.dfki.km.perspecting.obie.ExampleSession.load;
import static de.dfki.km.perspecting.obie.ExampleSession.EX;
import static de.dfki.km.perspecting.obie.ExampleSession.TEXT;
import static de.dfki.km.perspecting.obie.ExampleSession.path;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.contextualization.GraphPatternBasedFactSelection;
import de.dfki.km.perspecting.obie.contextualization.GraphPatternBasedFactSelectionModel;
import de.dfki.km.perspecting.obie.contextualization.KnownFactsFactSelectionModel;
import de.dfki.km.perspecting.obie.contextualization.KnownFactsFactSelector;
import de.dfki.km.perspecting.obie.contextualization.NBBasedFactSelection;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognition;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognitionModel;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguation;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguationModel;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Record;
import de.dfki.km.perspecting.obie.normalization.ApertureImpl;
import de.dfki.km.perspecting.obie.normalization.NutchLanguageIdentifier;
import de.dfki.km.perspecting.obie.population.RDFTemplatePopulation;
import de.dfki.km.perspecting.obie.segmentation.OpenNLPPOSTagger;
import de.dfki.km.perspecting.obie.segmentation.OpenNLPPOSTaggingModel;
import de.dfki.km.perspecting.obie.segmentation.RegularSentenceDetector;
import de.dfki.km.perspecting.obie.segmentation.RegularSentenceDetectorModel;
import de.dfki.km.perspecting.obie.segmentation.RegularWhitespaceTokenizer;
import de.dfki.km.perspecting.obie.segmentation.RegularWhitespaceTokenizerModel;
import de.dfki.km.perspecting.obie.symbolization.FixedMalletCRFNounPhraseChunkerModel;
import de.dfki.km.perspecting.obie.symbolization.KNNTokenClassification;
import de.dfki.km.perspecting.obie.symbolization.KNNTokenClassificationModel;
import de.dfki.km.perspecting.obie.symbolization.MalletNounPhraseChunking;
import de.dfki.km.perspecting.obie.symbolization.NBPhraseClassification;
import de.dfki.km.perspecting.obie.symbolization.NBPhraseClassificationModel;
import de.dfki.km.perspecting.obie.symbolization.RegularStructuredEntityRecognition;
import de.dfki.km.perspecting.obie.symbolization.RegularStructuredEntityRecognitionModel;
import de.dfki.km.perspecting.obie.symbolization.SAContentSymbolRecognition;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/**
 * Extraction through the session facade, configured as the service configures it, over the
 * example ontology and text.
 */
public class SessionFacadeTest
{
	/**
	 * Tokenization, sentences, POS tags and noun phrases, after text and language.
	 */
	static void tokenization(SessionFacade session) throws Exception
	{
		// Text extraction and language classification take SessionFacade.NO_MODEL in place of a
		// model object, while every later step is given one.
		session.setTextExtraction(new ApertureImpl(), SessionFacade.NO_MODEL, Language.ALL);
		session.setLanguageClassification(new NutchLanguageIdentifier(), SessionFacade.NO_MODEL);
		session.setTokenization(new RegularWhitespaceTokenizer(), new RegularWhitespaceTokenizerModel(path("tok/RegularWhitespaceTokenizer.regex")), Language.ALL);
		session.setSentenceRecognition(new RegularSentenceDetector(), new RegularSentenceDetectorModel(path("sen/RegularSentenceDetector.regex")), Language.ALL);
		// POS tagging is registered once per language, each with its own model, so the tagger used
		// follows the document's language. aGivenLanguageWins relies on this: it gets "NNP" from
		// the English model and "PROPN" from the German one.
		session.setPosTagging(new OpenNLPPOSTagger(), new OpenNLPPOSTaggingModel(Language.EN, path("pos/en/tag.bin.gz")), Language.EN);
		session.setPosTagging(new OpenNLPPOSTagger(), new OpenNLPPOSTaggingModel(Language.DE, path("pos/de/posModel.bin.gz")), Language.DE);
		// Noun phrase chunking is likewise registered per language, with German and English CRF
		// models.
		session.setNounPhraseChunking(new MalletNounPhraseChunking(), new FixedMalletCRFNounPhraseChunkerModel(path("npc/de/DE.crf"), Language.DE), Language.DE);
		session.setNounPhraseChunking(new MalletNounPhraseChunking(), new FixedMalletCRFNounPhraseChunkerModel(path("npc/en/EN.crf"), Language.EN), Language.EN);
	}

	/**
	 * Symbols and instances, after tokenization.
	 */
	static void instantiation(SessionFacade session) throws Exception
	{
		// Calling tokenization first means one call to instantiation configures both stages.
		tokenization(session);
		session.setStructuredEntityRecognition(new RegularStructuredEntityRecognition(), new RegularStructuredEntityRecognitionModel(path("ser/"), Language.ALL), Language.ALL);
		// Content symbol recognition takes the session's own ontology as its model rather than a
		// file path.
		session.setContentSymbolRecognition(new SAContentSymbolRecognition(), session.getOntology(), Language.ALL);
		session.setSymbolClassification(new KNNTokenClassification(), new KNNTokenClassificationModel(path("scl/")), Language.ALL);
		session.setPhraseClassification(new NBPhraseClassification(), new NBPhraseClassificationModel(path("pcl/classifier.dat")), Language.ALL);
		// Of the steps here, only instance recognition gets a model built without a path.
		session.setInstanceRecognition(new MInstanceRecognition(), new MInstanceRecognitionModel(), Language.ALL);
		session.setInstanceDisambiguation(new TFIDFInstanceDisambiguation(), new TFIDFInstanceDisambiguationModel(path("idi/")), Language.ALL);
	}

	/**
	 * The whole chain with the known facts and the NB-based fact selection.
	 */
	static void contextualization(SessionFacade session) throws Exception
	{
		instantiation(session);
		// Fact selection is added rather than set, so several selectors can be registered at once.
		// Here the known-facts selector is added before the NB-based one.
		session.addFactSelection(new KnownFactsFactSelector(), new KnownFactsFactSelectionModel(), Language.ALL);
		session.addFactSelection(new NBBasedFactSelection(), session.getOntology(), Language.ALL);
	}

	/**
	 * Returns true as soon as one fact's subject, predicate and object, each resolved from its
	 * index to a URI through the ontology, equal EX plus the given local names. For example,
	 * "einstein", "worksFor", "patentOffice" must match EX+"einstein", EX+"worksFor" and
	 * EX+"patentOffice". An empty list gives false.
	 */
	static boolean contains(List<Fact> facts, OntologySession ontology, String subject, String predicate, String object) throws Exception
	{
		for (Fact f : facts)
			if (ontology.getURI(f.getSubject().getUri()).equals(EX + subject) && ontology.getURI(f.getPredicate()).equals(EX + predicate)
					&& ontology.getURI(f.getObject().getUri()).equals(EX + object))
				return true;
		return false;
	}

	/**
	 * With only text extraction and language classification configured, the Record holds the
	 * document's URI, MIME type, plain text and language, and no tokens.
	 */
	@Test
	public void normalizationGivesTextAndLanguageOnly() throws Exception
	{
		SessionFacade session = load();
		session.setTextExtraction(new ApertureImpl(), SessionFacade.NO_MODEL, Language.ALL);
		session.setLanguageClassification(new NutchLanguageIdentifier(), SessionFacade.NO_MODEL);
		// No URI is passed here, and the assertion below expects the document URI to equal the
		// file path given.
		Record record = session.extractInformationFromFile(TEXT);

		assertEquals(TEXT, record.getDocument().getUri());
		assertEquals("text/plain", record.getDocument().getMimeType());
		assertTrue(record.getDocument().getPlainText().startsWith("Albert Einstein was born"));
		assertEquals(Language.EN, record.getDocument().getLanguage());
		assertTrue(record.getTokens().isEmpty());
	}

	/**
	 * Uses the tokenization stage only, reading the same file once through a file: URL and once by
	 * its path.
	 */
	@Test
	public void tokenizationOfAFileAndOfAFileURL() throws Exception
	{
		SessionFacade session = load();
		tokenization(session);
		// When read from a URL, the document URI is the URL string itself.
		Record record = session.extractInformationFromURL(new File(TEXT).toURI().toString());

		assertEquals(new File(TEXT).toURI().toString(), record.getDocument().getUri());
		// The example text yields four sentences. The first keeps its trailing space.
		assertEquals(4, record.getSentences().size());
		assertEquals("Albert Einstein was born in Ulm on 1879-03-14. ", record.getSentences().get(0).getValue().toString());
		// Index 7 is the date: Albert(0) Einstein(1) was(2) born(3) in(4) Ulm(5) on(6)
		// 1879-03-14(7). The sentence's final period is not part of that token.
		assertEquals("1879-03-14", record.getTokens().get(7).toString());
		// getPosTags holds one list of tags per sentence, so get(0).get(0) is the tag of "Albert".
		assertEquals(record.getSentences().size(), record.getPosTags().size());
		assertEquals("NNP", record.getPosTags().get(0).get(0).getValue());
		assertEquals("Albert Einstein", record.getNounPhrases().get(0).getValue().toString());
		// Steps after noun phrase chunking were never configured, so their results stay empty.
		assertTrue(record.getContentSymbols().isEmpty());
		assertTrue(record.getSelectedFacts().isEmpty());
		// Reading by path and by URL must give the same number of tokens.
		assertEquals(record.getTokens().size(), session.extractInformationFromFile(TEXT).getTokens().size());
	}

	/**
	 * German text written to a temporary file is extracted with an explicit URI and language code.
	 * The language given is the one used, not the one the identifier would detect.
	 */
	@Test
	public void aGivenLanguageWins() throws Exception
	{
		SessionFacade session = load();
		tokenization(session);
		File german = File.createTempFile("text", ".txt");
		Files.writeString(german.toPath(), "Albert Einstein wurde in Ulm geboren. Er arbeitete im Patentamt in Bern.");
		// The second argument replaces the document URI, and "en" forces English, so the English
		// tagger runs on German text.
		Record record = session.extractInformationFromFile(german.getPath(), "urn:de", "en");

		assertEquals("urn:de", record.getDocument().getUri());
		assertEquals(Language.EN, record.getDocument().getLanguage());
		assertEquals("NNP", record.getPosTags().get(0).get(0).getValue());
		// With "de", the German POS model and chunker apply to the same file.
		record = session.extractInformationFromFile(german.getPath(), "urn:de", "de");
		assertEquals(Language.DE, record.getDocument().getLanguage());
		assertEquals("PROPN", record.getPosTags().get(0).get(0).getValue());
		assertFalse(record.getNounPhrases().isEmpty());
	}

	/**
	 * The full chain is configured, then trained, then run on the example text. After that, every
	 * stage's results and the RDF written from them are checked.
	 */
	@Test
	public void trainingThenExtractionFindsLiteralsInstancesAndFacts() throws Exception
	{
		SessionFacade session = load();
		contextualization(session);
		session.trainModels();
		Record record = session.extractInformationFromFile(TEXT);
		// getOntology().getModel() gives the OntologySession used to turn indices into URIs and
		// back.
		OntologySession ontology = session.getOntology().getModel();

		// The content symbol starting at offset 0 reads "albert einstein" in lower case, although
		// the text has "Albert Einstein".
		assertEquals("albert einstein", record.getContentSymbols().stream().filter(a -> a.getValue().getA() == 0).findFirst().get().toString());
		assertEquals("1879-03-14", record.getStructuredEntities().get(0).toString());
		assertFalse(record.getClassifiedSymbols().isEmpty());
		// Instances carry an integer index as their URI, so they are compared with == against the
		// individual's index.
		int einstein = ontology.getIndividualIndex(EX + "einstein");
		assertTrue(record.getRecognizedInstances().stream().anyMatch(i -> i.getUri() == einstein));
		assertTrue(record.getDisambiguatedInstances().stream().anyMatch(i -> i.getUri() == einstein));
		assertTrue(contains(record.getExtractedFacts(), ontology, "einstein", "worksFor", "patentOffice"));
		assertFalse(record.getSelectedFacts().isEmpty());
		// Here selection keeps fewer facts than were extracted.
		assertTrue(record.getSelectedFacts().size() < record.getExtractedFacts().size());

		// Turtle and N-Triples are both written from the same record, with 0 as the fourth
		// argument and the session's extraction template.
		String turtle = new RDFTemplatePopulation().populateTemplate(ontology, "TURTLE", record, 0, session.getExtractionTemplate());
		assertTrue(turtle, turtle.contains("<http://example.org/einstein> a <http://example.org/Person>"));
		String ntriples = new RDFTemplatePopulation().populateTemplate(ontology, "N-TRIPLES", record, 0, session.getExtractionTemplate());
		assertTrue(ntriples, ntriples.contains("<http://example.org/einstein> <http://example.org/worksFor> <http://example.org/patentOffice> ."));
		// With 1.1 as the fourth argument and no template, the N-Triples output contains no
		// worksFor triple.
		assertFalse(new RDFTemplatePopulation().populateTemplate(ontology, "N-TRIPLES", record, 1.1, null).contains("worksFor"));
	}

	/**
	 * Pairs known-facts selection with graph-pattern selection, without the NB-based selector. It
	 * checks that beliefs rise only where a learnt path in the graph supports a fact.
	 */
	@Test
	public void graphPatternsRaiseFactsOnALearntPath() throws Exception
	{
		SessionFacade session = load();
		instantiation(session);
		session.addFactSelection(new KnownFactsFactSelector(), new KnownFactsFactSelectionModel(), Language.ALL);
		session.addFactSelection(new GraphPatternBasedFactSelection(), new GraphPatternBasedFactSelectionModel(), Language.ALL);
		session.trainModels();
		Record record = session.extractInformationFromFile(TEXT);
		OntologySession ontology = session.getOntology().getModel();

		// Both lists have the same size, so this selection rescores rather than drops. Index i
		// then names the same fact in both lists.
		assertEquals(record.getExtractedFacts().size(), record.getSelectedFacts().size());
		int checked = 0;
		for (int i = 0; i < record.getSelectedFacts().size(); i++)
		{
			String predicate = ontology.getURI(record.getSelectedFacts().get(i).getPredicate());
			double before = record.getExtractedFacts().get(i).getBelief(), after = record.getSelectedFacts().get(i).getBelief();
			// einstein knows besso, who works for the patent office; nothing closes a path with bornIn
			if (contains(record.getSelectedFacts().subList(i, i + 1), ontology, "einstein", "worksFor", "patentOffice"))
				assertTrue(after > before && ++checked > 0);
			if (predicate.equals(EX + "bornIn"))
				assertTrue(before == after && ++checked > 0);
		}
		// Exactly two facts were checked: one worksFor fact whose belief rose, and one bornIn fact
		// whose belief stayed the same.
		assertEquals(2, checked);
	}
}
