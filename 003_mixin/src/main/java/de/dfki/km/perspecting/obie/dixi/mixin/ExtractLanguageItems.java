/*
 * Declares reads keyed by localOntology and document URI: three give ordered string lists, while
 * noun phrases come back as a plain Collection of AnnotationBean with no order promised; all may
 * throw any Exception.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

import de.dfki.km.perspecting.obie.dixi.beans.AnnotationBean;

import java.util.Collection;
import java.util.List;

public interface ExtractLanguageItems {

    public List<String> getSentences(String localOntology, String documentURI) throws Exception;

    public List<String> getTokens(String localOntology, String documentURI) throws Exception;

    public List<String> getPOSTags(String localOntology, String documentURI) throws Exception;

    public Collection<AnnotationBean> getNounPhrases(String localOntology, String documentURI) throws Exception;
}
