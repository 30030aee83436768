/*
 * Declares a step that takes facts together with the instantiations and returns a list of facts,
 * with a FilterContext and Model as context.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface FactSelection {

    public List<Fact> extractFacts(List<Fact> facts, List<Instantiation> instances, FilterContext filterContext, Model<?> model) throws Exception;
}
