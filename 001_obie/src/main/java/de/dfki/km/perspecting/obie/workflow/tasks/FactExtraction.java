/*
 * Declares a step that derives Fact objects from Instantiation objects, using a FilterContext and
 * Model as context; implementations may throw any Exception.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Fact;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface FactExtraction {

    public List<Fact> extractFacts(List<Instantiation> instances, FilterContext filterContext, Model<?> model) throws Exception;
}
