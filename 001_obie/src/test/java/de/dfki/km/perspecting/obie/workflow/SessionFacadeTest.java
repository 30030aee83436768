package de.dfki.km.perspecting.obie.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.contextualization.KnownFactsFactSelectionModel;
import de.dfki.km.perspecting.obie.contextualization.KnownFactsFactSelector;
import de.dfki.km.perspecting.obie.contextualization.NBBasedFactSelection;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognition;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognitionModel;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguation;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguationModel;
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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extraction through the session facade, configured as the service configures it, over the
 * example ontology and text.
 */
public class SessionFacadeTest
{
	static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	static final String TEXT = new File("../example/text.txt").getAbsolutePath();
	static String storage, config;

	@BeforeClass
	public static void preprocess() throws Exception
	{
		File dir = Files.createTempDirectory("facade").toFile();
		storage = dir + "/storage/";
		config = dir + "/config/";
		new SessionFacade().preprocessOntologyData(new String[] { new File("../example/ontology.ttl").getAbsolutePath() }, "text/turtle", "facade", "http://example.org/",
				storage, config, DRIVER);
	}

	static SessionFacade load() throws Exception
	{
		SessionFacade session = new SessionFacade();
		session.loadOntologyData("facade", storage, config, DRIVER);
		return session;
	}

	/**
	 * Tokenization, sentences, POS tags and noun phrases, after text and language.
	 */
	static void tokenization(SessionFacade session) throws Exception
	{
		String path = config + session.getSession();
		session.setTextExtraction(new ApertureImpl(), SessionFacade.NO_MODEL, Language.ALL);
		session.setLanguageClassification(new NutchLanguageIdentifier(), SessionFacade.NO_MODEL);
		session.setTokenization(new RegularWhitespaceTokenizer(), new RegularWhitespaceTokenizerModel(path + "/tok/RegularWhitespaceTokenizer.regex"), Language.ALL);
		session.setSentenceRecognition(new RegularSentenceDetector(), new RegularSentenceDetectorModel(path + "/sen/RegularSentenceDetector.regex"), Language.ALL);
		session.setPosTagging(new OpenNLPPOSTagger(), new OpenNLPPOSTaggingModel(Language.EN, path + "/pos/en/tag.bin.gz"), Language.EN);
		session.setPosTagging(new OpenNLPPOSTagger(), new OpenNLPPOSTaggingModel(Language.DE, path + "/pos/de/posModel.bin.gz"), Language.DE);
		session.setNounPhraseChunking(new MalletNounPhraseChunking(), new FixedMalletCRFNounPhraseChunkerModel(path + "/npc/de/DE.crf", Language.DE), Language.DE);
		session.setNounPhraseChunking(new MalletNounPhraseChunking(), new FixedMalletCRFNounPhraseChunkerModel(path + "/npc/en/EN.crf", Language.EN), Language.EN);
	}

	/**
	 * The whole chain up to the fact selections.
	 */
	static void contextualization(SessionFacade session) throws Exception
	{
		String path = config + session.getSession();
		tokenization(session);
		session.setStructuredEntityRecognition(new RegularStructuredEntityRecognition(), new RegularStructuredEntityRecognitionModel(path + "/ser/", Language.ALL), Language.ALL);
		session.setContentSymbolRecognition(new SAContentSymbolRecognition(), session.getOntology(), Language.ALL);
		session.setSymbolClassification(new KNNTokenClassification(), new KNNTokenClassificationModel(path + "/scl/"), Language.ALL);
		session.setPhraseClassification(new NBPhraseClassification(), new NBPhraseClassificationModel(path + "/pcl/classifier.dat"), Language.ALL);
		session.setInstanceRecognition(new MInstanceRecognition(), new MInstanceRecognitionModel(), Language.ALL);
		session.setInstanceDisambiguation(new TFIDFInstanceDisambiguation(), new TFIDFInstanceDisambiguationModel(path + "/idi/"), Language.ALL);
		session.addFactSelection(new KnownFactsFactSelector(), new KnownFactsFactSelectionModel(), Language.ALL);
		session.addFactSelection(new NBBasedFactSelection(), session.getOntology(), Language.ALL);
	}

	@Test
	public void trainingThenExtractionFindsLiteralsInstancesAndFacts() throws Exception
	{
		SessionFacade session = load();
		contextualization(session);
		session.trainModels();
		Record record = session.extractInformationFromFile(TEXT);
		OntologySession ontology = session.getOntology().getModel();

		assertEquals(Language.EN, record.getDocument().getLanguage());
		assertFalse(record.getNounPhrases().isEmpty());
		assertFalse(record.getStructuredEntities().isEmpty());
		assertFalse(record.getContentSymbols().isEmpty());
		assertFalse(record.getRecognizedInstances().isEmpty());
		assertFalse(record.getExtractedFacts().isEmpty());
		assertFalse(record.getSelectedFacts().isEmpty());
		String turtle = new RDFTemplatePopulation().populateTemplate(ontology, "TURTLE", record, 0, session.getExtractionTemplate());
		assertTrue(turtle, turtle.contains("<http://example.org/einstein>"));
	}
}
