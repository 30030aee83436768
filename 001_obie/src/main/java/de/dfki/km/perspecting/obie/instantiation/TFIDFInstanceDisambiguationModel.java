/*
 * Builds and opens a Lucene index used to tell apart instances that share a literal. train asks
 * the database handler for ambiguous literals and, for each one, walks rows of subject and
 * related-index pairs. Consecutive rows with the same subject are grouped into one document, which
 * holds the stored subject and one analyzed support field per distinct positive index. Documents
 * with more than two supports are written. After commit and close, a searcher is opened on the
 * same path and returned by getModel. load opens an existing index, and reset deletes its
 * directory.
 */
package de.dfki.km.perspecting.obie.instantiation;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.connection.ontology.DBOntologyHandler;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Searcher;

public class TFIDFInstanceDisambiguationModel implements Model<Searcher>, OntologyBasedTrainable {

  private String path;
  private IndexSearcher searcher;
  private OntologySession ontology;
  private static final String SUBJECT = "subject";
  private static final String SUPPORT = "support";
  private final Logger log = Logger.getLogger(TFIDFInstanceDisambiguationModel.class.getName());
  
  public TFIDFInstanceDisambiguationModel(String path) {
    this.path = path;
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
  public void train(OntologySession ontology) throws Exception {
    this.ontology = ontology; 
    Analyzer analyzer = new WhitespaceAnalyzer();

    File f = new File(path);
    f.mkdir();
    // The create flag set to true replaces any index already at this path.
    IndexWriter iwriter = new IndexWriter(f, analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED);
    iwriter.setRAMBufferSizeMB(100);
    // At most 100 terms per field are indexed.
    iwriter.setMaxFieldLength(100);

    // A placeholder document; the first subject row finds the set empty, so the placeholder is
    // never written.
    Document document = new Document();
    ScoobieLogging.log("UNKNOWN", "TRAINING", "Searching for ambigious literals.", log);
    // The session must be a DBOntologyHandler, otherwise this cast fails.
    ResultSet rs1 = ((DBOntologyHandler)ontology).getAmbigiousLiterals();
    while (rs1.next()) {
      int literal = rs1.getInt(1);
      ScoobieLogging.log("UNKNOWN", "TRAINING", "Indexing " + rs1.getInt(2) + " ambigious instances for literal " + ontology.getSymbol(literal), log);
      ResultSet rs = ((DBOntologyHandler)ontology).getSecondOrderMolecules(literal);
      HashSet<Integer> set = new HashSet<Integer>();
      // -1 marks that no subject has been seen yet. Grouping relies on rows for the same subject
      // arriving consecutively; otherwise one subject is split across several documents.
      int currentSubject = -1;
      while (rs.next()) {
        int subject = rs.getInt(1);
        if (currentSubject != subject) {
          // More than two distinct supports are required, and the subject itself counts as one of
          // them when its index is positive.
          if (set.size() > 2) {
            iwriter.addDocument(document);
          }
          set.clear();
          document = new Document();

          document.add(new Field(SUBJECT, String.valueOf(subject),
                            Field.Store.YES, Field.Index.NO));

          addInstanceFeature(document, set, subject);
          currentSubject = subject;
        }

        addInstanceFeature(document, set, rs.getInt(2));
      }
      // index the document of the last subject as well
      if (set.size() > 2) {
        iwriter.addDocument(document);
      }
      rs.close();
    }
    rs1.close();
    iwriter.commit();
    iwriter.close();

    // Opens a searcher over the freshly committed index.
    searcher = new IndexSearcher(path);
  }

  private void addInstanceFeature(Document document, HashSet<Integer> set, int index) throws Exception{
    // Indices of zero or below are ignored, and set.add skips duplicates so each support is added
    // once.
    if (index > 0 && set.add(index)){
      document.add(new Field(SUPPORT, String.valueOf(index), Field.Store.YES, Field.Index.ANALYZED));
    }
  }

  @Override
  public void load(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    searcher = new IndexSearcher(path);
  }

  @Override
  public void reset(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    File f = new File(path);
    // After deletion, train must run again before load can open an index at this path.
    FileUtils.deleteDirectory(f);
  }

  @Override
  public OntologySession getOntology() {
    return ontology;
  }
}
