package de.dfki.km.perspecting.obie.segmentation;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.FileInputStream;
import java.io.InputStream;

import opennlp.tools.lang.english.PosTagger;
import opennlp.tools.postag.POSDictionary;
import opennlp.tools.postag.POSTagger;

/**
 * This is a OpenNLP-based POS tagger model
 */
public class OpenNLPPOSTaggingModel implements Model<POSTagger> {
  private final Language language;
  private final String path;
  private final POSTagger model;

  /**
   * Constructor
   * 
   * @param language desired language
   * @param path path to the model on the disk
   * @throws Exception if language is not supported or the model cannot be read/created
   */
  public OpenNLPPOSTaggingModel(final Language language, final String path) throws Exception {
    this.language = language;
    this.path = path;

    if (language == Language.EN) {
      // The English tag dictionary must sit next to the model file, for example
      // "models/en/tag.bin" gives "models/en/tagdict". A path without '/' makes substring throw.
      String dictPath = new StringBuilder(this.path.substring(0, this.path.lastIndexOf('/'))).append("/tagdict").toString();
      try (InputStream dict = new FileInputStream(dictPath)) {
        model = new PosTagger(path, POSDictionary.create(dict));
      }
    } else if (language == Language.DE) {
      // German is loaded without a tag dictionary.
      model = new opennlp.tools.lang.german.PosTagger(path, null, null);
    } else {
      model = null;
      // Only EN and DE succeed, so no constructed instance holds a null tagger.
      throw new Exception(new StringBuilder("Unsupported language: ").append(language).toString());
    }
  }

  @Override
  public POSTagger getModel() {
    return model;
  }

  @Override
  public Language getLanguage() {
    return language;
  }
}
