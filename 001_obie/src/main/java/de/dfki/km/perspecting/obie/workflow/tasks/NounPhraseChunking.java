/*
 * Declares a chunker that takes part-of-speech annotations grouped per sentence, the nested list
 * POSTagging returns, and yields text-pointer annotations.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;

import java.util.List;

public interface NounPhraseChunking {

    public List<Annotation<TextPointer>> tag(List<List<Annotation<String>>> partsOfSpeech, Model<?> model) throws Exception;
}
