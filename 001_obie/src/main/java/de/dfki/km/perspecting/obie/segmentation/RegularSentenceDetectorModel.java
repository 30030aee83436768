package de.dfki.km.perspecting.obie.segmentation;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * This is a pattern-based SBD model
 */
public class RegularSentenceDetectorModel implements Model<Pattern> {
  private final Pattern pattern;

  /**
   * Constructor
   * 
   * @param path path to the pattern file on the disk
   * @throws Exception if the model cannot be loaded/created
   */
  public RegularSentenceDetectorModel(final String path) throws Exception {
    // The whole file, read as UTF-8, is the boundary regex, so a trailing newline in the file
    // becomes part of the pattern. An invalid regex fails here.
    pattern = Pattern.compile(FileUtils.readFileToString(new File(path), "UTF-8"));
  }

  @Override
  public Pattern getModel() {
    return pattern;
  }

  @Override
  /**
   * The model is not bound to a specific language.
   */
  public Language getLanguage() {
    return Language.ALL;
  }
}
