/*
 * Declares session operations keyed by a local ontology name (load, check, unload, preprocess),
 * plus listing open sessions and building an extraction context from a query; every method may
 * throw any Exception.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

import de.dfki.km.perspecting.obie.dixi.beans.ExtractionContext;

import java.util.Collection;

public interface LoadOntologySession {

    public void loadOntologyData(String localOntology) throws Exception;

    public boolean isOntologyLoaded(String localOntology) throws Exception;

    public void unloadOntologyData(String localOntology) throws Exception;

    public Collection<String> getOpenSessions() throws Exception;

    /**
     * Takes several datasets that share one MIME type, along with a URI base, for the named
     * ontology.
     */
    public void preprocessOntologyData(String[] datasets, String mimeType, String localOntology, String absoluteURIBase) throws Exception;

    public ExtractionContext getExtractionContext(String query) throws Exception;
}
