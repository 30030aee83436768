/*
 * Rescores candidate facts by spreading activation through the ontology graph, starting from the
 * recognized instances. extractFacts splits one unit of energy among the instances in proportion
 * to their beliefs. energize pushes energy recursively to neighbours, splitting it equally among
 * them and stopping at maxDepth or when the share falls to threshold or below. Each fact's belief
 * is then raised by the mean energy of its subject and object. The ontology, energies and
 * adjacencyLists fields are per-call state that is replaced at the start of every extractFacts
 * call.
 */
package de.dfki.km.perspecting.obie.contextualization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.utils.HashMapUtils;
import de.dfki.km.perspecting.obie.workflow.tasks.FactSelection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SpreadingActivationBasedFactSelection implements FactSelection {


  static final float initActivation = 1.0f;
  static final float threshold = 0.01f;
  static final int maxDepth = 4;
  private final Logger log = Logger.getLogger(SpreadingActivationBasedFactSelection.class.getName());

  OntologySession ontology;
  /**
   * Energy accumulated per node index, summed over every path that reaches it.
   */
  HashMap<Integer, Float> energies;
  /**
   * Cache of neighbour lists, so each node's relations are queried once per extractFacts call.
   */
  HashMap<Integer, List<Integer>> adjacencyLists;


  @Override
  public List<Fact> extractFacts(List<Fact> factlist,
                                 List<Instantiation> instances,
                                 FilterContext filter,
                                 Model<?> model) throws Exception {

    ontology = (OntologySession) model.getModel();
    energies = new HashMap<Integer, Float>();
    adjacencyLists = new HashMap<Integer, List<Integer>>();

    float totalInstanceBelief = 0f;
    for (Instantiation inst : instances) totalInstanceBelief += inst.getBelief();

    for (Instantiation inst : instances) {

      // Beliefs of 0.6 and 0.2 give starting energies of 0.75 and 0.25.
      energize(inst.getUri(), (float) (initActivation * (inst.getBelief() / totalInstanceBelief)), 0);

    }


    // The ranked energies are only printed and do not affect the result.
    List<Map.Entry<Integer, Float>> bestkeys = HashMapUtils.getKeysSortedByValue(energies);
    Iterator<Map.Entry<Integer, Float>> bki = bestkeys.iterator();
    while (bki.hasNext()) {
      Map.Entry<Integer, Float> e = bki.next();
      System.out.println(e.getKey() + ":" + e.getValue() + ": " + ontology.getURI(e.getKey()) + ontology.getSymbolsValues
          (e.getKey()));
    }


    ArrayList<Fact> selectedFacts = new ArrayList<Fact>();

    for (Fact fact : factlist) {

      double newBelief = 0;
      // Both ends of every fact must have been reached by the spreading, because a missing entry
      // unboxes to a NullPointerException.
      newBelief += energies.get(fact.getSubject().getUri());
      newBelief += energies.get(fact.getObject().getUri());
      newBelief /= 2;


      // A fact at belief 0.6 with mean energy 0.25 becomes 0.6 + 0.4 * 0.25 = 0.7.
      selectedFacts.add(new Fact(fact, fact.getBelief() + ((1 - fact.getBelief()) * newBelief)));


    }


    return selectedFacts;


  }


  private void energize(int node, float e, int propdepth) throws Exception {

    // write energy to hashmap
    Float oldE = energies.get(node);
    energies.put(node, oldE == null ? e : oldE + e);

    // A node at maxDepth still records its energy but passes none on.
    if (propdepth >= maxDepth) return;

    if (!adjacencyLists.containsKey(node)) {
      List<Integer> adjNodes = new LinkedList<Integer>();
      BitSet bs = ontology.getIncomingRelations(node, -1);
      // Incoming and outgoing neighbours are merged by OR, so a node linked in both directions
      // appears once.
      bs.or(ontology.getOutgoingRelations(node, -1));
      for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
        adjNodes.add(i);
      }
      assert adjNodes.size() > 0 : "Node " + node + " has an empty adjacencyList";
      adjacencyLists.put(node, adjNodes);
    }


    // Energy 0.5 spread over 4 neighbours gives each of them 0.125.
    float ee = e / adjacencyLists.get(node).size();

    // Below this share, spreading stops, which bounds the recursion even in cyclic graphs.
    if (ee > threshold) {
      for (int neighbor : adjacencyLists.get(node)) energize(neighbor, ee, propdepth + 1);
    }

  }


}
