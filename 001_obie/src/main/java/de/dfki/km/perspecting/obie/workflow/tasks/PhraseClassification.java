/*
 * Declares a second classification pass. It receives the separate annotation lists from the
 * recognition steps, an already classified annotation list, an OntologySession, a FilterContext
 * and a Model. It returns a new text-pointer annotation list, and it throws any Exception that
 * classification raises.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface PhraseClassification {

    /**
     * Same inputs as SymbolClassification plus the classified symbols; every annotation list points
     * into text.
     */
    public List<Annotation<TextPointer>> classifySymbols(List<Annotation<TextPointer>> contentSymbols, List<Annotation<TextPointer>> structuredEntities, List<Annotation<TextPointer>> namedEntities, List<Annotation<TextPointer>> nounPhrases, List<Annotation<TextPointer>> classifiedSymbols, OntologySession ontologySession, FilterContext filterContext, Model<?> model) throws Exception;

}
