/*
 * Holds the ontology's datatype-property value distribution, fetched from the OntologySession by
 * load, reset and train, and exposes it through getModel to instance recognition. getOntology
 * returns the session set by load or reset.
 */
package de.dfki.km.perspecting.obie.instantiation;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.util.Map;

public class MInstanceRecognitionModel implements Model<Map<Integer, Double>>, OntologyBasedTrainable {

  private OntologySession ontology;
  private Map<Integer, Double> distribution;

  @Override
  public OntologySession getOntology() {

    return ontology;
  }

  @Override
  public void load(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    this.distribution = ontology.getDatatypePropertyValuesDistribution();
  }

  @Override
  public void reset(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    this.distribution = ontology.getDatatypePropertyValuesDistribution();
  }

  /**
   * Only refreshes the distribution and keeps the previously stored session.
   */
  @Override
  public void train(OntologySession ontology) throws Exception {
    this.distribution = ontology.getDatatypePropertyValuesDistribution();
  }

  @Override
  public Language getLanguage() {
    return Language.ALL;
  }

  @Override
  public Map<Integer, Double> getModel() {
    return distribution;
  }
}
