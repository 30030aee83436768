package de.dfki.km.perspecting.obie.symbolization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.RegexSymbolPattern;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.workflow.tasks.StructuredEntityRecognition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

/**
 * Recognize structured entities based on regular expressions, defined by typical text patterns.
 */
public class RegularStructuredEntityRecognition implements StructuredEntityRecognition
{

	/**
	 * A single pool is shared by all calls. Threads are created on demand and reused.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * Look for specific regular expressions (describing text patterns) in the underlying text,
	 * which correspond to structured entities (e.g. Dates, Times, IDs ...).
	 */
	public List<Annotation<TextPointer>> recognizeStructuredEntities(List<Token> tokens, final FilterContext filter, Model<?> model) throws Exception
	{
		List<Annotation<TextPointer>> result = new ArrayList<Annotation<TextPointer>>();
		// The early return is needed because the source text is taken from the first token.
		if (tokens.isEmpty())
		{
			return result;
		}
		Collection<RegexSymbolPattern> patterns = (Collection<RegexSymbolPattern>) model.getModel();
		final OntologySession ontology = ((OntologyBasedTrainable)model).getOntology();
		// All tokens are assumed to share this source text, since match offsets refer to it.
		final String text = tokens.get(0).getSource();
		
		List<Future<List<Annotation<TextPointer>>>> futures = new ArrayList<Future<List<Annotation<TextPointer>>>>();
		for (final RegexSymbolPattern regex : patterns)
		{
			
			// A pattern runs when the datatype property filter is empty or when any of its
			// properties appears in the index filter.
			boolean rel = filter.getDatatypePropertyFilter().isEmpty();
			Set<Integer> keys = regex.getProperties().keySet();
			for (int key: filter.getDatatypePropertyIndexFilter())
			{
				rel |= keys.contains(key);
			}
			
			
			if (rel)
			{
				Callable<List<Annotation<TextPointer>>> callable = new Callable<List<Annotation<TextPointer>>>()
				{
	
					public List<Annotation<TextPointer>> call() throws Exception
					{
						return matchPatterns(tokens, regex, text, ontology);
					}
				};
				futures.add(pool.submit(callable));
			}
			
			
		}
		
		// Results are collected in submission order, so the output follows pattern order. get
		// blocks and rethrows any task failure.
		for (Future<List<Annotation<TextPointer>>> future : futures)
		{
			result.addAll(future.get());
		}
				
		
		return result;

	}

	private List<Annotation<TextPointer>> matchPatterns(final List<Token> tokens, final RegexSymbolPattern regex, final String text, final OntologySession ontology) throws Exception
	{
		List<Annotation<TextPointer>> result = new ArrayList<Annotation<TextPointer>>();
		Matcher matcher = regex.getRegex().matcher(text);
		// One token iterator is shared across all matches. Since find returns matches in
		// increasing start order, each token scan resumes at the token that ended the previous one,
		// which requires the tokens to be sorted by offset.
		ListIterator<Token> iter = tokens.listIterator();
		ArrayList<Token> tokenList = new ArrayList<Token>();
		while (matcher.find())
		{
			int start = matcher.start();
			int end = matcher.end();
			TextPointer pair = new TextPointer(start, end, text);
			Token t = null;
			// Advances to the first token starting at or after the match start. If there is none,
			// t ends as the last token.
			while (iter.hasNext())
			{
				t = iter.next();
				if (!iter.hasNext() || t.getStart() >= start)
				{
					break;
				}
			}
            // Collects tokens that end at or before the match end.
            while ((t != null) && (t.getEnd() <= end))
			{
				tokenList.add(t);
				if (!iter.hasNext())
				{
					break;
				}
				t = iter.next();
			}
			// The token that ended the collection is handed back, since the next match may start at it.
			if ((t != null) && (t.getEnd() > end))
				iter.previous();
            
			for (Integer property: regex.getProperties().keySet())
			{
				// Adds one annotation per pattern property, scored with that property's value. The
				// token array is copied here because tokenList is reused.
				result.add(new Annotation<TextPointer>(Integer.toString(property), pair, RegularStructuredEntityRecognition.class.getName(), regex.getProperties().get(property), -1, tokenList.toArray(new Token[tokenList.size()])));
			}
			// Clearing is required because the same list collects tokens for the next match.
			tokenList.clear();
		}
		return result;
	}

}
