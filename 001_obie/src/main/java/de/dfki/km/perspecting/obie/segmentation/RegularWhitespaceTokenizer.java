/*
 * Turns text into tokens by making every match of the model's regular expression one token with
 * its start and end offsets in the text. The pattern therefore describes the tokens themselves,
 * not the gaps between them.
 */
package de.dfki.km.perspecting.obie.segmentation;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.Tokenization;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class employs regular expressions for tokenization. Each match of the model's pattern
 * becomes a token.
 */
public class RegularWhitespaceTokenizer implements Tokenization {
  private static final String TOKEN = "TOKEN";
  private static final String ORIGINATOR = "de.dfki.km.perspecting.obie.segmentation.RegularWhitespaceTokenizer";

  private final Logger log = Logger.getLogger(RegularWhitespaceTokenizer.class.getName());

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Token> extractTokens(String text, Model<?> model) {
    ScoobieLogging.log("UNKNOWN", "UNKNOWN", text, log, Level.FINEST);

    ArrayList<Token> tokens = new ArrayList<Token>();

    // Throws ClassCastException unless the model holds a Pattern, which the regular tokenizer
    // model supplies either read from a file or passed in.
    Matcher matcher = ((Pattern) model.getModel()).matcher(text);

    // Empty text yields an empty list unless the pattern can match the empty string.
    while (matcher.find()) {
      tokens.add(new Token(matcher.start(), matcher.end(), text, TOKEN, ORIGINATOR));
    }

    ScoobieLogging.log("UNKNOWN", "UNKNOWN", new StringBuilder("Found: ").append(tokens.size()).append(" tokens in text").toString(), log);
    ScoobieLogging.log("UNKNOWN", "UNKNOWN", tokens.toString(), log, Level.FINEST);
    return tokens;
  }

}
