/*
 * Declares a tagger that takes the same token and suffix-array inputs as ContentSymbolRecognition,
 * without the request string, and returns text-pointer annotations; its tag method differs from
 * NounPhraseChunking's only in parameters.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.SuffixArray;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface NamedEntityRecognition {

    public List<Annotation<TextPointer>> tag(List<Token> tokens, SuffixArray contentSuffixArray, FilterContext filterContext, Model<?> model) throws Exception;
}
