/*
 * Declares the pipeline step that, given a model, maps a plain text to a Language and may throw
 * any exception.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.vocabulary.Language;

public interface LanguageClassification {

    /**
     * Tells the language of a plain text; Language.ALL when it is none of the others.
     */
    public Language classifyLanguage(String text, Model<?> model) throws Exception;
}
