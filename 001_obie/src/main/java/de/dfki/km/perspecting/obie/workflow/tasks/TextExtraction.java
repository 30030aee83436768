/*
 * Declares the pipeline step that turns the resource behind a URL into a Document under a
 * caller-chosen URI, with a model's help, and reports failures as exceptions.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Document;
import de.dfki.km.perspecting.obie.model.Model;

import java.net.URL;

public interface TextExtraction {

    /**
     * Reads the plain text and the MIME type of the resource at the URL into a document with the
     * given URI.
     */
    public Document extractText(URL source, String uri, Model<?> model) throws Exception;
}
