/*
 * Declares two reads keyed by localOntology and document URI, each returning an InstantiationBean
 * collection or throwing any Exception.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

import de.dfki.km.perspecting.obie.dixi.beans.InstantiationBean;

import java.util.Collection;

public interface ExtractInstances {

    public Collection<InstantiationBean> getRecognizedInstances(String localOntology, String documentURI) throws Exception;

    public Collection<InstantiationBean> getDisambiguatedInstances(String localOntology, String documentURI) throws Exception;
}
