/*
 * Declares the step that turns raw text into the Token list several other steps take.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.Token;

import java.util.List;

public interface Tokenization {

    public List<Token> extractTokens(String text, Model<?> model);
}
