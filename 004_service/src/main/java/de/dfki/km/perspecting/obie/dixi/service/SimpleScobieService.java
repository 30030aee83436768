/*
 * Runs an ontology-based information extraction service in which each session token maps to a
 * SessionFacade that holds the loaded ontology and a configured pipeline, and each extraction
 * result is kept as a Record under the key token + "@" + document id. The constructor reads the
 * properties from the .scoobie folder. Callers then call loadOntologyData to register a session
 * and configureExtractionSession to install pipeline components, then one of the extract methods
 * to run the pipeline and store its Record. The getters turn a stored Record into beans, resolving
 * the integer ids in it to URIs through the session's ontology model, and cleanExtractionResults
 * or unloadOntologyData drop stored data. All session and result tables are static, so every
 * instance of this class shares them.
 */
package de.dfki.km.perspecting.obie.dixi.service;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.connection.ontology.DBManager;
import de.dfki.km.perspecting.obie.contextualization.GraphPatternBasedFactSelection;
import de.dfki.km.perspecting.obie.contextualization.GraphPatternBasedFactSelectionModel;
import de.dfki.km.perspecting.obie.contextualization.KnownFactsFactSelectionModel;
import de.dfki.km.perspecting.obie.contextualization.KnownFactsFactSelector;
import de.dfki.km.perspecting.obie.contextualization.NBBasedFactSelection;
import de.dfki.km.perspecting.obie.dixi.beans.AnnotationBean;
import de.dfki.km.perspecting.obie.dixi.beans.DocumentBean;
import de.dfki.km.perspecting.obie.dixi.beans.ExtractionContext;
import de.dfki.km.perspecting.obie.dixi.beans.FactBean;
import de.dfki.km.perspecting.obie.dixi.beans.InstantiationBean;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractFacts;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractInformationFromDocument;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractInstances;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractLanguageItems;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractScenario;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractSymbols;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractTextData;
import de.dfki.km.perspecting.obie.dixi.mixin.LoadOntologySession;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognition;
import de.dfki.km.perspecting.obie.instantiation.MInstanceRecognitionModel;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguation;
import de.dfki.km.perspecting.obie.instantiation.TFIDFInstanceDisambiguationModel;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Record;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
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
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.vocabulary.Language;
import de.dfki.km.perspecting.obie.workflow.SessionFacade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Service managing extraction sessions and their extraction results.
 */
public class SimpleScobieService implements LoadOntologySession, ExtractInformationFromDocument, ExtractTextData, ExtractLanguageItems, ExtractSymbols, ExtractInstances, ExtractFacts, ExtractScenario {

	/**
	 * Name of the logging configuration file inside the .scoobie folder; initConfiguration builds
	 * its absolute path for java.util.logging.
	 */
	private static final String SCOOBIE_LOG = "scoobie.log";
    /**
     * Name of both the classpath resource and the file in the .scoobie folder that hold the
     * service configuration.
     */
    private static final String SCOOBIE_PROPERTIES = "scoobie.properties";
    /**
     * Property whose value is passed as the JDBC driver to every SessionFacade and to DBManager;
     * it is null when the property is absent.
     */
    private static final String SCOOBIE_JDBC_DRIVER = "scoobie.jdbc.driver";
    /**
     * Property overriding the directory under which per-session model files are looked up; the
     * default is .scoobie/config/.
     */
    private static final String SCOOBIE_CONFIG_PATH = "scoobie.config.path";
    /**
     * Property overriding the directory in which session ontology data is stored; the default is
     * .scoobie/storage/.
     */
    private static final String SCOOBIE_STORAGE_PATH = "scoobie.storage.path";
    private static final String CONFIG = "config";
    private static final String STORAGE = "storage";
    /**
     * Relative to the working directory of the JVM, so the configuration location depends on where
     * the process is started.
     */
    private static final String SCOOBIE_FOLDER = ".scoobie";
    private static final Logger log = Logger.getLogger(SimpleScobieService.class.getName());
    private final String DEFAULT_MODEL_DIR = "/model/";
    /**
     * Filled once by the constructor and only read afterwards; stays empty if loading the
     * configuration fails.
     */
    private final Properties properties = new Properties();
    /**
     * Set once at the end of the constructor from the loaded properties or the default, and passed
     * to every SessionFacade load call.
     */
    private String storagePath;
    /**
     * Base of all model paths built by the initialize methods, each as configPath + "/" + token +
     * "/<component>/...".
     */
    private String configPath;
    /**
     * Static, so sessions registered through one service instance are visible to all others; a
     * session exists here only after its ontology load has succeeded.
     */
    protected static final Hashtable<String, SessionFacade> sessions = new Hashtable<String, SessionFacade>();
    /**
     * Results keyed as token@documentId; for example, a file extracted in session "s1" from
     * "/tmp/a.pdf" is stored under "s1@/tmp/a.pdf", and a later extraction of the same id replaces
     * it.
     */
    private static final Hashtable<String, Record> sessionResults = new Hashtable<String, Record>();
    /**
     * Per-session set of the document ids stored in sessionResults, which lets unloadOntologyData
     * find every result of a session without scanning all keys.
     */
    private static final Hashtable<String, Set<String>> sessionResultKeys = new Hashtable<String, Set<String>>();

    /**
     * Loads the configuration and copies every property into the JVM system properties, so other
     * components can read them through System.getProperty.
     */
    public SimpleScobieService() {
        try {
            final File scoobieProperties = initConfiguration();
            final FileReader reader = new FileReader(scoobieProperties);
            properties.load(reader);
            reader.close();
            ScoobieLogging.log(CONFIG, SimpleScobieService.class.getName(), "Loading properties:\n" + properties.toString(), log, Level.CONFIG);
            for (String key : properties.stringPropertyNames()) {
                ScoobieLogging.log(CONFIG, SimpleScobieService.class.getName(), key + ": " + properties.getProperty(key), log, Level.CONFIG);
                // Overwrites any system property of the same name that was already set.
                System.setProperty(key, properties.getProperty(key));
            }
        } catch (Exception e) {
            // Any failure here, such as a missing or unreadable properties file, is only printed;
            // the service is still built and falls back to the defaults below.
            e.printStackTrace();
        }
        // With no property set this yields ".scoobie/storage/", relative to the working directory.
        storagePath = properties.getProperty(SCOOBIE_STORAGE_PATH, SCOOBIE_FOLDER + "/" + STORAGE + "/");
        configPath = properties.getProperty(SCOOBIE_CONFIG_PATH, SCOOBIE_FOLDER + "/" + CONFIG + "/");
    }

    /**
     * Ensures the .scoobie folder exists and returns the handle of its properties file; the file
     * may not exist, in which case the caller's FileReader throws.
     */
    private File initConfiguration() throws IOException {
        final File scoobiedir = new File(SCOOBIE_FOLDER);
        final File scoobieProperties = new File(SCOOBIE_FOLDER + "/" + SCOOBIE_PROPERTIES);
        System.out.println("check property folder at " + scoobiedir.getAbsolutePath());
        // mkdir returns true only when it creates the folder, so the default properties are copied
        // from the classpath only on first start and an edited file is never overwritten.
        if (scoobiedir.mkdir()) {
            ScoobieLogging.log(CONFIG, SimpleScobieService.class.getName(), "creating new property folder at " + scoobiedir.getAbsolutePath(), log, Level.CONFIG);
            FileUtils.copyURLToFile(SimpleScobieService.class.getResource(SCOOBIE_PROPERTIES), scoobieProperties);
        }
        // Sets the java.util.logging configuration file property to the absolute path of
        // scoobie.log inside the folder.
        System.setProperty("java.util.logging.config.file", (new File(SCOOBIE_FOLDER).getAbsolutePath()) + "/" + SCOOBIE_LOG);
        ScoobieLogging.log(CONFIG, SimpleScobieService.class.getName(), "found property folder at " + scoobiedir.getAbsolutePath(), log, Level.CONFIG);
        return scoobieProperties;
    }

    /**
     * Returns the key set view of the shared Hashtable, so the collection reflects sessions loaded
     * or unloaded after the call.
     */
    public Collection<String> getOpenSessions() throws Exception {
        return sessions.keySet();
    }

    /**
     * Registers a new session under the token, rejecting a token that is already in use before the
     * costly ontology load starts.
     */
    public synchronized void loadOntologyData(String sessionToken) throws Exception {
        if (sessions.containsKey(sessionToken)) {
            ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "tried to create already existing session", log);
            throw new Exception("The session: " + sessionToken + " already exists.");
        }
         final SessionFacade sessionFacade = new SessionFacade();
        
        ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "creating session handler... ", log);
        ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "storage path: " + storagePath, log);
        ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "config path: " + configPath, log);
        
        // The facade is registered only after this load returns, so a load that throws leaves no
        // entry and the same token can be tried again.
        sessionFacade.loadOntologyData(sessionToken, storagePath, configPath, properties.getProperty(SCOOBIE_JDBC_DRIVER));
        synchronized (this) {
            sessions.put(sessionToken, sessionFacade);
        }
        ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "created session: " + sessionToken, log);
    }

    /**
     * Uses a temporary facade that is never registered, so it needs no loaded session and does not
     * create one; the token only names the data being prepared.
     */
    public void preprocessOntologyData(String[] datasets, String mimeType, String sessionToken, final String absoluteURIBase) throws Exception {
        final SessionFacade session = new SessionFacade();
        session.preprocessOntologyData(datasets, mimeType, sessionToken, absoluteURIBase, storagePath, configPath, properties.getProperty(SCOOBIE_JDBC_DRIVER));

    }

    /**
     * Drops every stored Record of the session, then its key set and its facade; an unknown token
     * only produces the closing log entry.
     */
    public synchronized void unloadOntologyData(String sessionToken) throws Exception {
        if (sessionResultKeys.containsKey(sessionToken)) {
            // iterate over a copy, since cleanExtractionResults removes entries from the key set
            for (String docURI : new ArrayList<String>(sessionResultKeys.get(sessionToken))) {
                cleanExtractionResults(sessionToken, docURI);
            }
        }
        sessionResultKeys.remove(sessionToken);
        sessions.remove(sessionToken);
        ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "closed session", log, Level.INFO);
    }

    /**
     * Removes one stored Record and its id from the session's key set; a missing Record or id only
     * logs a warning and never throws.
     */
    public void cleanExtractionResults(String sessionToken, String documentURI) {
        // The key must be built exactly as the extract methods built it, from the same token and
        // document id string.
        final Record result = sessionResults.remove(sessionToken + "@" + documentURI);
        if (result == null) {
            ScoobieLogging.log(sessionToken, documentURI, "tried to clear extraction results from SimpleScobieService.class.getName() document", log, Level.WARNING);
        } else {
            ScoobieLogging.log(sessionToken, documentURI, "cleared extraction results from document", log, Level.INFO);
        }
        // The containsKey check short-circuits, so a session without any stored results gives
        // false here instead of a NullPointerException.
        final boolean removed = sessionResultKeys.containsKey(sessionToken) && sessionResultKeys.get(sessionToken).remove(documentURI);
        if (!removed) {
            ScoobieLogging.log(sessionToken, documentURI, "tried to clear extraction results from SimpleScobieService.class.getName() document", log, Level.WARNING);
        }
    }

    /**
     * Maps a numeric code to a pipeline setup; the setups build on each other, from normalization
     * through tokenization, symbolization and instantiation to contextualization.
     */
    public void configureExtractionSession(String sessionToken, int configuration) throws Exception {
        final SessionFacade session = getSession(sessionToken);
        // A code not listed here matches no case and leaves the session unchanged, without logging
        // or throwing.
        switch (configuration) {
            // -1 installs only text extraction and language classification.
            case -1:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as NORMALIZATION", log, Level.INFO);
                initializeNormalizationSession(session);
                break;
            // 0 gives the full pipeline, since the simple setup delegates to the contextualization
            // setup.
            case 0:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as SIMPLE", log, Level.INFO);
                initializeSimpleSession(session);
                break;
            case -2:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as TOKENIZATION", log, Level.INFO);
                initializeTokenizationSession(session);
                break;
            case -3:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as SYMBOLIZATION", log, Level.INFO);
                initializeSymbolizationSession(session);
                break;
            case -4:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as INSTANTIATION", log, Level.INFO);
                initializeInstantiationSession(session);
                break;
            case -5:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as CONTEXTUALIZATION", log, Level.INFO);
                initializeContextualizationSession(session);
                break;
            // -100 installs only TF-IDF instance disambiguation, without any earlier stage.
            case -100:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as DISAMBIGUATION", log, Level.INFO);
                initializeDisambiguatingSession(session);
                break;
            // -5002 adds only graph-pattern fact selection, without the earlier stages.
            case -5002:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as CONTEXTUALIZATION", log, Level.INFO);
                initializeContextualizationFSSession(session);
                break;
            // 4000 sets up the same components as an instantiation session.
            case 4000:
                ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), "configured session as EPIPHANY", log, Level.INFO);
                initializeEpiphanySession(session);
                break;
        }
    }

    /**
     * The single lookup used by all session-dependent methods; an unknown token is logged and
     * turned into an exception instead of a null return.
     */
    public synchronized SessionFacade getSession(String sessionToken) throws Exception {
        if (!sessions.containsKey(sessionToken)) {
            final Exception e = new Exception("SimpleScobieService.class.getName() session: " + sessionToken);
            ScoobieLogging.log(sessionToken, SimpleScobieService.class.getName(), e, log);
            throw e;
        }
        return sessions.get(sessionToken);
    }

    /**
     * Initializes an epiphany session, configured like an instantiation session
     * @param session the extraction session
     */
    private synchronized void initializeEpiphanySession(SessionFacade session) throws Exception {
        initializeInstantiationSession(session);
    }

    /**
     * Initializes a session performing disambiguation of already recognized symbols
     * @param session the session to configure
     */
    private synchronized void initializeDisambiguatingSession(SessionFacade session) throws Exception {
        // Model directory is configPath/token/idi/; with the default configPath and token "s1"
        // this gives ".scoobie/config//s1/idi/".
        session.setInstanceDisambiguation(new TFIDFInstanceDisambiguation(), new TFIDFInstanceDisambiguationModel(configPath + "/" + session.getSession() + "/idi/"), Language.ALL);
    }

    /**
     * Initializes a simple session, configured like a contextualization session
     * @param session the session to configure
     */
    private synchronized void initializeSimpleSession(SessionFacade session) throws Exception {
        initializeContextualizationSession(session);
    }

    /**
     * Initializes a session performing symbol recognition and classification
     * @param session the session to configure
     */
    private synchronized void initializeSymbolizationSession(SessionFacade session) throws Exception {
        // Builds on the full tokenization setup, so every symbolization session also normalizes,
        // tokenizes, splits sentences, POS-tags and chunks.
        initializeTokenizationSession(session);
        session.setStructuredEntityRecognition(new RegularStructuredEntityRecognition(), new RegularStructuredEntityRecognitionModel(configPath + "/" + session.getSession() + "/ser/", Language.ALL), Language.ALL);
        // Content symbols are recognized against the session's ontology itself, which is passed
        // where the other components get a model.
        session.setContentSymbolRecognition(new SAContentSymbolRecognition(), session.getOntology(), Language.ALL);
        session.setSymbolClassification(new KNNTokenClassification(), new KNNTokenClassificationModel(configPath + "/" + session.getSession() + "/scl/"), Language.ALL);
        // Unlike the other symbolization models, this one is given a path to a single file rather
        // than a directory.
        session.setPhraseClassification(new NBPhraseClassification(), new NBPhraseClassificationModel(configPath + "/" + session.getSession() + "/pcl/classifier.dat"), Language.ALL);
    }

    /**
     * Initializes a session performing instance recognition and disambiguation
     * @param session the session to configure
     */
    private synchronized void initializeInstantiationSession(SessionFacade session) throws Exception {
        initializeSymbolizationSession(session);
        // Instance recognition gets a model built without any path, so it reads nothing from the
        // session's configuration directory.
        session.setInstanceRecognition(new MInstanceRecognition(), new MInstanceRecognitionModel(), Language.ALL);
        // Same disambiguation component and model path as a disambiguation-only session (code
        // -100).
        session.setInstanceDisambiguation(new TFIDFInstanceDisambiguation(), new TFIDFInstanceDisambiguationModel(configPath + "/" + session.getSession() + "/idi/"), Language.ALL);
    }

    /**
     * Initializes a session performing contextualization processes
     * @param session the session to configure
     */
    private synchronized void initializeContextualizationSession(SessionFacade session) throws Exception {
        initializeInstantiationSession(session);
        // Two fact selectors are added, a known-facts selector and a naive-Bayes one that uses the
        // session's ontology as its model.
        session.addFactSelection(new KnownFactsFactSelector(), new KnownFactsFactSelectionModel(), Language.ALL);
        session.addFactSelection(new NBBasedFactSelection(), session.getOntology(), Language.ALL);
    }

    /**
     * Initializes a session performing graph pattern based fact selection
     * @param session the session to configure
     */
    private synchronized void initializeContextualizationFSSession(SessionFacade session) throws Exception {
        session.addFactSelection(new GraphPatternBasedFactSelection(), new GraphPatternBasedFactSelectionModel(), Language.ALL);
    }

    /**
     * Initializes a session performing file normalization processes
     * @param session the session to configure
     */
    private synchronized void initializeNormalizationSession(SessionFacade session) throws Exception {
        // Text extraction and language classification run without model files, so this setup reads
        // nothing from configPath.
        session.setTextExtraction(new ApertureImpl(), SessionFacade.NO_MODEL, Language.ALL);
        session.setLanguageClassification(new NutchLanguageIdentifier(), SessionFacade.NO_MODEL);
    }

    /**
     * Initializes a session performing tokenization, sentence detection, POS tagging and noun phrase chunking
     * @param session the session to configure
     */
    private synchronized void initializeTokenizationSession(SessionFacade session) throws Exception {
        initializeNormalizationSession(session);
        // Tokenization and sentence detection are each driven by a regex file under the session's
        // tok and sen directories and apply to all languages.
        session.setTokenization(new RegularWhitespaceTokenizer(), new RegularWhitespaceTokenizerModel(configPath + "/" + session.getSession() + "/tok/RegularWhitespaceTokenizer.regex"), Language.ALL);
        session.setSentenceRecognition(new RegularSentenceDetector(), new RegularSentenceDetectorModel(configPath + "/" + session.getSession() + "/sen/RegularSentenceDetector.regex"), Language.ALL);
        // POS tagging and noun phrase chunking are registered for English and German only;
        // documents in other languages get none of these from this setup.
        session.setPosTagging(new OpenNLPPOSTagger(), new OpenNLPPOSTaggingModel(Language.EN, configPath + "/" + session.getSession() + "/pos/en/tag.bin.gz"), Language.EN);
        session.setPosTagging(new OpenNLPPOSTagger(), new OpenNLPPOSTaggingModel(Language.DE, configPath + "/" + session.getSession() + "/pos/de/posModel.bin.gz"), Language.DE);
        session.setNounPhraseChunking(new MalletNounPhraseChunking(), new FixedMalletCRFNounPhraseChunkerModel(configPath + "/" + session.getSession() + "/npc/de/DE.crf", Language.DE), Language.DE);
        session.setNounPhraseChunking(new MalletNounPhraseChunking(), new FixedMalletCRFNounPhraseChunkerModel(configPath + "/" + session.getSession() + "/npc/en/EN.crf", Language.EN), Language.EN);
    }

    /**
     * Runs the session's pipeline on a local file and stores the Record under the file path as
     * given, which callers must then pass as docID to the getters.
     */
    public void extractInformationFromFile(String sessionToken, String filePath) throws Exception {
        // Resolved first, so an unknown session fails before the file system is checked.
        final SessionFacade session = getSession(sessionToken);
        final File documentFile = new File(filePath);
        Exception e = null;
        // Checks run in order (existence, read permission, regular file), and only the first
        // failing one is logged and thrown.
        if (!documentFile.exists()) {
            e = new Exception("Invalid filePath: " + filePath + " - It does not exist.");
        } else if (!documentFile.canRead()) {
            e = new Exception("Invalid filePath: " + filePath + " - Missing read right.");
        } else if (!documentFile.isFile()) {
            e = new Exception("Invalid filePath: " + filePath + " - It is not a file.");
        }
        if (e != null) {
            ScoobieLogging.log(sessionToken, filePath, e, log);
            throw e;
        }
        ScoobieLogging.log(sessionToken, filePath, "starting extraction session", log);
        final Record result = session.extractInformationFromFile(filePath);
        // Holding the instance lock makes creating a key set and storing the result one step with
        // respect to other writers that use the same lock.
        synchronized (this) {
            sessionResults.put(sessionToken + "@" + filePath, result);
            Set<String> results = sessionResultKeys.get(sessionToken);
            if (results == null) {
                // Synchronized set, because cleanExtractionResults removes ids from it without
                // holding this lock.
                results = Collections.synchronizedSet(new HashSet<String>());
                sessionResultKeys.put(sessionToken, results);
            }
            results.add(filePath);
        }
    }

    /**
     * Same as the file variant, except the Record is keyed by the URL string exactly as given.
     */
    public void extractInformationFromURL(String sessionToken, String url) throws Exception {
        final SessionFacade session = getSession(sessionToken);
        // validates the URL, throws on malformed input
        new URL(url);
        ScoobieLogging.log(sessionToken, url, "starting extraction session", log);
        // The facade fetches and processes the URL itself; this service only checks the syntax.
        final Record result = session.extractInformationFromURL(url);
        synchronized (this) {
            sessionResults.put(sessionToken + "@" + url, result);
            Set<String> results = sessionResultKeys.get(sessionToken);
            if (results == null) {
                results = Collections.synchronizedSet(new HashSet<String>());
                sessionResultKeys.put(sessionToken, results);
            }
            results.add(url);
        }
    }

    /**
     * Writes the bytes to a temporary file, runs the pipeline on it with the given uri as the
     * document id, and keys the Record by that uri rather than by the temporary path.
     */
    public void extractInformationFromFile(String sessionToken, byte[] file, String uri) throws Exception {
        // The prefix joins the current milliseconds and the uri hash code, and a negative hash
        // adds a minus sign; a null uri throws here before any file is created.
        final File documentFile = File.createTempFile(String.valueOf(System.currentTimeMillis()) + String.valueOf(uri.hashCode()), ".dat");
        documentFile.createNewFile();
        FileOutputStream out = new FileOutputStream(documentFile);
        out.write(file);
        out.close();
        // The temporary file is written before the session is checked, so an unknown session still
        // creates the file, which the finally block deletes.
        try {
            final SessionFacade session = getSession(sessionToken);

            Exception e = null;
            if (!documentFile.exists()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - It does not exist.");
            } else if (!documentFile.canRead()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - Missing read right.");
            } else if (!documentFile.isFile()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - It is not a file.");
            }
            if (e != null) {
                ScoobieLogging.log(sessionToken, uri, e, log);
                throw e;
            }

            ScoobieLogging.log(sessionToken, uri, "starting extraction session", log);
            // Passing the uri along lets the facade label the document with it instead of the
            // temporary path.
            final Record result = session.extractInformationFromFile(documentFile.getAbsolutePath(), uri);
            synchronized (this) {
                sessionResults.put(sessionToken + "@" + uri, result);
                Set<String> results = sessionResultKeys.get(sessionToken);
                if (results == null) {
                    results = Collections.synchronizedSet(new HashSet<String>());
                    sessionResultKeys.put(sessionToken, results);
                }
                results.add(uri);
            }
        } finally {
            // Runs whether extraction succeeds or throws, so no temporary file outlives the call.
            documentFile.delete();
        }
    }

    /**
     * Stores a plain text snippet through a temporary file and processes it like the byte-array
     * variant, keyed by the given uri.
     */
    public void extractInformationFromTextSnippet(String sessionToken, String textSnippet, String uri) throws Exception {
        final File documentFile = File.createTempFile(String.valueOf(System.currentTimeMillis()) + String.valueOf(uri.hashCode()), ".dat");
        documentFile.createNewFile();
        // FileWriter encodes the snippet with the platform default charset, and the facade reads
        // back what is on disk.
        BufferedWriter out = new BufferedWriter(new FileWriter(documentFile));
        out.write(textSnippet);
        out.close();
        try {
            final SessionFacade session = getSession(sessionToken);
            Exception e = null;
            if (!documentFile.exists()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - It does not exist.");
            } else if (!documentFile.canRead()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - Missing read right.");
            } else if (!documentFile.isFile()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - It is not a file.");
            }
            if (e != null) {
                ScoobieLogging.log(sessionToken, uri, e, log);
                throw e;
            }
            ScoobieLogging.log(sessionToken, uri, "starting extraction session", log);
            final Record result = session.extractInformationFromFile(documentFile.getAbsolutePath(), uri);
            synchronized (this) {
                sessionResults.put(sessionToken + "@" + uri, result);
                Set<String> results = sessionResultKeys.get(sessionToken);
                if (results == null) {
                    results = Collections.synchronizedSet(new HashSet<String>());
                    sessionResultKeys.put(sessionToken, results);
                }
                results.add(uri);
            }
        } finally {
            documentFile.delete();
        }
    }

    /**
     * Same as the snippet variant above, but passes the caller's language string to the facade.
     */
    public void extractInformationFromTextSnippet(String sessionToken, String textSnippet, String uri, String language) throws Exception {
        final File documentFile = File.createTempFile(String.valueOf(System.currentTimeMillis()) + String.valueOf(uri.hashCode()), ".dat");
        documentFile.createNewFile();
        BufferedWriter out = new BufferedWriter(new FileWriter(documentFile));
        out.write(textSnippet);
        out.close();
        try {
            final SessionFacade session = getSession(sessionToken);
            Exception e = null;
            if (!documentFile.exists()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - It does not exist.");
            } else if (!documentFile.canRead()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - Missing read right.");
            } else if (!documentFile.isFile()) {
                e = new Exception("Invalid filePath: " + documentFile.getAbsolutePath() + " - It is not a file.");
            }
            if (e != null) {
                ScoobieLogging.log(sessionToken, uri, e, log);
                throw e;
            }
            ScoobieLogging.log(sessionToken, uri, "starting extraction session", log);
            // The only extraction path that hands an explicit language to the facade; the other
            // paths leave the language to the pipeline.
            final Record result = session.extractInformationFromFile(documentFile.getAbsolutePath(), uri, language);
            synchronized (this) {
                sessionResults.put(sessionToken + "@" + uri, result);
                Set<String> results = sessionResultKeys.get(sessionToken);
                if (results == null) {
                    results = Collections.synchronizedSet(new HashSet<String>());
                    sessionResultKeys.put(sessionToken, results);
                }
                results.add(uri);
            }
        } finally {
            documentFile.delete();
        }
    }

    /**
     * Wraps the processed document from the stored Record; throws through getRecord if nothing is
     * stored under the id.
     */
    public DocumentBean getDocument(String sessionToken, String docID) throws Exception {
        Record result = getRecord(sessionToken, docID);
        return new DocumentBean(result.getDocument());
    }

    /**
     * Common lookup for all result getters; docID must be the same string used at extraction time
     * (file path, URL or uri).
     */
    public synchronized Record getRecord(String sessionToken, String docID) throws Exception {
        final Record result = sessionResults.get(sessionToken + "@" + docID);
        if (result == null) {
            final Exception e = new Exception("document does not exist.");
            ScoobieLogging.log(sessionToken, docID, e, log);
            throw e;
        }
        return result;
    }

    /**
     * Flattens the per-sentence tag lists into one list in document order; two sentences with 3
     * and 4 tags give 7 strings.
     */
    public List<String> getPOSTags(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        // The initial capacity is the number of inner lists, not of tags, and the list grows as
        // needed.
        final List<String> plainList = new ArrayList<String>(result.getPosTags().size());
        for (List<Annotation<String>> l : result.getPosTags()) {
            for (Annotation<String> a : l) {
                plainList.add(a.getValue());
            }
        }
        return plainList;
    }

    /**
     * Each sentence is rendered through the toString of its TextPointer.
     */
    public List<String> getSentences(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final List<String> plainList = new ArrayList<String>(result.getSentences().size());
        for (Annotation<TextPointer> a : result.getSentences()) {
            plainList.add(a.getValue().toString());
        }
        return plainList;
    }

    public List<String> getTokens(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final List<String> plainList = new ArrayList<String>(result.getTokens().size());
        for (Token token : result.getTokens()) {
            plainList.add(token.toString());
        }
        return plainList;
    }

    /**
     * Annotation types hold integer ontology ids as strings; each is parsed and resolved to a URI,
     * so a type that is not a number throws NumberFormatException.
     */
    public Collection<AnnotationBean> getContentSymbols(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<AnnotationBean> resultList = new ArrayList<AnnotationBean>(result.getContentSymbols().size());
        // Needs the session to still be loaded as well as the Record to be stored; after
        // unloadOntologyData both lookups fail.
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Annotation<TextPointer> a : result.getContentSymbols()) {
            resultList.add(new AnnotationBean(a, o.getURI(Integer.parseInt(a.getType()))));
        }
        return resultList;
    }

    public Collection<AnnotationBean> getNamedEntities(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<AnnotationBean> resultList = new ArrayList<AnnotationBean>(result.getNamedEntities().size());
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Annotation<TextPointer> a : result.getNamedEntities()) {
            resultList.add(new AnnotationBean(a, o.getURI(Integer.parseInt(a.getType()))));
        }
        return resultList;
    }

    /**
     * Noun phrases are wrapped without a type URI, since their types are not resolved against the
     * ontology.
     */
    public Collection<AnnotationBean> getNounPhrases(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<AnnotationBean> resultList = new ArrayList<AnnotationBean>(result.getNounPhrases().size());
        for (Annotation<TextPointer> a : result.getNounPhrases()) {
            resultList.add(new AnnotationBean(a));
        }
        return resultList;
    }

    public Collection<AnnotationBean> getStructuredEntities(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<AnnotationBean> resultList = new ArrayList<AnnotationBean>(result.getStructuredEntities().size());
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Annotation<TextPointer> a : result.getStructuredEntities()) {
            resultList.add(new AnnotationBean(a, o.getURI(Integer.parseInt(a.getType()))));
        }
        return resultList;
    }

    /**
     * Like the other typed getters, but each bean's value is replaced by the annotation's string
     * form.
     */
    public Collection<AnnotationBean> getClassifiedTokens(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        final ArrayList<AnnotationBean> resultList = new ArrayList<AnnotationBean>(result.getClassifiedSymbols().size());
        for (Annotation<TextPointer> a : result.getClassifiedSymbols()) {
            final AnnotationBean ab = new AnnotationBean(a, o.getURI(Integer.parseInt(a.getType())));
            ab.setValue(a.toString());
            resultList.add(ab);
        }
        return resultList;
    }

    /**
     * Same conversion as getClassifiedTokens, applied to the classified phrases.
     */
    public Collection<AnnotationBean> getClassifiedPhrases(String sessionToken, String uri) throws Exception {
        final Record result = getRecord(sessionToken, uri);
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        final ArrayList<AnnotationBean> resultList = new ArrayList<AnnotationBean>(result.getClassifiedSymbols().size());
        for (Annotation<TextPointer> a : result.getClassifiedPhrases()) {
            final AnnotationBean ab = new AnnotationBean(a, o.getURI(Integer.parseInt(a.getType())));
            ab.setValue(a.toString());
            resultList.add(ab);
        }
        return resultList;
    }

    /**
     * Builds one bean per disambiguated instance, with its URI and the URIs of all types the
     * ontology assigns to it.
     */
    public Collection<InstantiationBean> getDisambiguatedInstances(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<InstantiationBean> resultList = new ArrayList<InstantiationBean>(result.getDisambiguatedInstances().size());
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Instantiation a : result.getDisambiguatedInstances()) {
            final ArrayList<String> types = new ArrayList<String>();
            // Types are looked up for every id, including the negative ids of instances that are
            // not in the ontology.
            for (Integer type : o.getTypesForInstance(a.getUri())) {
                types.add(o.getURI(type));
            }
            // Non-negative ids are ontology resources; a negative id becomes a blank node label,
            // so id -3 gives "_:-3".
            if (a.getUri() >= 0) {
                resultList.add(new InstantiationBean(a, o.getURI(a.getUri()), types));
            } else {
                resultList.add(new InstantiationBean(a, "_:" + a.getUri(), types));
            }
        }
        return resultList;
    }

    /**
     * Same conversion as getDisambiguatedInstances, applied to the recognized, not yet
     * disambiguated instances.
     */
    public Collection<InstantiationBean> getRecognizedInstances(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<InstantiationBean> resultList = new ArrayList<InstantiationBean>(result.getRecognizedInstances().size());
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Instantiation a : result.getRecognizedInstances()) {
            final ArrayList<String> types = new ArrayList<String>();
            for (Integer type : o.getTypesForInstance(a.getUri())) {
                types.add(o.getURI(type));
            }
            if (a.getUri() >= 0) {
                resultList.add(new InstantiationBean(a, o.getURI(a.getUri()), types));
            } else {
                resultList.add(new InstantiationBean(a, "_:" + a.getUri(), types));
            }
        }
        return resultList;
    }

    /**
     * Turns each extracted fact into a bean of belief, subject, predicate and object, all as URIs
     * or blank node labels.
     */
    public Collection<FactBean> getExtractedFacts(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<FactBean> resultList = new ArrayList<FactBean>(result.getExtractedFacts().size());
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Fact f : result.getExtractedFacts()) {
            // Only the subject can become a blank node label ("_:" + negative id); predicate and
            // object are always resolved through getURI.
            if (f.getSubject().getUri() < 0) {
                resultList.add(new FactBean(f.getBelief(), "_:" + f.getSubject().getUri(), o.getURI(f.getPredicate()), o.getURI(f.getObject().getUri())));
            } else {
                resultList.add(new FactBean(f.getBelief(), o.getURI(f.getSubject().getUri()), o.getURI(f.getPredicate()), o.getURI(f.getObject().getUri())));
            }
        }
        return resultList;
    }

    /**
     * Same conversion as getExtractedFacts, applied to the facts kept by fact selection.
     */
    public Collection<FactBean> getSelectedFacts(String sessionToken, String docID) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final ArrayList<FactBean> resultList = new ArrayList<FactBean>(result.getSelectedFacts().size());
        final OntologySession o = getSession(sessionToken).getOntology().getModel();
        for (Fact f : result.getSelectedFacts()) {
            if (f.getSubject().getUri() < 0) {
                resultList.add(new FactBean(f.getBelief(), "_:" + f.getSubject().getUri(), o.getURI(f.getPredicate()), o.getURI(f.getObject().getUri())));
            } else {
                resultList.add(new FactBean(f.getBelief(), o.getURI(f.getSubject().getUri()), o.getURI(f.getPredicate()), o.getURI(f.getObject().getUri())));
            }
        }
        return resultList;
    }

    /**
     * Delegates model training to the session's facade; throws through getSession if the session
     * is unknown.
     */
    public void trainModels(String sessionToken) throws Exception {
        final SessionFacade session = getSession(sessionToken);
        session.trainModels();
    }

    public void annotateTrainingCorpus(String sessionToken) throws Exception {
        getSession(sessionToken);
    }

    /**
     * Serializes the stored Record as RDF in the requested format using the session's extraction
     * template, which is set by setExtractionFilter.
     */
    public String getRDF(String sessionToken, String docID, String rdfFormat, double threshold) throws Exception {
        final Record result = getRecord(sessionToken, docID);
        final SessionFacade session = getSession(sessionToken);
        // The threshold is passed through to template population, which decides what it filters.
        return new RDFTemplatePopulation().populateTemplate(session.getOntology().getModel(), rdfFormat, result, threshold, session.getExtractionTemplate());
    }

    /**
     * Checks the table directly and, unlike getSession, never logs or throws for an unknown token.
     */
    public boolean isOntologyLoaded(String sessionToken) throws Exception {
        return sessions.containsKey(sessionToken);
    }

    /**
     * Stores the query on the session's facade; it is read later by getRDF as the extraction
     * template.
     */
    public void setExtractionFilter(String sessionToken, String query) throws Exception {
        final SessionFacade session = getSession(sessionToken);
        session.setExtractionTemplate(query);
    }

    /**
     * Needs no session: parses the query and copies its context graphs, named graphs and cleaned
     * SPARQL into a new bean.
     */
    public ExtractionContext getExtractionContext(String query) throws Exception {
        final FilterContext context = new FilterContext(null, query);
        ExtractionContext extractionContext = new ExtractionContext();
        extractionContext.setDataSources(context.getContextGraphs());
        extractionContext.setTextSources(context.getNamedGraphs());
        extractionContext.setQuery(context.cleanSPARQL());
        return extractionContext;
    }

    /**
     * Shuts down the database manager built from the raw storage path property, not from the
     * storagePath field with its default, plus the jdbc:derby: prefix.
     */
    public void shutdown() throws SQLException {
        DBManager.getInstance(properties.getProperty(SCOOBIE_JDBC_DRIVER), "jdbc:derby:", properties.getProperty(SCOOBIE_STORAGE_PATH)).shutdown();
    }
}
