/*
 * SessionFacade calls load when a step is configured, and calls reset, train and load in that
 * order during trainModels.
 */
package de.dfki.km.perspecting.obie.model.training;

import de.dfki.km.perspecting.obie.connection.OntologySession;

/**
 * A model that is trained from, and loaded against, the ontology of a session.
 */
public interface OntologyBasedTrainable
{
	public void train(OntologySession ontology) throws Exception;

	public void load(OntologySession ontology) throws Exception;

	public void reset(OntologySession ontology) throws Exception;

	public OntologySession getOntology();
}
