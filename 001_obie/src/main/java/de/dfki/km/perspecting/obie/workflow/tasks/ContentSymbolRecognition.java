/*
 * Declares a pluggable recognition step that turns a token list, a suffix array over the content
 * and a request string into text-pointer annotations, filtered through a FilterContext and a
 * Model.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.SuffixArray;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface ContentSymbolRecognition {

    /**
     * Built from the class literal, so the value stays the interface's fully qualified name after
     * a rename or move.
     */
    public static final String ORIGINATOR = ContentSymbolRecognition.class.getName();

    public List<Annotation<TextPointer>> recognizeContentSymbols(List<Token> tokens, SuffixArray contentSuffixArray, String requestString, FilterContext filterContext, Model<?> model) throws Exception;
}
