/*
 * Declares a step that takes Instantiation objects and a Model and returns a list of
 * instantiations.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;

import java.util.List;

public interface InstanceDisambiguation {

    public List<Instantiation> analyseDiscourse(List<Instantiation> instances, Model<?> model) throws Exception;
}
