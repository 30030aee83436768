/*
 * Chunks POS-tagged tokens into noun phrases with a serialized MALLET CRF, read from the path on
 * the first test call and then kept. test writes one line per token with the encoded token and its
 * tag, and it pipes that text through the CRF's input pipe without labels. It then takes the best
 * label sequence and groups tokens into chunks by B-NP, I-NP and O, pulling in neighbours whose
 * tags start with N. getModel returns the chunker itself, and the nested pipe turns line text into
 * feature vector sequences.
 */
package de.dfki.km.perspecting.obie.symbolization;

import cc.mallet.fst.CRF;
import cc.mallet.fst.MaxLatticeDefault;
import cc.mallet.fst.Transducer;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.iterator.LineGroupIterator;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.FeatureVectorSequence;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Sequence;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class FixedMalletCRFNounPhraseChunkerModel implements Model<FixedMalletCRFNounPhraseChunkerModel> {
  private static final String NNP = "NNP";

  private static final String CRF = "cc.mallet.fst.CRF";

  private static final String NP = "Noun Phrase";

  private static final String O_NP = "O";

  private static final String NEWLINE = "\n";

  private static final String SPACE = " ";

  private static final String NN = "N";

  private static final String I_NP = "I-NP";

  private static final String B_NP = "B-NP";

  private final Logger log = Logger.getLogger(FixedMalletCRFNounPhraseChunkerModel.class.getName());

  private final String path;
  private final Language language;

  public FixedMalletCRFNounPhraseChunkerModel(final String modelPath, final Language language) {
    this.path = modelPath;
    this.language = language;
  }

  /**
   * Builds the CRF input: one line per token holding the URL-encoded token and its POS tag.
   * 
   * @param posTags list of POS tags
   * @return the tokens with their POS tags attached
   * @throws UnsupportedEncodingException is thrown in case of encoding problems
   */
  private String getTestInstance(List<Annotation<String>> posTags) throws UnsupportedEncodingException {
    StringBuilder builder = new StringBuilder();
    String encoded = null;
    for (Annotation<String> pos : posTags) {
      // Each token of an annotation gets its own line, but test pairs label i with annotation i,
      // so the two line up only when each annotation holds one token.
      for (Token token : pos.getTokens()) {
        // URL-encoding turns spaces inside a token into +, so each line splits into exactly two
        // fields: New York tagged NNP becomes the line New+York NNP.
        encoded = URLEncoder.encode(token.toString(), "UTF-8");
        builder.append(new StringBuilder(encoded).append(SPACE).append(pos.getValue()).append(NEWLINE).toString());
      }
    }
    return builder.toString();
  }

  /**
   * The cached CRF is shared by all test calls on this instance, so later changes to the file are
   * not seen.
   */
  private CRF crf = null;

  public List<Annotation<TextPointer>> test(final List<Annotation<String>> posTags) throws Exception {
    InstanceList testData = null;
    String testDataString = getTestInstance(posTags);

    ArrayList<Annotation<TextPointer>> chunks = new ArrayList<Annotation<TextPointer>>();
    Pipe pipe = null;
    File serializedCRF = new File(path);
    if (crf == null) {
      // Read failures, and a stored object that is not a CRF, surface as exceptions from test.
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(serializedCRF));
      try {
        crf = (CRF) in.readObject();
      } finally {
        in.close();
      }
    }
    pipe = crf.getInputPipe();
    // With target processing off, a pipe like the nested one treats every field on a line, token
    // and tag alike, as a feature instead of taking the last field as a label.
    pipe.setTargetProcessing(false);
    testData = new InstanceList(pipe);

    StringReader reader = new StringReader(testDataString);

    // Blank lines split instances. The built text has none, so instance 0 holds all tokens; an
    // empty text gives no instance and no chunks.
    testData.addThruPipe(new LineGroupIterator(reader, Pattern.compile("^\\s*$"), true));
    reader.close();
    if (testData.isEmpty()) {
      return chunks;
    }

    Sequence<FeatureVector> inputSequence = (Sequence) (testData.get(0)).getData();
    Sequence<String> outputSequence = apply(crf, inputSequence, 1)[0];

    ArrayList<Token> tokens = new ArrayList<Token>();

    for (int i = 0; i < outputSequence.size(); i++) {
      String label = outputSequence.get(i);
      // Labels are matched by prefix in the order I-NP, O, B-NP, and a label with none of these
      // prefixes leaves the current group unchanged.
      if (label.startsWith(I_NP)) {
        tokens.add(posTags.get(i).getTokens()[0]);
      } else if (label.startsWith(O_NP)) {
        // An O closes the open group after adding the current token if its tag starts with N: tags
        // DT NN NN labelled B-NP I-NP O give one chunk over all three tokens.
        if (!tokens.isEmpty()) {
          if (posTags.get(i).getValue().startsWith(NN)) {
            tokens.add(posTags.get(i).getTokens()[0]);
          }
          // A chunk spans from its first token's start to its last token's end, in that token's
          // source text.
          chunks.add(new Annotation<TextPointer>(NP, new TextPointer(tokens.get(0).getStart(), tokens.get(tokens.size() - 1).getEnd(), tokens.get(0).getSource()), CRF, -1, tokens.toArray(new Token[tokens.size()])));
        }
        tokens.clear();
      } else if (label.startsWith(B_NP)) {
        if (!tokens.isEmpty()) {
          if (posTags.get(i).getValue().startsWith(NN)) {
            tokens.add(posTags.get(i).getTokens()[0]);
          }
          chunks.add(new Annotation<TextPointer>(NP, new TextPointer(tokens.get(0).getStart(), tokens.get(tokens.size() - 1).getEnd(), tokens.get(0).getSource()), CRF, -1, tokens.toArray(new Token[tokens.size()])));
        }
        tokens.clear();

        // A new group starts with the previous token when its tag starts with N: tags NN NN
        // labelled O B-NP give one chunk spanning both tokens.
        if (i > 0 && posTags.get(i - 1).getValue().startsWith(NN)) {
          tokens.add(posTags.get(i - 1).getTokens()[0]);
        }
        tokens.add(posTags.get(i).getTokens()[0]);
      }
    }
    if (!tokens.isEmpty()) {
      chunks.add(new Annotation<TextPointer>(NP, new TextPointer(tokens.get(0).getStart(), tokens.get(tokens.size() - 1).getEnd(), tokens.get(0).getSource()), CRF, -1, tokens.toArray(new Token[tokens.size()])));
    }

    return chunks;
  }

  /**
   * For k of 1 this returns the single result of transduce, and for any other k the sequences that
   * bestOutputSequences(k) of the max lattice returns.
   */
  public Sequence[] apply(Transducer model, Sequence input, int k) {

    Sequence[] answers;
    if (k == 1) {
      answers = new Sequence[1];
      answers[0] = model.transduce(input);
    } else {
      MaxLatticeDefault lattice = new MaxLatticeDefault(model, input);
      answers = lattice.bestOutputSequences(k).toArray(new Sequence[0]);
    }

    return answers;
  }

  /**
   * Converts text with one line per token and space-separated fields into a FeatureVectorSequence
   * whose features are the field strings.
   */
  public static class SimpleTaggerSentence2FeatureVectorSequence extends Pipe {
    private static final long serialVersionUID = 1L;

    public SimpleTaggerSentence2FeatureVectorSequence() {
      super(new Alphabet(), new LabelAlphabet());
    }

    private String[][] parseSentence(String sentence) {
      String[] lines = sentence.split(NEWLINE);
      String[][] tokens = new String[lines.length][];
      for (int i = 0; i < lines.length; i++) {
        tokens[i] = lines[i].split(SPACE);
      }
      return tokens;
    }

    @Override
    public Instance pipe(Instance carrier) {
      Object inputData = carrier.getData();
      Alphabet features = getDataAlphabet();
      LabelAlphabet labels;
      LabelSequence target = null;
      String[][] tokens;
      if (inputData instanceof String) {
        tokens = parseSentence((String) inputData);
      } else if (inputData instanceof String[][]) {
        tokens = (String[][]) inputData;
      } else {
        throw new IllegalArgumentException("Not a String or String[][]; got " + inputData);
      }

      FeatureVector[] fvs = new FeatureVector[tokens.length];

      if (isTargetProcessing()) {
        labels = (LabelAlphabet) getTargetAlphabet();
        target = new LabelSequence(labels, tokens.length);
      }

      for (int l = 0; l < tokens.length; l++) {
        int nFeatures;
        // With target processing the last field is the label and the rest are features, so dog NN
        // gives the feature dog and the label NN; without it, both fields are features.
        if (isTargetProcessing()) {
          if (tokens[l].length < 1) {
            throw new IllegalStateException("Missing label at line " + l + " instance " + carrier.getName());
          }
          nFeatures = tokens[l].length - 1;
          target.add(tokens[l][nFeatures]);
        } else {
          nFeatures = tokens[l].length;
        }
        int[] featureIndices = new int[nFeatures];
        for (int f = 0; f < nFeatures; f++) {
          featureIndices[f] = features.lookupIndex(tokens[l][f]);
        }

        fvs[l] = new FeatureVector(features, featureIndices);

      }
      carrier.setData(new FeatureVectorSequence(fvs));
      if (isTargetProcessing()) {
        carrier.setTarget(target);
      } else {
        // Without target processing the instance still gets a target, an empty label sequence.
        carrier.setTarget(new LabelSequence(getTargetAlphabet()));
      }
      return carrier;
    }
  }

  @Override
  public Language getLanguage() {
    return this.language;
  }

  @Override
  public FixedMalletCRFNounPhraseChunkerModel getModel() {
    return this;
  }
}
