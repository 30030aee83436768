/*
 * Declares a tagger that takes sentence annotations and returns one list of string annotations per
 * sentence; it declares no checked exception.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;

import java.util.List;

public interface POSTagging {

    public List<List<Annotation<String>>> tagPOS(List<Annotation<TextPointer>> sentences, Model<?> model);
}
