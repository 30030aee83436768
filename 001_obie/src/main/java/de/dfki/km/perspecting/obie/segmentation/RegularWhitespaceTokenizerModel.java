package de.dfki.km.perspecting.obie.segmentation;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * This is a pattern-based tokenization model
 */
public class RegularWhitespaceTokenizerModel implements Model<Pattern> {
  private final Pattern pattern;


  public RegularWhitespaceTokenizerModel(final String path) throws Exception {
    // The whole file, read as UTF-8, is the token regex, so a trailing newline in the file becomes
    // part of the pattern.
    pattern = Pattern.compile(FileUtils.readFileToString(new File(path), "UTF-8"));
  }

  public RegularWhitespaceTokenizerModel(final Pattern pattern) throws Exception {
    // Null is not checked here; it only fails once a matcher is requested while tokenizing.
    this.pattern = pattern;
  }

  @Override
  public Pattern getModel() {
    return pattern;
  }

  @Override
  /**
   * if there is no language set, we do not perform tokenization in a specific language. 
   */
  public Language getLanguage() {
    return Language.ALL;
  }
}
