/*
 * Looks up every literal of the chosen datatype properties in the suffix array and turns each hit
 * into an annotation. The work grows with the number of literals, since each literal costs one
 * binary search over the token starts.
 */
package de.dfki.km.perspecting.obie.symbolization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.SuffixArray;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.workflow.tasks.ContentSymbolRecognition;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the literal values of the ontology's datatype properties in the text, on token boundaries
 * and case-insensitive, through the suffix array of the document.
 */
public class SAContentSymbolRecognition implements ContentSymbolRecognition
{

	/**
	 * The model is the ontology. Each occurrence becomes an annotation typed with the property
	 * index, pointing at the literal's index.
	 */
	public List<Annotation<TextPointer>> recognizeContentSymbols(List<Token> tokens, SuffixArray contentSuffixArray, String requestString, FilterContext filterContext, Model<?> model) throws Exception
	{
		List<Annotation<TextPointer>> result = new ArrayList<Annotation<TextPointer>>();
		OntologySession ontology = (OntologySession) model.getModel();
		// A template that names datatype properties narrows the search to them; an empty filter
		// means every datatype property of the ontology.
		Collection<Integer> properties = filterContext.getDatatypePropertyIndexFilter().isEmpty() ? ontology.getDatatypeProperties() : filterContext
				.getDatatypePropertyIndexFilter();
		for (int property : properties)
		{
			// columns: literal, literal index, belief
			ResultSet rs = ontology.getDatatypePropertyValues(property);
			while (rs.next())
			{
				// One literal can give several annotations, one per occurrence, e.g. a name found
				// twice in the text.
				for (Token[] occurrence : contentSuffixArray.find(rs.getString(1)))
				{
					// The span runs from the first matched token's start to the last one's end, so
					// it covers the whole literal in the text.
					TextPointer pointer = new TextPointer(occurrence[0].getStart(), occurrence[occurrence.length - 1].getEnd(), rs.getString(1), rs.getInt(2), rs
							.getDouble(3));
					result.add(new Annotation<TextPointer>(Integer.toString(property), pointer, ORIGINATOR, rs.getDouble(3), occurrence));
				}
			}
			rs.close();
		}
		return result;
	}
}
