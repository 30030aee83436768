/*
 * Resolves ambiguity between instances recognized from the same symbols. Instances with a URI
 * index are grouped by their symbols. For each group with more than one candidate, a Lucene query
 * asks which candidate's indexed support best matches the URIs of all other instances in the
 * document. The winner is kept with a raised belief and the losing candidates are dropped. Groups
 * where nothing scores stay as they are. Every other instance passes through unchanged, in its
 * original order.
 */
package de.dfki.km.perspecting.obie.instantiation;

import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Instantiation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.InstanceDisambiguation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Chooses among instances recognized from the same symbols the one whose indexed support (its
 * related resources) best matches the other instances recognized in the document.
 */
public class TFIDFInstanceDisambiguation implements InstanceDisambiguation {

  private static final String SUBJECT = "subject";
  private static final String SUPPORT = "support";
  private final Logger log = Logger.getLogger(TFIDFInstanceDisambiguation.class.getName());

  @Override
  public List<Instantiation> analyseDiscourse(List<Instantiation> instances, Model<?> model) throws Exception {
    TFIDFInstanceDisambiguationModel m = (TFIDFInstanceDisambiguationModel) model;
    String session = m.getOntology() == null ? "UNKNOWN" : m.getOntology().getSession();
    Searcher searcher = m.getModel();
    // Without a trained searcher the result is a copy of the input, so callers always get a new
    // list.
    if (searcher == null) {
      ScoobieLogging.log(session, TFIDFInstanceDisambiguation.class.getName(),
          "disambiguation model is not trained, instances stay as they are", log);
      return new ArrayList<Instantiation>(instances);
    }

    try {
      // Groups of instances recognized from the same symbols, in the order of their first member.
      Map<Set<String>, List<Instantiation>> groups = new LinkedHashMap<Set<String>, List<Instantiation>>();
      for (Instantiation instance : instances) {
        // Instances without a URI index or without symbols are never grouped, so they are always
        // kept.
        if (instance.getUri() >= 0 && instance.getSymbols() != null) {
          Set<String> key = symbolKey(instance.getSymbols());
          List<Instantiation> group = groups.get(key);
          if (group == null) {
            group = new ArrayList<Instantiation>();
            groups.put(key, group);
          }
          group.add(instance);
        }
      }

      // What each ambiguous instance becomes: the best candidate with raised belief, or null
      // for the candidates that lost.
      Map<Instantiation, Instantiation> chosen = new HashMap<Instantiation, Instantiation>();
      for (List<Instantiation> group : groups.values()) {
        // A group of one is not ambiguous and is never ranked.
        if (group.size() > 1) {
          rank(group, instances, searcher, chosen);
        }
      }

      List<Instantiation> result = new ArrayList<Instantiation>();
      for (Instantiation instance : instances) {
        // An instance with no entry was never ranked and stays as it is. An entry mapped to null
        // marks a losing candidate, which is dropped.
        if (!chosen.containsKey(instance)) {
          result.add(instance);
        } else if (chosen.get(instance) != null) {
          result.add(chosen.get(instance));
        }
      }
      return result;
    } catch (Exception e) {
      ScoobieLogging.log(session, TFIDFInstanceDisambiguation.class.getName(), e, log);
      throw e;
    }
  }

  /**
   * The literal indices of the symbols, or their spans where they point at no literal.
   */
  private Set<String> symbolKey(Annotation<TextPointer>[] symbols) {
    // The TreeSet makes the key independent of the order of the symbols. The "l" and "s" prefixes
    // keep literal indices apart from spans: literal 12 gives "l12", and a span from 3 to 8 with
    // no literal gives "s3-8".
    Set<String> key = new TreeSet<String>();
    for (Annotation<TextPointer> symbol : symbols) {
      TextPointer pointer = symbol.getValue();
      if (pointer.getData() >= 0) {
        key.add("l" + pointer.getData());
      } else {
        key.add("s" + pointer.getA() + "-" + pointer.getB());
      }
    }
    return key;
  }

  /**
   * Scores the candidates of one group against the other instances; when none scores, the group
   * stays unchanged.
   */
  private void rank(List<Instantiation> group, List<Instantiation> instances, Searcher searcher,
                    Map<Instantiation, Instantiation> chosen) throws Exception {
    Set<Integer> candidates = new HashSet<Integer>();
    for (Instantiation candidate : group) {
      candidates.add(candidate.getUri());
    }

    // The context consists of the URIs of all other instances in the document, each counted once,
    // and excludes the group's own candidates so they cannot vote for themselves.
    Set<Integer> others = new TreeSet<Integer>();
    for (Instantiation instance : instances) {
      if (instance.getUri() >= 0 && !candidates.contains(instance.getUri())) {
        others.add(instance.getUri());
      }
    }
    if (others.isEmpty()) {
      return;
    }

    // The maximum clause count is a static Lucene setting, so raising it affects every
    // BooleanQuery built afterwards, not just this one.
    if (others.size() > BooleanQuery.getMaxClauseCount()) {
      BooleanQuery.setMaxClauseCount(others.size());
    }
    BooleanQuery query = new BooleanQuery();
    for (int uri : others) {
      query.add(new TermQuery(new Term(SUPPORT, String.valueOf(uri))), BooleanClause.Occur.SHOULD);
    }

    // A subject may have several documents (one per ambiguous literal): its best one counts.
    Map<Integer, Float> scores = new HashMap<Integer, Float>();
    TopDocs hits = searcher.search(query, null, 100);
    // If the first 100 hits are not all of them, the search is repeated with the total count, so
    // no candidate's document is missed.
    if (hits.totalHits > hits.scoreDocs.length) {
      hits = searcher.search(query, null, hits.totalHits);
    }
    for (ScoreDoc hit : hits.scoreDocs) {
      int subject = Integer.parseInt(searcher.doc(hit.doc).get(SUBJECT));
      // Hits arrive in descending score order, so the first hit seen for a subject is its best
      // one. The loop stops once every candidate has a score.
      if (candidates.contains(subject) && !scores.containsKey(subject)) {
        scores.put(subject, hit.score);
        if (scores.size() == candidates.size()) {
          break;
        }
      }
    }

    double sum = 0;
    for (float score : scores.values()) {
      sum += score;
    }
    // No positive score means no evidence, so the group is left unchanged.
    if (sum <= 0) {
      return;
    }

    Instantiation best = null;
    for (Instantiation candidate : group) {
      Float score = scores.get(candidate.getUri());
      // The comparison is strict, so on a tie the candidate that comes first in the group wins.
      if (score != null && (best == null || score > scores.get(best.getUri()))) {
        best = candidate;
      }
    }
    for (Instantiation candidate : group) {
      chosen.put(candidate, null);
    }
    double normalized = scores.get(best.getUri()) / sum;
    // The winner's share of the total score is combined with its belief as a probabilistic
    // disjunction. With scores 3 and 1 (sum 4), the share is 0.75, and a belief of 0.4 becomes 0.4
    // + 0.6 * 0.75 = 0.85.
    double belief = best.getBelief() + (1 - best.getBelief()) * normalized;
    chosen.put(best, new Instantiation(best.getSymbols(), belief, best.getUri()));
  }
}
