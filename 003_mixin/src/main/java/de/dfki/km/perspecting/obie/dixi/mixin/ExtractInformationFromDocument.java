/*
 * Every call takes a localOntology string first and returns nothing, so results are visible only
 * through other interfaces and failures only as exceptions. The document-level calls name their
 * document by file path, URL or a URI given by the caller, while the training calls take
 * localOntology alone.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

/**
 * Configures the extraction of a session, trains its models and extracts information from
 * documents; results are kept per session and document URI.
 */
public interface ExtractInformationFromDocument {

    public void configureExtractionSession(String localOntology, int configuration) throws Exception;

    public void extractInformationFromFile(String localOntology, String filePath) throws Exception;

    public void extractInformationFromFile(String localOntology, byte[] file, String uri) throws Exception;

    public void extractInformationFromURL(String localOntology, String url) throws Exception;

    public void extractInformationFromTextSnippet(String localOntology, String textSnippet, String uri) throws Exception;

    public void extractInformationFromTextSnippet(String localOntology, String textSnippet, String uri, String language) throws Exception;

    public void cleanExtractionResults(String localOntology, String documentURI) throws Exception;

    public void trainModels(String localOntology) throws Exception;

    public void annotateTrainingCorpus(String localOntology) throws Exception;
}
