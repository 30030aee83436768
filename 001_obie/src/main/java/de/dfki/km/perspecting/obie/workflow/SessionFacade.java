/*
 * Runs the extraction pipeline for one session. Call loadOntologyData first: configuring a step
 * loads its trainable model against the ontology, and the template is parsed against it too. The
 * set methods then register one step per task and language, and trainModels retrains every
 * trainable model. Each extract call builds a Document, picks its language and runs the steps in a
 * fixed order, each reading from the Record what earlier steps wrote there, ending with the chain
 * of fact selections; all calls share this configuration.
 */
package de.dfki.km.perspecting.obie.workflow;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.connection.ontology.DBManager;
import de.dfki.km.perspecting.obie.connection.ontology.DBOntologyHandler;
import de.dfki.km.perspecting.obie.connection.ontology.DBSessionDataPreprocessor;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Document;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.Record;
import de.dfki.km.perspecting.obie.model.SuffixArray;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.vocabulary.Language;
import de.dfki.km.perspecting.obie.workflow.tasks.ContentSymbolRecognition;
import de.dfki.km.perspecting.obie.workflow.tasks.FactSelection;
import de.dfki.km.perspecting.obie.workflow.tasks.InstanceDisambiguation;
import de.dfki.km.perspecting.obie.workflow.tasks.InstanceRecognition;
import de.dfki.km.perspecting.obie.workflow.tasks.LanguageClassification;
import de.dfki.km.perspecting.obie.workflow.tasks.NounPhraseChunking;
import de.dfki.km.perspecting.obie.workflow.tasks.POSTagging;
import de.dfki.km.perspecting.obie.workflow.tasks.PhraseClassification;
import de.dfki.km.perspecting.obie.workflow.tasks.SentenceRecognition;
import de.dfki.km.perspecting.obie.workflow.tasks.StructuredEntityRecognition;
import de.dfki.km.perspecting.obie.workflow.tasks.SymbolClassification;
import de.dfki.km.perspecting.obie.workflow.tasks.TextExtraction;
import de.dfki.km.perspecting.obie.workflow.tasks.Tokenization;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * One extraction session: the ontology it is loaded on and the tasks it is configured with, each
 * with its model and language. Extraction runs the configured steps in order; a step that is not
 * configured leaves its results empty.
 */
public class SessionFacade
{
	/**
	 * The model of a task that needs none.
	 */
	public static final Model<Object> NO_MODEL = new Model<Object>()
	{
		// Tasks that read this model get null, and its language is ALL.
		public Object getModel()
		{
			return null;
		}

		public Language getLanguage()
		{
			return Language.ALL;
		}
	};

	private static final Logger log = Logger.getLogger(SessionFacade.class.getName());

	/**
	 * A task with its model.
	 */
	private static class Step<T>
	{
		final T task;
		final Model<?> model;

		Step(T task, Model<?> model)
		{
			this.task = task;
			this.model = model;
		}
	}

	/**
	 * The cleaned session name, used to open the database and to tag log lines; null before
	 * loadOntologyData.
	 */
	private String session;
	/**
	 * Null until loadOntologyData runs, so steps configured earlier have their models loaded with
	 * a null ontology.
	 */
	private DBOntologyHandler ontology;
	/**
	 * Every task gets this filter; it starts null and is replaced by loadOntologyData and by
	 * setExtractionTemplate.
	 */
	private FilterContext template;

	private Step<TextExtraction> textExtraction;
	private Step<LanguageClassification> languageClassification;
	/**
	 * Each map holds at most one step per language; a step under ALL serves any language that has
	 * no step of its own.
	 */
	private final Map<Language, Step<Tokenization>> tokenization = new EnumMap<Language, Step<Tokenization>>(Language.class);
	private final Map<Language, Step<SentenceRecognition>> sentenceRecognition = new EnumMap<Language, Step<SentenceRecognition>>(Language.class);
	private final Map<Language, Step<POSTagging>> posTagging = new EnumMap<Language, Step<POSTagging>>(Language.class);
	private final Map<Language, Step<NounPhraseChunking>> nounPhraseChunking = new EnumMap<Language, Step<NounPhraseChunking>>(Language.class);
	private final Map<Language, Step<StructuredEntityRecognition>> structuredEntityRecognition = new EnumMap<Language, Step<StructuredEntityRecognition>>(
			Language.class);
	private final Map<Language, Step<ContentSymbolRecognition>> contentSymbolRecognition = new EnumMap<Language, Step<ContentSymbolRecognition>>(Language.class);
	private final Map<Language, Step<SymbolClassification>> symbolClassification = new EnumMap<Language, Step<SymbolClassification>>(Language.class);
	private final Map<Language, Step<PhraseClassification>> phraseClassification = new EnumMap<Language, Step<PhraseClassification>>(Language.class);
	private final Map<Language, Step<InstanceRecognition>> instanceRecognition = new EnumMap<Language, Step<InstanceRecognition>>(Language.class);
	private final Map<Language, Step<InstanceDisambiguation>> instanceDisambiguation = new EnumMap<Language, Step<InstanceDisambiguation>>(Language.class);
	/**
	 * Run in the order they were added, each on the previous one's output.
	 */
	private final List<Step<FactSelection>> factSelections = new ArrayList<Step<FactSelection>>();

	/**
	 * Opens the database of a preprocessed session. The session name is cleaned as the
	 * preprocessor cleans it.
	 */
	public void loadOntologyData(String session, String storagePath, String configPath, String driver) throws Exception
	{
		// E.g. "news feed-2" becomes "news_feed_2".
		this.session = session.replaceAll("\\W", "_");
		ontology = new DBOntologyHandler(DBManager.getInstance(driver, "jdbc:derby:", storagePath), this.session, configPath);
		// A null query leaves all filters empty, so no task is narrowed until
		// setExtractionTemplate is called.
		template = new FilterContext(ontology, null);
	}

	public void preprocessOntologyData(String[] datasets, String mimeType, String session, String baseURI, String storagePath, String configPath,
			String driver) throws Exception
	{
		// Only writes the database; loadOntologyData must still be called before the session can
		// be used.
		new DBSessionDataPreprocessor(DBManager.getInstance(driver, "jdbc:derby:", storagePath), configPath).preprocess(datasets, mimeType, session, baseURI);
	}

	public String getSession()
	{
		return session;
	}

	public Model<OntologySession> getOntology()
	{
		return ontology;
	}

	/**
	 * Sets the SPARQL extraction template whose filters every task gets.
	 */
	public void setExtractionTemplate(String query) throws Exception
	{
		// If this runs before loadOntologyData, the ontology is null, so only the graphs and the
		// cleaned query are filled and the filters stay empty.
		template = new FilterContext(ontology, query);
	}

	public FilterContext getExtractionTemplate()
	{
		return template;
	}

	/**
	 * Loads a trainable model against the ontology; one that is not trained yet waits for
	 * trainModels.
	 */
	private <T> Step<T> step(T task, Model<?> model) throws Exception
	{
		// A model that is not trainable is used as given.
		if (model instanceof OntologyBasedTrainable)
		{
			try
			{
				((OntologyBasedTrainable) model).load(ontology);
			}
			catch (Exception e)
			{
				// The failure is only logged; the step is registered either way.
				ScoobieLogging.log(session, SessionFacade.class.getName(), model.getClass().getName() + " is not trained yet: " + e, log);
			}
		}
		return new Step<T>(task, model);
	}

	public void setTextExtraction(TextExtraction task, Model<?> model, Language language) throws Exception
	{
		textExtraction = step(task, model);
	}

	public void setLanguageClassification(LanguageClassification task, Model<?> model) throws Exception
	{
		languageClassification = step(task, model);
	}

	public void setTokenization(Tokenization task, Model<?> model, Language language) throws Exception
	{
		// A second call for the same language replaces the first step.
		tokenization.put(language, step(task, model));
	}

	public void setSentenceRecognition(SentenceRecognition task, Model<?> model, Language language) throws Exception
	{
		sentenceRecognition.put(language, step(task, model));
	}

	public void setPosTagging(POSTagging task, Model<?> model, Language language) throws Exception
	{
		posTagging.put(language, step(task, model));
	}

	public void setNounPhraseChunking(NounPhraseChunking task, Model<?> model, Language language) throws Exception
	{
		nounPhraseChunking.put(language, step(task, model));
	}

	public void setStructuredEntityRecognition(StructuredEntityRecognition task, Model<?> model, Language language) throws Exception
	{
		structuredEntityRecognition.put(language, step(task, model));
	}

	public void setContentSymbolRecognition(ContentSymbolRecognition task, Model<?> model, Language language) throws Exception
	{
		contentSymbolRecognition.put(language, step(task, model));
	}

	public void setSymbolClassification(SymbolClassification task, Model<?> model, Language language) throws Exception
	{
		symbolClassification.put(language, step(task, model));
	}

	public void setPhraseClassification(PhraseClassification task, Model<?> model, Language language) throws Exception
	{
		phraseClassification.put(language, step(task, model));
	}

	public void setInstanceRecognition(InstanceRecognition task, Model<?> model, Language language) throws Exception
	{
		instanceRecognition.put(language, step(task, model));
	}

	public void setInstanceDisambiguation(InstanceDisambiguation task, Model<?> model, Language language) throws Exception
	{
		instanceDisambiguation.put(language, step(task, model));
	}

	public void addFactSelection(FactSelection task, Model<?> model, Language language) throws Exception
	{
		// Unlike the other steps, fact selections add up rather than replace each other.
		factSelections.add(step(task, model));
	}

	/**
	 * Resets, trains and loads every trainable model of the configured steps.
	 */
	public void trainModels() throws Exception
	{
		// Fact selections come first, then the two single steps, which may be null, then every
		// per-language step.
		List<Step<?>> steps = new ArrayList<Step<?>>(factSelections);
		steps.add(textExtraction);
		steps.add(languageClassification);
		for (Map<Language, ? extends Step<?>> map : List.of(tokenization, sentenceRecognition, posTagging, nounPhraseChunking, structuredEntityRecognition,
				contentSymbolRecognition, symbolClassification, phraseClassification, instanceRecognition, instanceDisambiguation))
			steps.addAll(map.values());
		// A model object registered in several steps is reset and trained once for each of them.
		for (Step<?> step : steps)
		{
			if (step != null && step.model instanceof OntologyBasedTrainable)
			{
				OntologyBasedTrainable trainable = (OntologyBasedTrainable) step.model;
				ScoobieLogging.log(session, SessionFacade.class.getName(), "training " + trainable.getClass().getName(), log);
				// The three calls run in this order for each model; an exception from any of them
				// stops the loop, leaving the models after it untouched.
				trainable.reset(ontology);
				trainable.train(ontology);
				trainable.load(ontology);
			}
		}
	}

	public Record extractInformationFromFile(String path) throws Exception
	{
		// The path doubles as the document URI.
		return extractInformationFromFile(path, path);
	}

	public Record extractInformationFromFile(String path, String uri) throws Exception
	{
		// A null language lets the classifier decide.
		return extract(new File(path).toURI().toURL(), uri, null);
	}

	/**
	 * The given language (such as "en" or "DE") wins over the language classification.
	 */
	public Record extractInformationFromFile(String path, String uri, String language) throws Exception
	{
		// "en" gives EN; a code that names no Language constant, such as "fr", makes valueOf throw
		// IllegalArgumentException.
		return extract(new File(path).toURI().toURL(), uri, Language.valueOf(language.toUpperCase()));
	}

	public Record extractInformationFromURL(String url) throws Exception
	{
		// The URL string is also the document URI; a malformed one throws MalformedURLException.
		return extract(new URL(url), url, null);
	}

	/**
	 * The step set for the language, else the one set for all languages.
	 */
	private static <T> Step<T> get(Map<Language, Step<T>> steps, Language language)
	{
		// E.g. for DE with steps only under ALL and EN, the ALL step runs; if there is no ALL step
		// either, null comes back and the caller skips that step.
		Step<T> step = steps.get(language);
		return step != null ? step : steps.get(Language.ALL);
	}

	private Record extract(URL source, String uri, Language language) throws Exception
	{
		ScoobieLogging.log(session, uri, "extracting information", log);
		// Without text extraction the source is read as UTF-8 plain text and given the MIME type
		// "text/plain".
		Document document = textExtraction != null ? textExtraction.task.extractText(source, uri, textExtraction.model) : new Document(uri, IOUtils.toString(source,
				"UTF-8"), "text/plain");
		// Without a classifier every document is ALL, so only steps set for ALL run.
		if (language == null)
			language = languageClassification != null ? languageClassification.task.classifyLanguage(document.getPlainText(), languageClassification.model)
					: Language.ALL;
		// The language is set before the Record is built, so the returned record's document
		// carries it.
		document.setLanguage(language);
		Record record = new Record(document);

		// Each step below reads lists that earlier steps filled. A missing step leaves its list
		// empty, and later steps still run on that empty input rather than being skipped.
		Step<Tokenization> tok = get(tokenization, language);
		if (tok != null)
			record.getTokens().addAll(tok.task.extractTokens(document.getPlainText(), tok.model));

		// Sentences are found from the tokens, so they are empty without tokenization.
		Step<SentenceRecognition> sen = get(sentenceRecognition, language);
		if (sen != null)
			record.getSentences().addAll(sen.task.detectSentences(record.getTokens(), sen.model));

		// POS tags come one list per sentence, and chunking reads them next.
		Step<POSTagging> pos = get(posTagging, language);
		if (pos != null)
			record.getPosTags().addAll(pos.task.tagPOS(record.getSentences(), pos.model));

		Step<NounPhraseChunking> npc = get(nounPhraseChunking, language);
		if (npc != null)
			record.getNounPhrases().addAll(npc.task.tag(record.getPosTags(), npc.model));

		// Structured entities and content symbols both work on the tokens and the template,
		// independent of sentences and POS tags.
		Step<StructuredEntityRecognition> ser = get(structuredEntityRecognition, language);
		if (ser != null)
			record.getStructuredEntities().addAll(ser.task.recognizeStructuredEntities(record.getTokens(), template, ser.model));

		Step<ContentSymbolRecognition> csr = get(contentSymbolRecognition, language);
		// The suffix array is rebuilt for each document from its tokens, and the plain text is
		// passed alongside.
		if (csr != null)
			record.getContentSymbols().addAll(
					csr.task.recognizeContentSymbols(record.getTokens(), new SuffixArray(record.getTokens()), document.getPlainText(), template, csr.model));

		// Symbol classification sees every symbol kind found so far, plus the ontology and the
		// template.
		Step<SymbolClassification> scl = get(symbolClassification, language);
		if (scl != null)
			record.getClassifiedSymbols().addAll(
					scl.task.classifySymbols(record.getContentSymbols(), record.getStructuredEntities(), record.getNamedEntities(), record.getNounPhrases(),
							ontology, template, scl.model));

		// Phrase classification also gets the classified symbols, so it must stay after symbol
		// classification.
		Step<PhraseClassification> pcl = get(phraseClassification, language);
		if (pcl != null)
			record.getClassifiedPhrases().addAll(
					pcl.task.classifySymbols(record.getContentSymbols(), record.getStructuredEntities(), record.getNamedEntities(), record.getNounPhrases(),
							record.getClassifiedSymbols(), ontology, template, pcl.model));

		Step<InstanceRecognition> ire = get(instanceRecognition, language);
		if (ire != null)
		{
			// A fresh list joins the five symbol kinds in this order, leaving the record's own
			// lists unchanged.
			List<Annotation<TextPointer>> symbols = new ArrayList<Annotation<TextPointer>>(record.getContentSymbols());
			symbols.addAll(record.getStructuredEntities());
			symbols.addAll(record.getNamedEntities());
			symbols.addAll(record.getClassifiedSymbols());
			symbols.addAll(record.getClassifiedPhrases());
			record.getRecognizedInstances().addAll(ire.task.recognizeInstance(symbols, template, ire.model));
		}

		// Fact selection uses the recognized instances unless disambiguation is configured, in
		// which case its output replaces them.
		List<Instantiation> instances = record.getRecognizedInstances();
		Step<InstanceDisambiguation> idi = get(instanceDisambiguation, language);
		if (idi != null)
		{
			record.getDisambiguatedInstances().addAll(idi.task.analyseDiscourse(record.getRecognizedInstances(), idi.model));
			instances = record.getDisambiguatedInstances();
		}

		// The chain starts from no facts, and each selection receives the previous result. E.g.
		// with three selections, extractedFacts holds the first one's output and selectedFacts the
		// third one's; with none, both stay empty.
		List<Fact> facts = new ArrayList<Fact>();
		for (Step<FactSelection> fs : factSelections)
		{
			facts = fs.task.extractFacts(facts, instances, template, fs.model);
			// Each addFactSelection call creates a distinct Step object, so this identity check
			// matches the first selection only.
			if (fs == factSelections.get(0))
				record.getExtractedFacts().addAll(facts);
		}
		record.getSelectedFacts().addAll(facts);
		return record;
	}
}
