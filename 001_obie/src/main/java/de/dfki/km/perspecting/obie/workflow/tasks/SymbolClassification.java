package de.dfki.km.perspecting.obie.workflow.tasks;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.template.FilterContext;

import java.util.List;

public interface SymbolClassification {

    /**
     * Combines content symbols, structured symbols, named entities and noun phrases with an ontology
     * session; PhraseClassification also adds the classified symbols.
     */
    public List<Annotation<TextPointer>> classifySymbols(List<Annotation<TextPointer>> contentSymbols, List<Annotation<TextPointer>> structuredSymbols, List<Annotation<TextPointer>> namedEntities, List<Annotation<TextPointer>> nounPhrases, OntologySession ontologySession, FilterContext filterContext, Model<?> model) throws Exception;

}
