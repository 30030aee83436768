package de.dfki.km.perspecting.obie.instantiation;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.symbolization.KNNTokenClassification;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.ContentSymbolRecognition;
import de.dfki.km.perspecting.obie.workflow.tasks.InstanceRecognition;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identifies instances, which consitute the ontology model, by leveraging on the meta-knowledge within the ontology
 * model.
 */
public class MInstanceRecognition implements InstanceRecognition {

  private final Logger log = Logger.getLogger(MInstanceRecognition.class.getName());

  /**
   * Recognizes instances, which are instantied by the input.
   *
   * @param symbols input
   * @return instances
   */
  @Override
  public List<Instantiation> recognizeInstance(List<Annotation<TextPointer>> symbols, FilterContext filter, Model<?>
      model) throws Exception {
    ArrayList<Instantiation> instances = new ArrayList<Instantiation>();
    BitSet mask = new BitSet();
    Map<Integer, Double> distribution = (Map<Integer, Double>) model.getModel();
    OntologySession ontology = ((OntologyBasedTrainable) model).getOntology();
    ScoobieLogging.log(ontology.getSession(), "UNKNOWN", symbols.toString(), log, Level.FINEST);
    int bnodeCounter = -1;
    try {
      // Into which row of the index maps a certain symbol.
      TreeMap<Integer, List<Annotation<TextPointer>>> symbolSet = new TreeMap<Integer, List<Annotation<TextPointer>>>();
      HashMap<Integer, String> literalKeyMap = new HashMap<Integer, String>();
      // For finding the instances mask the adjacency matrix on this instance set.
      for (Annotation<TextPointer> symbol : symbols) {
        // Every symbol type must parse as an integer that is a key of the distribution, otherwise
        // unboxing throws.
        if (distribution.get(Integer.parseInt(symbol.getType())) < 1.5) { // only datatype properties go on
          int key = symbol.getValue().getData();
          // && binds tighter than ||, so the key >= 0 check applies only to the KNN originator.
          if (symbol.getOriginator().equals(ContentSymbolRecognition.ORIGINATOR)
              || symbol.getOriginator().equals(KNNTokenClassification.class.getName()) && key >= 0) {
            mask.set(key);
            literalKeyMap.put(key, symbol.asPhrase());
            List<Annotation<TextPointer>> list = symbolSet.get(key);
            if (list == null) {
              list = new ArrayList<Annotation<TextPointer>>();
              symbolSet.put(key, list);
            }
            list.add(symbol);

          } else {
            // Other symbols become instances of their own, with distinct negative uris -1, -2 and
            // so on.
            Instantiation ins = new Instantiation(new Annotation[]{symbol}, symbol.getBelief(), bnodeCounter--);
            instances.add(ins);

          }
        }
      }


      HashMap<Integer, Integer> symbolCardinalities = new HashMap<Integer, Integer>();
      // The candidate vector can be narrowed down by the supported concepts given by the
      // filter parameter.
      filter.getTypeIndexFilter();

      // The cardinalities are read per column below, so this call must fill them for every column
      // it returns.
      TreeMap<Integer, BitSet> allCandidates =
          ontology.getInstanceCandidates(symbolSet.keySet(), symbolCardinalities, filter.getTypeIndexFilter());
      ScoobieLogging.log(ontology.getSession(), "UNKNOWN", allCandidates.toString(), log, Level.FINEST);

      // Get the instances, which are associated with symbols by an datatype-property statement.
      for (int row : allCandidates.keySet()) {
        // This narrows the BitSets held in allCandidates in place.
        BitSet vector = allCandidates.get(row);
        // Candidates must at least be in the symbol subset by definition.
        vector.and(mask);
      }

      List<Map.Entry<Integer, BitSet>> instanceList = new ArrayList<Map.Entry<Integer, BitSet>>(allCandidates.entrySet());

      ScoobieLogging.log(ontology.getSession(), "UNKNOWN", instanceList.toString(), log, Level.FINEST);
      for (Map.Entry<Integer, BitSet> vector : instanceList) {
        int card = vector.getValue().cardinality();
        if (card > 0) {
          double belief = 0;
          ArrayList<Annotation<TextPointer>> symbolString = new ArrayList<Annotation<TextPointer>>();
          for (int col = vector.getValue().nextSetBit(0); col != -1; col = vector.getValue().nextSetBit(col + 1)) {
            if (symbolSet.containsKey(col)) {
              symbolString.addAll(symbolSet.get(col));

              // The lower the cardinality of a symbol, the higher its specificity; longer symbol strings
              // raise the belief as well.
              double specificity = (1d / symbolCardinalities.get(col))
                  * (1 / (Math.log(1d / ((symbolSet.get(col).get(0).toString().length() + 1d))) / Math.log(2)) + 1d);

              // Combine the beliefs of the single symbols as a probabilistic disjunction.
              belief = belief + (1 - belief) * specificity;

            } else {
              ScoobieLogging.log(ontology.getSession(), "UNKNOWN", "Invalid symbol found in instance: " + col, log,
                  Level.WARNING);
            }

          }

          // Each identified instance that is associated with a belief > 0 towards the input set of symbols has at
          // least one assertion.
          if (belief > 0) {

            Instantiation ins = new Instantiation(symbolString.toArray(new Annotation[symbolString.size()]), belief,
                vector.getKey());
            instances.add(ins);

          }
        }
      }

      ScoobieLogging.log(ontology.getSession(), "UNKNOWN", instances.toString(), log, Level.FINEST);

    } catch (Exception e) {
      // The exception is logged and rethrown, so the caller still sees the failure.
      ScoobieLogging.log(ontology.getSession(), "UNKNOWN", e, log);
      throw e;
    }

    return instances;
  }


}
