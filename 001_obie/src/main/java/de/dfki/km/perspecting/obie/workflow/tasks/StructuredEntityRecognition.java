/*
 * Declares a recognizer that works on tokens alone, without the suffix array that
 * ContentSymbolRecognition and NamedEntityRecognition take, and returns text-pointer annotations
 * under a FilterContext and Model.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface StructuredEntityRecognition {

    public List<Annotation<TextPointer>> recognizeStructuredEntities(List<Token> tokens, FilterContext filterContext, Model<?> model) throws Exception;
}
