/*
 * Learns, for every object property, how often each predicate pair (B, C) closes a triangle with
 * it. The counts are divided by the property's number of triangles, so each property's path
 * frequencies sum to 1. train writes the map to disk with Java serialization, load reads it back
 * (or starts empty when no file exists), and reset deletes the file and clears the map. All three
 * remember the ontology, which GraphPatternBasedFactSelection takes from getOntology for its path
 * checks.
 */
package de.dfki.km.perspecting.obie.contextualization;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Per object property p, the two-step paths "B C" (s B m, m C o) that close a triangle with a
 * triple (s p o) of the ontology, with their relative frequency among p's triangles. Kept in
 * gpfs/patterns.dat under the session folder.
 */
public class GraphPatternBasedFactSelectionModel implements Model<Map<Integer, Map<String, Double>>>, OntologyBasedTrainable {

  private final Logger log = Logger.getLogger(GraphPatternBasedFactSelectionModel.class.getName());
  private OntologySession ontology;
  private HashMap<Integer, Map<String, Double>> patterns = new HashMap<Integer, Map<String, Double>>();

  private File file(OntologySession ontology) {
    return new File(ontology.getSessionPath() + "/gpfs/patterns.dat");
  }

  @Override
  public void train(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    HashMap<Integer, Map<String, Double>> learnt = new HashMap<Integer, Map<String, Double>>();
    try {
      // Properties without triangles get no entry, so fact selection finds no paths for them and
      // leaves their facts unchanged.
      for (int p : ontology.getRelations()) {
        Map<String, Double> paths = new HashMap<String, Double>();
        int triangles = 0;
        ResultSet rs = ontology.getPOGraphPatternsSecondOrderMolecules(p);
        while (rs.next()) {
          // columns: A.predicate, A.object, A.subject, B.predicate, C.subject, C.predicate
          String path = rs.getInt(4) + " " + rs.getInt(6);
          Double count = paths.get(path);
          paths.put(path, count == null ? 1d : count + 1);
          triangles++;
        }
        rs.close();
        if (triangles > 0) {
          for (Map.Entry<String, Double> e : paths.entrySet()) {
            // For example, if three of a property's four triangles use the path "7 9" and one uses
            // "7 5", the frequencies become 0.75 and 0.25.
            e.setValue(e.getValue() / triangles);
          }
          learnt.put(p, paths);
        }
      }

      File f = file(ontology);
      // Creates the gpfs folder under the session path if it does not exist yet.
      f.getParentFile().mkdirs();
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
      try {
        out.writeObject(learnt);
      } finally {
        out.close();
      }
      // The patterns in memory are replaced only after the file has been written, so a failed
      // training keeps the previous patterns.
      patterns = learnt;
      ScoobieLogging.log(ontology.getSession(), GraphPatternBasedFactSelectionModel.class.getName(),
          "learnt graph patterns of " + learnt.size() + " object properties", log);
    } catch (Exception e) {
      ScoobieLogging.log(ontology.getSession(), GraphPatternBasedFactSelectionModel.class.getName(), e, log);
      throw e;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void load(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    File f = file(ontology);
    // A session that was never trained loads as an empty map, which leaves every fact unchanged.
    if (!f.exists()) {
      patterns = new HashMap<Integer, Map<String, Double>>();
      return;
    }
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
    try {
      // The file must hold the HashMap that train serialized; anything else fails here with a
      // ClassCastException or a deserialization error.
      patterns = (HashMap<Integer, Map<String, Double>>) in.readObject();
    } finally {
      in.close();
    }
  }

  @Override
  public void reset(OntologySession ontology) throws Exception {
    this.ontology = ontology;
    file(ontology).delete();
    patterns = new HashMap<Integer, Map<String, Double>>();
  }

  @Override
  public OntologySession getOntology() {
    return ontology;
  }

  @Override
  public Map<Integer, Map<String, Double>> getModel() {
    return patterns;
  }

  @Override
  public Language getLanguage() {
    return Language.ALL;
  }
}
