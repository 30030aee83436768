/*
 * Declares a step that turns tokens into text-pointer annotations, the sentence list POSTagging
 * takes. It declares no checked exception, so callers need no try block.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;

import java.util.List;

public interface SentenceRecognition {

    public List<Annotation<TextPointer>> detectSentences(List<Token> tokens, Model<?> model);

}
