/*
 * Declares five reads of one shape: a localOntology string and a document URI go in, a Collection
 * of AnnotationBean comes out, and any Exception may be thrown; the methods differ only in name.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

import de.dfki.km.perspecting.obie.dixi.beans.AnnotationBean;

import java.util.Collection;

public interface ExtractSymbols {

    public Collection<AnnotationBean> getContentSymbols(String localOntology, String documentURI) throws Exception;

    public Collection<AnnotationBean> getNamedEntities(String localOntology, String documentURI) throws Exception;

    public Collection<AnnotationBean> getStructuredEntities(String localOntology, String documentURI) throws Exception;

    public Collection<AnnotationBean> getClassifiedTokens(String localOntology, String documentURI) throws Exception;

    public Collection<AnnotationBean> getClassifiedPhrases(String localOntology, String documentURI) throws Exception;
}
