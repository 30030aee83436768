/*
 * Declares two queries keyed by a localOntology string and a document URI, each returning a
 * FactBean collection or throwing any Exception.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

import de.dfki.km.perspecting.obie.dixi.beans.FactBean;

import java.util.Collection;

public interface ExtractFacts {

    public Collection<FactBean> getExtractedFacts(String localOntology, String documentURI) throws Exception;

    public Collection<FactBean> getSelectedFacts(String localOntology, String documentURI) throws Exception;
}
