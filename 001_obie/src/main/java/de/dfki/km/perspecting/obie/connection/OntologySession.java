/*
 * Defines the session's view of an indexed ontology, in which resources and literal symbols are
 * addressed by integer indices. Counts, index and URI lookups return plain values, while larger
 * queries return JDBC ResultSets that the callers in this document step through and close
 * themselves. Relation lookups return BitSets, whose set bits are instance indices. The session
 * name and session folder let models label their log messages and store files next to the
 * ontology.
 */
package de.dfki.km.perspecting.obie.connection;

import java.sql.ResultSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The indexed ontology of a session: resources and literals by index, and the queries the tasks
 * rest on.
 */
public interface OntologySession
{
	/**
	 * Models build their file paths under this folder, e.g. GraphPatternBasedFactSelectionModel
	 * writes gpfs/patterns.dat here.
	 */
	public String getSessionPath();

	/**
	 * Callers pass this value as the label of their log messages.
	 */
	public String getSession();

	public int getNumberOfURIs() throws Exception;

	public int getNumberOfSymbols() throws Exception;

	public Collection<Integer> getDatatypeProperties() throws Exception;

	public Collection<Integer> getClasses() throws Exception;

	/**
	 * Graph pattern training iterates these indices as the object properties whose triangles it
	 * counts.
	 */
	public Collection<Integer> getRelations() throws Exception;

	public Collection<Integer> getInstances() throws Exception;

	public ResultSet getDatatypePropertyCountByType(int datatypePropertyIndex) throws Exception;

	public ResultSet getInstancesByCountOfDatatypePropertyValues() throws Exception;

	public ResultSet getDatatypePropertyValues(int datatypePropertyIndex) throws Exception;

	public HashMap<Integer, Double> getDatatypePropertyValuesDistribution() throws Exception;

	public Map<Integer, Double> getEntropicTypeMetric() throws Exception;

	public HashMap<Integer, Double> getObjectPropertyValuesDistribution() throws Exception;

	public ResultSet getDatatypePropertyValues(int datatypePropertyIndex, int rdfType) throws Exception;

	public ResultSet getSymbolValues(int datatypePropertyIndex) throws Exception;

	public ResultSet getPhraseValues(int datatypePropertyIndex, int typeIndex) throws Exception;

	public ResultSet getNamedEntities(int datatypePropertyIndex) throws Exception;

	public ResultSet getLiteralTypes(String literal, int typeIndex) throws Exception;

	public ResultSet getDatatypePropertyValues(int datatypePropertyIndex, String[] languages, String prefixes) throws Exception;

	public ResultSet getNamedEntities(int datatypePropertyIndex, String prefixes) throws Exception;

	public Collection<String> getSymbolsValues(int instance) throws Exception;

	public TreeMap<Integer, BitSet> getInstanceCandidates(Collection<Integer> literalKeys, Map<Integer, Integer> cardinalities, Set<Integer> instanceTypes) throws Exception;

	public int getSymbolIndex(String literal) throws Exception;

	public String getURI(int index) throws Exception;

	public String getSymbol(int index) throws Exception;

	public int getIndividualIndex(String uri) throws Exception;

	public ResultSet getAmbigiousLiterals() throws Exception;

	public ResultSet getSecondOrderMolecules(int literalIndex) throws Exception;

	/**
	 * GraphPatternBasedFactSelectionModel reads one row per triangle of the given predicate,
	 * taking column 4 as the first step's predicate and column 6 as the second step's.
	 */
	public ResultSet getPOGraphPatternsSecondOrderMolecules(int predicate) throws Exception;

	/**
	 * GraphPatternBasedFactSelection reads the set bits as the instances that the instance reaches
	 * through relation, and tests a single target with get(o).
	 */
	public BitSet getOutgoingRelations(int instance, int relation) throws Exception;

	public BitSet getOutgoingRelations(int instance) throws Exception;

	public BitSet getIncomingRelations(int instance, int relation) throws Exception;

	public BitSet getIncomingRelations(int instance) throws Exception;

	public Collection<Integer> getTypesForInstance(int instanceIndex) throws Exception;

	public int getEntityTypes(int literalIndex) throws Exception;

	public void insertNamedEntity(List<String> literals, int type, int property, double belief) throws Exception;

	public void cleanupNamedEntityResults() throws Exception;
}
