/*
 * Pairs a filter setter with an RDF getter, both keyed by localOntology and both free to throw any
 * Exception; the getter returns its whole output as one String.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

public interface ExtractScenario {

    /**
     * Sets the SPARQL extraction template whose graphs and resources narrow the extraction.
     */
    public void setExtractionFilter(String localOntology, String query) throws Exception;

    /**
     * The selected facts of a document with a belief at or above the threshold, as RDF in the
     * given format.
     */
    public String getRDF(String localOntology, String documentURI, String rdfFormat, double threshold) throws Exception;
}
