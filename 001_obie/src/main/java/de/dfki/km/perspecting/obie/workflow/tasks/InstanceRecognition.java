/*
 * Declares a step that maps text-pointer symbol annotations, the type returned by
 * ContentSymbolRecognition and the classification steps, to Instantiation objects, using a
 * FilterContext and Model.
 */
package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface InstanceRecognition {

    public List<Instantiation> recognizeInstance(List<Annotation<TextPointer>> symbols, FilterContext filterContext, Model<?> model) throws Exception;
}
