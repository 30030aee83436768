/*
 * Builds facts among the recognized instantiations by following outgoing ontology relations, and
 * keeps only links whose object is itself one of the given instances. extractFacts indexes the
 * instances by URI and saves their starting beliefs. It then calls addFact for every subject and
 * relation, limited to the object-property filter when that filter is non-empty. addFact raises
 * the beliefs of both ends of each link it finds, writing them back into the shared Instantiation
 * objects, so later links see beliefs already raised by earlier ones.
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
import java.util.HashMap;
import java.util.List;

public class KnownFactsFactSelector implements FactSelection {

  @Override
  public List<Fact> extractFacts(List<Fact> factlist, List<Instantiation> instances, FilterContext filter,
                                 Model<?> model) throws Exception {
    // The model must wrap an OntologySession, otherwise this cast throws ClassCastException.
    OntologySession ontology = (OntologySession) model.getModel();
    List<Fact> facts = new ArrayList<Fact>();
    // Instances sharing a URI collapse here, with the later one overwriting the earlier.
    HashMap<Integer, Instantiation> mask = new HashMap<Integer, Instantiation>();
    // Beliefs are recorded before any update so that each fact's belief starts from the subject's
    // unmodified value.
    HashMap<Integer, Double> originalBeliefValues = new HashMap<Integer, Double>();
    for (Instantiation subject : instances) {
      mask.put(subject.getUri(), subject);
      originalBeliefValues.put(subject.getUri(), subject.getBelief());
    }
    for (Instantiation subject : instances) {
      for (int predicate : ontology.getRelations()) {
        // An empty filter means every relation is considered.
        if (!filter.getObjectPropertyIndexFilter().isEmpty()) {
          if (filter.getObjectPropertyIndexFilter().contains(predicate)) {
            addFact(ontology, facts, mask, originalBeliefValues, subject, predicate);
          }
          continue;
        }
        addFact(ontology, facts, mask, originalBeliefValues, subject, predicate);
      }
    }
    return facts;
  }

  private void addFact(OntologySession ontology, List<Fact> facts, HashMap<Integer,
      Instantiation> mask,
                       HashMap<Integer, Double> originalBeliefValues,
                       Instantiation subject, int predicate) throws Exception {
    // Each set bit is the index of an object linked from the subject by this predicate.
    BitSet outgoingRelations = ontology.getOutgoingRelations(subject.getUri(), predicate);
    for (int objectIndex = outgoingRelations.nextSetBit(0); objectIndex >= 0;
         objectIndex = outgoingRelations.nextSetBit(objectIndex + 1)) {
      double instanceBelief = subject.getBelief();
      // Unlike instanceBelief, this value ignores raises made by earlier links.
      double factBelief = originalBeliefValues.get(subject.getUri());
      Instantiation object = mask.get(objectIndex);
      // Objects outside the instance set produce no fact.
      if (object == null) {
        // Here we should probably check whether facts on demand are activated
        // Another factor could be the connectivity of the object or its context in the KB (e.g., how old an
        // instance is in the KB).
        // and whether the object is not operated to recognition.
        object = new Instantiation(null, instanceBelief, objectIndex);
      } else {
        // This is a probabilistic disjunction: a subject at 0.5 and an object at 0.4 give 0.5 +
        // 0.5 * 0.4 = 0.7.
        instanceBelief = subject.getBelief() + (1 - subject.getBelief()) * object.getBelief();
        factBelief = factBelief + (1 - factBelief) * object.getBelief();
        subject.setBelief(instanceBelief);
        // The object takes the combined value rather than its own disjunction.
        object.setBelief(instanceBelief);
        facts.add(new Fact(subject, object, predicate, factBelief));
      }
    }
  }
}
