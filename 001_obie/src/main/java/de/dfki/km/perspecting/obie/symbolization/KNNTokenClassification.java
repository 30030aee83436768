/*
 * Labels text spans with ontology datatype properties by nearest-neighbour lookup in a Lucene
 * index of known literal values. classifySymbols finds tokens not covered by content symbols,
 * structured symbols or named entities. It first tries each noun phrase holding such a token
 * through classifyPhrase, then sends each token still uncovered through classifyToken. Both
 * helpers turn the text into an OR query over its character trigrams, take the top K hits and mix
 * each hit's stored belief with a Dice similarity to the text. Results are then reduced to one
 * annotation per value and type.
 */
package de.dfki.km.perspecting.obie.symbolization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.workflow.tasks.SymbolClassification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

import uk.ac.shef.wit.simmetrics.similaritymetrics.DiceSimilarity;
import uk.ac.shef.wit.simmetrics.tokenisers.TokeniserQGram3;

public class KNNTokenClassification implements

SymbolClassification {

	private final Logger log = Logger.getLogger(KNNTokenClassification.class.getName());

	/**
	 * At most this many index hits are fetched per query, in descending Lucene score order.
	 */
	private static final int K = 5;

	/**
	 * Dice similarity over character trigrams, compared between a stored index value and the
	 * lowercased query text; shared by every call.
	 */
	private static final DiceSimilarity dice = new DiceSimilarity(new TokeniserQGram3());

	@Override
	public List<Annotation<TextPointer>> classifySymbols(List<Annotation<TextPointer>> contentSymbols, List<Annotation<TextPointer>> structuredSymbols, List<Annotation<TextPointer>> namedEntities,

	List<Annotation<TextPointer>> nounPhrases, OntologySession ontology, FilterContext filter, Model<?> model) throws Exception {

		// The model must be a KNNTokenClassificationModel that has been trained or loaded, since
		// its getModel returns the IndexSearcher and stays null until then.
		IndexSearcher searcher = (IndexSearcher) model.getModel();

		// compute noun phrases
		Set<Annotation<TextPointer>> phrases = new HashSet<Annotation<TextPointer>>();
		// Tokens covered by any of the three given symbol lists; only noun phrases with at least
		// one token outside this set are classified.
		Set<Token> labeledTokens = new HashSet<Token>();
		// Tokens of such noun phrases that no symbol covers; tokens later covered by a phrase
		// result are removed, so they are not classified twice.
		Set<Token> unlabeledTokens = new HashSet<Token>();
		List<Annotation<TextPointer>> classifiedSymbols = new ArrayList<Annotation<TextPointer>>();
		for (Annotation<TextPointer> symbol : contentSymbols) {
			for (Token t : symbol.getTokens()) {
				labeledTokens.add(t);
			}
		}
		for (Annotation<TextPointer> symbol : structuredSymbols) {
			for (Token t : symbol.getTokens()) {
				labeledTokens.add(t);
			}
		}
		for (Annotation<TextPointer> symbol : namedEntities) {
			for (Token t : symbol.getTokens()) {
				labeledTokens.add(t);
			}
		}

		for (Annotation<TextPointer> phrase : nounPhrases) {
			boolean incomplete = false;
			for (Token t : phrase.getTokens()) {
				boolean isNotLabeled = !labeledTokens.contains(t);
				// A phrase is queued if any one of its tokens is unlabeled, even when the others
				// are labeled.
				incomplete |= isNotLabeled;
				if (isNotLabeled) {
					unlabeledTokens.add(t);
				}
			}

			if (incomplete) {
				phrases.add(phrase);
			}
		}

		for (Annotation<TextPointer> phrase : phrases) {
			BooleanQuery query = new BooleanQuery();
			String string = phrase.asPhrase().toLowerCase();
			String[] trigrams = KNNTokenClassificationModel.getNGrams(string, 3);

			// Each trigram becomes one SHOULD clause, so a phrase with as many trigrams as the
			// Lucene clause limit, or more, is skipped with a warning rather than exceeding the
			// limit.
			if (trigrams.length < BooleanQuery.getMaxClauseCount()) {
				for (String ngram : trigrams) {
					query.add(new TermQuery(new Term(KNNTokenClassificationModel.OBJECT, ngram)), BooleanClause.Occur.SHOULD);
				}
				List<Annotation<TextPointer>> cp = classifyPhrase(query, searcher, string, phrase);
				// Every token of a phrase that produced an annotation counts as covered, including
				// tokens that were already labeled.
				for (Annotation<TextPointer> a : cp) {
					for (Token t : a.getTokens()) {
						unlabeledTokens.remove(t);
					}
				}
				classifiedSymbols.addAll(cp);
			} else {
				log.warning("Too much 3-grams from phrase: \n" + phrase);
			}

		}

		// Only unlabeled tokens that no phrase result covered reach the token classifier.
		for (Token t : unlabeledTokens) {
			BooleanQuery query = new BooleanQuery();
			String string = t.toString().toLowerCase();
			String[] trigrams = KNNTokenClassificationModel.getNGrams(string, 3);

			if (trigrams.length < BooleanQuery.getMaxClauseCount()) {
				for (String ngram : trigrams) {
					query.add(new TermQuery(new Term(KNNTokenClassificationModel.OBJECT, ngram)), BooleanClause.Occur.SHOULD);
				}

				classifiedSymbols.addAll(classifyToken(query, searcher, string, t));
			} else {
				log.warning("Too much 3-grams from token: \n" + t);
			}
		}

		HashMap<String, Annotation<TextPointer>> bestByValueAndType = new HashMap<String, Annotation<TextPointer>>();
		// Iterates over a copy because losing annotations are removed from classifiedSymbols
		// inside the loop. For a repeated key the higher belief wins; on equal belief the earlier
		// annotation stays, so beliefs 0.8 then 0.8 keep the first.
		for (Annotation<TextPointer> a : new ArrayList<Annotation<TextPointer>>(classifiedSymbols)) {
			String k = a.getValue().getData() + " " + a.getType();
			Annotation<TextPointer> d = bestByValueAndType.get(k);
			if (d == null) {
				bestByValueAndType.put(k, a);
			} else {
				if (d.getBelief() < a.getBelief()) {
					classifiedSymbols.remove(d);
					bestByValueAndType.put(k, a);
				} else {
					classifiedSymbols.remove(a);
				}
			}
		}
		return classifiedSymbols;

	}

	/**
	 * A predicate is judged only by its first, highest-ranked hit, since later hits with the same
	 * predicate are skipped. A strong hit yields an annotation with the hit's key; weaker hits
	 * only vote, and the top-voted predicates get fallback annotations.
	 */
	public List<Annotation<TextPointer>> classifyToken(BooleanQuery query, IndexSearcher searcher, String string, Token t) throws Exception {
		TopDocs docs = searcher.search(query, null, K);
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		List<Annotation<TextPointer>> result = new ArrayList<Annotation<TextPointer>>();
		double maxBelief = 0;
		double maxScore = 0;
		HashSet<Integer> properties = new HashSet<Integer>();

		for (ScoreDoc doc : docs.scoreDocs) {
			String value = searcher.doc(doc.doc).get(KNNTokenClassificationModel.VALUE);
			int key = Integer.parseInt(searcher.doc(doc.doc).get(KNNTokenClassificationModel.KEY));
			int predicate = Integer.parseInt(searcher.doc(doc.doc).get(KNNTokenClassificationModel.PREDICATE));
			double belief = Double.parseDouble(searcher.doc(doc.doc).get(KNNTokenClassificationModel.BELIEF));
			double score = dice.getSimilarity(value, string);
			// Maxima are taken over all K hits, including those skipped below, and feed the
			// fallback belief.
			if (belief > maxBelief) {
				maxBelief = belief;
			}
			if (score > maxScore) {
				maxScore = score;
			}
			if (properties.contains(predicate)) {
				continue;
			}

			// Strong match: belief 0.9 and similarity 0.8 sum to 1.7, so belief becomes 0.6 and
			// then 0.6 + 0.4 * 0.8 = 0.92.
			if (belief + score >= 1.5) {
				// we restrict confidence to occurrence of the property
				belief = belief * 2 / 3d;
				// here we take the value similarity to recompute the belief
				belief += (1 - belief) * score;

				result.add(new Annotation<TextPointer>(searcher.doc(doc.doc).get(KNNTokenClassificationModel.PREDICATE), new TextPointer(t.getStart(), t.getEnd(), string, key, belief), getClass().getName(),
						belief, -1, t));
			}

			else if (belief + score >= 1) {
				// we restrict confidence to occurrence of the property
				belief = belief * 2 / 3d;
				// A weaker match, with a sum from 1 up to 1.5, only casts a vote for its
				// predicate.
				Integer count = map.get(predicate);
				if (count == null) {
					count = 0;
				}
				map.put(predicate, count + 1);
			}

			properties.add(predicate);
		}

		// The properties set is reused to collect the predicates with the highest vote count.
		// Because each predicate is counted at most once above, every count is 1, and all voted
		// predicates tie.
		properties.clear();
		Map.Entry<Integer, Integer> max = null;
		for (Map.Entry<Integer, Integer> e : map.entrySet()) {
			if (max == null || e.getValue() > max.getValue()) {
				max = e;
				properties.clear();
				properties.add(e.getKey());
			} else if (e.getValue() == max.getValue()) {
				properties.add(e.getKey());
			}
		}
		// Fallback annotations get key -1 and a belief built from the best belief and the best
		// similarity, which may come from different hits: 0.6 and 0.5 give 0.4 + 0.6 * 0.5 = 0.7.
		for (int p : properties) {
			// we restrict confidence to occurrence of the property
			double belief = maxBelief * 2 / 3d;
			// here we take the value similarity to recompute the belief
			belief += (1 - belief) * maxScore;
			result.add(new Annotation<TextPointer>(Integer.toString(p), new TextPointer(t.getStart(), t.getEnd(), string, -1, belief), getClass().getName(), belief, -1, t));
		}
		return result;
	}

	/**
	 * Unlike classifyToken, this requires belief plus similarity strictly above 1.5, keeps every
	 * qualifying hit even when predicates repeat, and has no vote fallback. Each annotation spans
	 * the whole noun phrase, carries all its tokens and stores the matched index value rather than
	 * the phrase text.
	 */
	public List<Annotation<TextPointer>> classifyPhrase(BooleanQuery query, IndexSearcher searcher, String phrase, Annotation<TextPointer> nounPhrase) throws Exception {
		List<Annotation<TextPointer>> result = new ArrayList<Annotation<TextPointer>>();

		TopDocs docs = searcher.search(query, null, K);

		for (ScoreDoc doc : docs.scoreDocs) {
			String value = searcher.doc(doc.doc).get(KNNTokenClassificationModel.VALUE);
			int key = Integer.parseInt(searcher.doc(doc.doc).get(KNNTokenClassificationModel.KEY));
			double belief = Double.parseDouble(searcher.doc(doc.doc).get(KNNTokenClassificationModel.BELIEF));
			double score = dice.getSimilarity(value, phrase);
			if (belief + score > 1.5) {
				// we restrict confidence to occurrence of the property
				belief = belief * 2 / 3d;
				// here we take the value similarity to recompute the belief
				belief += (1 - belief) * score;

				result.add(new Annotation<TextPointer>(searcher.doc(doc.doc).get(KNNTokenClassificationModel.PREDICATE), new TextPointer(nounPhrase.getValue().getA(), nounPhrase.getValue().getB(), value,
						key, belief), getClass().getName(), belief, -1, nounPhrase.getTokens()));
			}
		}
		return result;
	}
}
