/*
 * Holds only a reference to the ontology session: training, loading and resetting all just store
 * the session, and nothing is learnt or written to disk. getModel and getOntology return null
 * until one of them has been called.
 */
package de.dfki.km.perspecting.obie.contextualization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.vocabulary.Language;

/**
 * The model of KnownFactsFactSelector: the ontology itself, remembered from load, train or reset.
 */
public class KnownFactsFactSelectionModel implements Model<OntologySession>, OntologyBasedTrainable {

  private OntologySession ontology;

  @Override
  public OntologySession getModel() {
    return ontology;
  }

  @Override
  public Language getLanguage() {
    return Language.ALL;
  }

  @Override
  public void train(OntologySession ontology) throws Exception {
    // Training learns nothing; it only records the session that the fact selector will query.
    this.ontology = ontology;
  }

  @Override
  public void load(OntologySession ontology) throws Exception {
    this.ontology = ontology;
  }

  @Override
  public void reset(OntologySession ontology) throws Exception {
    this.ontology = ontology;
  }

  @Override
  public OntologySession getOntology() {
    return ontology;
  }
}
