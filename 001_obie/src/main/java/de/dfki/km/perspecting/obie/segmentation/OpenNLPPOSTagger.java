/*
 * Tags each sentence's tokens with the OpenNLP POSTagger held by the model and wraps every
 * returned tag in a POS annotation that points at the single token it was given for. The result
 * keeps the input order, with one list per sentence and one annotation per tag.
 */
package de.dfki.km.perspecting.obie.segmentation;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.POSTagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.postag.POSTagger;

/**
 * This class is a OpenNLP-based adapter for POS taggers
 */
public class OpenNLPPOSTagger implements POSTagging {
  private static final String ORIGINATOR = "de.dfki.km.perspecting.obie.segmentation.OpenNLPPOSTagger";
  private static final String POS = "POS";

  private final Logger log = Logger.getLogger(OpenNLPPOSTagger.class.getName());

  /**
   * Tags the tokens of each sentence with the POS tagger held by the model.
   */
  @Override
  public List<List<Annotation<String>>> tagPOS(List<Annotation<TextPointer>> sentences, Model<?> model) {
    List<List<Annotation<String>>> posList = new ArrayList<List<Annotation<String>>>();
    // Throws ClassCastException unless the model's value is a POSTagger, such as the one built by
    // the OpenNLP POS tagging model.
    POSTagger tagger = (POSTagger) model.getModel();
    
    ScoobieLogging.log("UNKNOWN", "UNKNOWN", new StringBuilder("Performing POS Tagging in ").append(model.getLanguage()).toString(), log);

    for (Annotation<TextPointer> sentence : sentences) {
      ScoobieLogging.log("UNKNOWN", "UNKNOWN", sentence.toString(), log, Level.FINEST);
      ArrayList<Annotation<String>> sentencePOS = new ArrayList<Annotation<String>>();

      // Tag i is paired with token i, so the tagger must return its tags in token order; a tag
      // list longer than the token array would run past the array's end.
      int i = 0;
      for (String tag : tagger.tag(Arrays.stream(sentence.getTokens()).map(Token::toString).toArray(String[]::new))) {
        sentencePOS.add(new Annotation<String>(POS, tag, ORIGINATOR, -1, new Token[] { sentence.getTokens()[i++] }));
      }
      posList.add(sentencePOS);

      ScoobieLogging.log("UNKNOWN", "UNKNOWN", sentencePOS.toString(), log, Level.FINEST);
    }
    return posList;
  }
}
