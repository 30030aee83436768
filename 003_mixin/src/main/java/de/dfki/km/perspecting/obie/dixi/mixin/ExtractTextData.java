/*
 * Declares one read that returns a DocumentBean for a localOntology and document URI.
 */
package de.dfki.km.perspecting.obie.dixi.mixin;

import de.dfki.km.perspecting.obie.dixi.beans.DocumentBean;

public interface ExtractTextData {

    public DocumentBean getDocument(String localOntology, String documentURI) throws Exception;
}
