/*
 * For each fact, looks up the two-step paths learnt for its predicate and finds the most frequent
 * one that actually links the fact's subject to its object in the ontology. When such a path
 * exists, the fact's belief is raised by that frequency. Every other fact is kept as it is, and
 * the list keeps its order.
 */
package de.dfki.km.perspecting.obie.contextualization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.workflow.tasks.FactSelection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Raises the belief of a fact (s p o) when the ontology also joins s and o by a two-step path
 * learnt for p, by the path's frequency (the best path counts).
 */
public class GraphPatternBasedFactSelection implements FactSelection {

  @Override
  public List<Fact> extractFacts(List<Fact> facts, List<Instantiation> instances, FilterContext filter,
                                 Model<?> model) throws Exception {
    GraphPatternBasedFactSelectionModel m = (GraphPatternBasedFactSelectionModel) model;
    OntologySession ontology = m.getOntology();
    Map<Integer, Map<String, Double>> patterns = m.getModel();

    List<Fact> selected = new ArrayList<Fact>(facts.size());
    for (Fact fact : facts) {
      int s = fact.getSubject().getUri();
      int o = fact.getObject().getUri();
      Map<String, Double> paths = patterns.get(fact.getPredicate());
      double best = 0;
      // Facts whose subject or object has no URI index (negative) are not checked, and neither are
      // facts whose predicate has no learnt paths.
      if (ontology != null && paths != null && s >= 0 && o >= 0) {
        for (Map.Entry<String, Double> path : paths.entrySet()) {
          // The frequency test comes first, so ontology queries are only run for paths that could
          // still beat the current best.
          if (path.getValue() > best && joins(ontology, s, o, path.getKey())) {
            best = path.getValue();
          }
        }
      }
      if (best > 0) {
        // Combines the two beliefs as a probabilistic disjunction: a belief of 0.5 and a path
        // frequency of 0.4 give 0.5 + 0.5 * 0.4 = 0.7.
        selected.add(new Fact(fact, fact.getBelief() + (1 - fact.getBelief()) * best));
      } else {
        selected.add(fact);
      }
    }
    return selected;
  }

  /**
   * Whether some m has s B m and m C o, for the path "B C".
   */
  private boolean joins(OntologySession ontology, int s, int o, String path) throws Exception {
    // The key format "B C" with two predicate indices must match the keys written by
    // GraphPatternBasedFactSelectionModel.train.
    String[] bc = path.split(" ");
    int b = Integer.parseInt(bc[0]);
    int c = Integer.parseInt(bc[1]);
    BitSet middles = ontology.getOutgoingRelations(s, b);
    // Stops at the first middle instance that reaches o. The cost is up to one relation query per
    // instance that s reaches through B.
    for (int mid = middles.nextSetBit(0); mid >= 0; mid = middles.nextSetBit(mid + 1)) {
      if (ontology.getOutgoingRelations(mid, c).get(o)) {
        return true;
      }
    }
    return false;
  }
}
