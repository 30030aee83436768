/*
 * Builds, opens and deletes a Lucene index on disk that holds one document per literal value of
 * each ontology datatype property, and hands its searcher to KNNTokenClassification. train
 * rebuilds the index from the ontology and opens a searcher, load opens a searcher over an index
 * already at path, and reset deletes the directory. getModel returns null until train or load has
 * opened a searcher. The field name constants are shared with the classifier, so they must match
 * those the stored index was built with.
 */
package de.dfki.km.perspecting.obie.symbolization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Searcher;

public class KNNTokenClassificationModel implements

Model<Searcher>, OntologyBasedTrainable {

	final static String VALUE = "value";

	final static String PREDICATE = "predicate";

	final static String OBJECT = "object";

	/**
	 * Index directory, fixed at construction and used by train, load and reset.
	 */
	final String path;

	final static String BELIEF = "belief";

	final static String KEY = "key";

	private IndexSearcher searcher;

	private final Logger log = Logger.getLogger(KNNTokenClassificationModel.class.getName());

	private OntologySession ontology;

	public KNNTokenClassificationModel(String path) {
		this.path = path;
	}

	@Override
	public void train(OntologySession ontology) {
		this.ontology = ontology;
		Analyzer analyzer = new StandardAnalyzer();
		File f = new File(path);
		f.mkdirs();
		try {
			// The true flag creates a new index, replacing any existing one at path.
			IndexWriter iwriter = new IndexWriter(f, analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED);
			try {
				// Any exception while reading values is logged and ends the loop early. The writer
				// is still closed, and the searcher is opened over the documents added so far.
				for (Integer datatypePropertyIndex : ontology.getDatatypeProperties()) {
					ResultSet cursor = ontology.getSymbolValues(datatypePropertyIndex);
					try {
						while (cursor.next()) {
							Document d = new Document();
							// Result columns are read as 1 value text, 2 integer key and 3 belief.
							// Value, key, belief and predicate are stored only, and just the
							// trigrams are searchable.
							d.add(new Field(VALUE, cursor.getString(1), Field.Store.YES, Field.Index.NO));
							d.add(new Field(KEY, Integer.toString(cursor.getInt(2)), Field.Store.YES, Field.Index.NO));
							d.add(new Field(BELIEF, Double.toString(cursor.getDouble(3)), Field.Store.YES, Field.Index.NO));
							for (String ngram : getNGrams(cursor.getString(1), 3)) {
								d.add(new Field(OBJECT, ngram, Field.Store.YES, Field.Index.ANALYZED));
							}
							d.add(new Field(PREDICATE, datatypePropertyIndex.toString(), Field.Store.YES, Field.Index.NO));
							iwriter.addDocument(d);

						}
					} finally {
						cursor.close();
					}
				}
			} catch (Exception e) {
				ScoobieLogging.log("UNKNOWN", "UNKNOWN", e, log);
			}
			iwriter.close();
			searcher = new IndexSearcher(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the overlapping substrings of length n, so "paris" with 3 gives par, ari and ris;
	 * input shorter than n comes back whole as the only element. result[0] is preset to input for
	 * that short case and overwritten by the first n-gram otherwise.
	 */
	static String[] getNGrams(String input, int n) {
		String[] result = new String[n <= input.length() ? input.length() - n + 1 : 1];
		result[0] = input;
		for (int i = n - 1; i < input.length(); i++) {
			result[i + 1 - n] = input.substring(i + 1 - n, i + 1);
		}

		return result;
	}

	@Override
	public void load(OntologySession ontology) {
		this.ontology = ontology;
		try {
			this.searcher = new IndexSearcher(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset(OntologySession ontology) {
		this.ontology = ontology;
		File f = new File(path);
		try {
			// Only the files are deleted; the searcher field keeps whatever it held before.
			FileUtils.deleteDirectory(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Language getLanguage() {
		return Language.ALL;
	}

	@Override
	public Searcher getModel() {
		return searcher;
	}

	@Override
	public OntologySession getOntology() {
		return ontology;
	}

}
