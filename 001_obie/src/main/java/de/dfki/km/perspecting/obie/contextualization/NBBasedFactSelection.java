package de.dfki.km.perspecting.obie.contextualization;

import de.dfki.km.perspecting.obie.model.CorelationMatrix;
import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.FactSelection;

import java.util.List;
import java.util.logging.Logger;

/**
 * this class implements a simple check-individual operator as used for instance identification workflow to filter
 * elements
 * due to their relevance.
 */
public class NBBasedFactSelection implements FactSelection {

  private final Logger log = Logger.getLogger(NBBasedFactSelection.class.getName());

  /**
   * extracts the facts that are relevant to a set of instantiations
   *
   * @param factlist       list of facts the user wants to be considered extracted.
   * @param instances      instantiations that identify the subgraph within the model
   * @return a list of facts
   */
  @Override
  public List<Fact> extractFacts(List<Fact> factlist,
                                 List<Instantiation> instances,
                                 FilterContext filterContext,
                                 Model<?> model)
      throws Exception {

    ScoobieLogging.log("UNKNOWN", "UNKNOWN", "Start NBBasedFactSelection", log);
    // The matrix is built before factlist is cleared; the same list is then refilled and returned,
    // so the caller's list is changed.
    CorelationMatrix m = new CorelationMatrix(factlist);
    factlist.clear();
    List<Fact> selectedFactlist = m.getFacts();
    double avg = 0;
    double max = 0;
    for (Fact f : selectedFactlist) {
      avg += f.getBelief();
      if (f.getBelief() > max) max = f.getBelief();
    }
    // With no facts this divides zero by zero, giving NaN, and no fact is selected.
    avg /= selectedFactlist.size();

    System.out.println(avg);
    System.out.println(max);
    System.out.println((max + avg) / 2);
    for (Fact f : selectedFactlist) {
      // Keeps facts at or above the midpoint of mean and maximum, e.g. beliefs 0.2, 0.4 and 0.9
      // give 0.5 and 0.9, so the threshold is 0.7 and only 0.9 remains.
      if (f.getBelief() >= ((max + avg) / 2))
        factlist.add(f);
    }
    System.out.flush();
    System.err.flush();



    m.printMatrix();
    System.out.println();
    m.printSimilarities();
    System.out.println();
    m.printClassification();


    return factlist;

  }


}
