/*
 * Splits tokenized text into sentence annotations. It runs the model's boundary pattern over the
 * first token's source text and hands tokens, in list order, to the span between consecutive
 * boundaries. Each sentence stores its character range and its tokens, and the text after the last
 * boundary forms a final sentence.
 */
package de.dfki.km.perspecting.obie.segmentation;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.SentenceRecognition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class employs regular expressions for SBD. The boundary pattern is taken from the
 * model.
 */
public class RegularSentenceDetector implements SentenceRecognition {
  private static final String SENTENCE = "SENTENCE";
  private static final String ORIGINATOR = RegularSentenceDetector.class.getName();

  private final Logger log = Logger.getLogger(RegularSentenceDetector.class.getName());

  /**
   * {@inheritDoc} Note that this implementation assumes the token list to originate from the
   * same source text.
   */
  @Override
  public List<Annotation<TextPointer>> detectSentences(List<Token> tokens, Model<?> model) {
    ScoobieLogging.log("UNKNOWN", "UNKNOWN", tokens.toString(), log, Level.FINEST);

    ArrayList<Annotation<TextPointer>> sentenceList = new ArrayList<Annotation<TextPointer>>();
    // With no tokens there is no source text, so not even the final sentence is produced.
    if (tokens.isEmpty()) {
      return sentenceList;
    }
    String text = tokens.get(0).getSource();
    Matcher matcher = ((Pattern) model.getModel()).matcher(text);
    int start = 0;
    Iterator<Token> tokenIter = tokens.iterator();
    ArrayList<Token> phrase = new ArrayList<Token>();
    Token token = null;
    int end = 0;
    while (matcher.find()) {
      // The boundary is moved three characters past the match start when the text allows it: in a
      // 20-character text a match at 10 gives 13, while a match at 18 stays 18.
      end = matcher.start();
      if (end + 2 < text.length()) {
        end += 3;
      }

      while (tokenIter.hasNext()) {
        token = tokenIter.next();
        // The first token ending beyond the boundary closes the sentence and opens the next
        // phrase, so it is kept although the iterator has passed it. If this happens on the very
        // first token, the closed sentence holds no tokens.
        if (token.getEnd() > end) {
          sentenceList.add(new Annotation<TextPointer>(SENTENCE, new TextPointer(start, end, text), ORIGINATOR, -1, phrase.toArray(new Token[phrase
              .size()])));
          phrase.clear();
          phrase.add(token);
          start = end;
          break;
        }
        phrase.add(token);
      }
    }
    // tokens after the last boundary form the final sentence
    while (tokenIter.hasNext()) {
      phrase.add(tokenIter.next());
    }
    end = text.length();
    sentenceList.add(new Annotation<TextPointer>(SENTENCE, new TextPointer(start, end, text), ORIGINATOR, -1, phrase.toArray(new Token[phrase.size()])));
    ScoobieLogging.log("UNKNOWN", "UNKNOWN", new StringBuilder("Found ").append(sentenceList.size()).append(" sentences.").toString(), log);
    ScoobieLogging.log("UNKNOWN", "UNKNOWN", sentenceList.toString(), log, Level.FINEST);
    return sentenceList;
  }
}
