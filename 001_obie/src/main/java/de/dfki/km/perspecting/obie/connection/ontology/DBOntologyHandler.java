/*
 * Reads and updates an ontology kept in relational tables, all through JDBC. The tables are
 * `index_resources` (URI to integer index), `index_literals` (literal text to index), `relations`
 * (subject/predicate/object triples between resources) and `symbols` (triples whose object is a
 * literal, with a belief and a type). Read queries share the single connection opened in the
 * constructor. Writes open a separate updateable connection and commit on it. Several collections
 * and counts are loaded lazily on first use and then cached. Many prepared statements are cached
 * in fields and reused, which is why most methods that touch them are `synchronized`. Methods
 * returning a `ResultSet` leave closing it to the caller.
 */
package de.dfki.km.perspecting.obie.connection.ontology;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.vocabulary.RDF;

/**
 * Plays both the session role and the model role: `getModel` hands back this same object, so both
 * views share the connection, caches and cached statements.
 */
public class DBOntologyHandler implements OntologySession, Model<OntologySession>
{

	private static final Logger				log	= Logger.getLogger(DBOntologyHandler.class.getName());

	/**
	 * Built once in the constructor as the config path, exactly one slash, then the session name.
	 */
	private String							sessionPath;

	private final String					session;

	/**
	 * Opened once per handler and never replaced; every read query and cached prepared statement
	 * belongs to it.
	 */
	private final Connection				connection;

	private final DBManager					dbmanager;

	/**
	 * Builds the session path first and then connects. If `getConnection` fails, the exception is
	 * logged and rethrown, so no handler is ever returned without a connection.
	 */
	public DBOntologyHandler(DBManager dbmanager, String session, String configPath) throws Exception
	{
		this.dbmanager = dbmanager;
		this.session = session;
		sessionPath = configPath;
		// Puts exactly one separator between the two parts: "conf" or "conf/" with session "s1"
		// both give "conf/s1".
		if (!sessionPath.endsWith("/"))
			sessionPath = sessionPath + "/";
		sessionPath += session;
		ScoobieLogging.log(session, DBOntologyHandler.class.getName(), "set session config path to: " + sessionPath, log);

		try
		{
			connection = this.dbmanager.getConnection(session);
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), "connected to database", log);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	@Override
	public String getSessionPath()
	{
		return sessionPath;
	}

	@Override
	public String getSession()
	{
		return session;
	}

	/**
	 * -1 means "not counted yet". Any real count, including 0, is cached after the first call and
	 * never refreshed.
	 */
	private int				numberOfURIs	= -1;

	/**
	 * Opens a fresh `Statement` for each call. Because of `closeOnCompletion`, that statement
	 * closes when the caller closes the returned `ResultSet`, so the caller owns cleanup. The
	 * `finally` logs timing and SQL even when execution throws. The time covers only execution,
	 * not reading the rows.
	 */
	private ResultSet executeQuery(String sql) throws Exception
	{
		long start = System.currentTimeMillis();
		try
		{

			Statement statement = connection.createStatement();
			statement.closeOnCompletion();
			return statement.executeQuery(sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, sql, log);
			throw e;
		}
		finally
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), "query took: " + (System.currentTimeMillis() - start), log,
					Level.FINE);
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), "query : " + sql, log, Level.FINEST);
		}
	}

	/**
	 * Runs an already-prepared and already-bound statement, and never closes it. Statements
	 * created per call with `closeOnCompletion` close together with their result set. Statements
	 * cached in fields stay open so they can be reused.
	 */
	private ResultSet executeQuery(PreparedStatement stmt, String sql) throws Exception
	{
		long start = System.currentTimeMillis();
		try
		{
			return stmt.executeQuery();
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, sql, log);
			throw e;
		}
		finally
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), "query took: " + (System.currentTimeMillis() - start), log,
					Level.FINE);
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), "query : " + sql, log, Level.FINEST);
		}
	}

	@Override
	public int getNumberOfURIs() throws Exception
	{
		// COUNT(*) always returns exactly one row, so the single `next()` is enough to read it.
		if (numberOfURIs == -1)
		{

			try
			{
				ResultSet rs = executeQuery("SELECT COUNT(*) FROM index_resources");
				rs.next();
				numberOfURIs = rs.getInt(1);
				rs.close();
			}
			catch (Exception e)
			{
				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;
			}
		}
		return numberOfURIs;
	}

	/**
	 * Sentinel and caching work the same as for `numberOfURIs`, but over the literal index table.
	 */
	private int	numberOfSymbols	= -1;

	@Override
	public int getNumberOfSymbols() throws Exception
	{
		if (numberOfSymbols == -1)
		{
			try
			{
				ResultSet rs = executeQuery("SELECT COUNT(*) FROM index_literals");
				rs.next();
				numberOfSymbols = rs.getInt(1);
				rs.close();
			}
			catch (Exception e)
			{
				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;
			}
		}
		return numberOfSymbols;
	}

	/**
	 * Distinct predicates used in `symbols`, i.e. properties whose objects are literals. An empty
	 * set means "not loaded", so if the table has no rows the query runs again on every call.
	 */
	final Set<Integer>	symbolProperties	= new TreeSet<Integer>();

	@Override
	public synchronized Collection<Integer> getDatatypeProperties() throws Exception
	{
		// Returns the live cached set, not a copy. Whatever a caller changes in it changes what
		// later callers and `getInstances` see.
		if (symbolProperties.isEmpty())
			try
			{
				ResultSet rs = executeQuery("SELECT DISTINCT symbols.predicate FROM symbols");

				while (rs.next())
					symbolProperties.add(rs.getInt(1));

				rs.close();
			}
			catch (Exception e)
			{
				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;
			}

		return symbolProperties;
	}

	/**
	 * Distinct objects of `rdf:type` triples, each listed once thanks to DISTINCT. Loaded on first
	 * call, like the other caches.
	 */
	final ArrayList<Integer>	classes	= new ArrayList<Integer>();

	@Override
	public synchronized Collection<Integer> getClasses() throws Exception
	{
		if (classes.isEmpty())
			try
			{
				// Joins against `index_resources` to match the predicate whose URI is `rdf:type`,
				// rather than looking the index up first. The URI text is spliced into the SQL
				// string.
				ResultSet rs = executeQuery("SELECT DISTINCT relations.object FROM relations, index_resources WHERE (relations.predicate = index_resources.index AND "
						+ "index_resources.uri = '" + RDF.type.toString() + "')");

				while (rs.next())
					classes.add(rs.getInt(1));

				rs.close();
			}
			catch (Exception e)
			{
				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;
			}

		return classes;
	}

	/**
	 * Distinct predicates of `relations`. These include `rdf:type` itself whenever type triples
	 * are stored there.
	 */
	final ArrayList<Integer>	objectProperties	= new ArrayList<Integer>();

	@Override
	public synchronized Collection<Integer> getRelations() throws Exception
	{
		if (objectProperties.isEmpty())
			try
			{
				ResultSet rs = executeQuery("SELECT DISTINCT relations.predicate FROM relations");

				while (rs.next())
					objectProperties.add(rs.getInt(1));

				rs.close();
			}
			catch (Exception e)
			{
				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;
			}

		return objectProperties;
	}

	/**
	 * Every resource index that is neither a class, a datatype property nor a relation predicate.
	 * Example: resources {1,…,6}, classes {2}, datatype properties {3}, relations {4} give
	 * {1,5,6}.
	 */
	final HashSet<Integer>	instances	= new HashSet<Integer>();

	@Override
	public synchronized Collection<Integer> getInstances() throws Exception
	{
		if (instances.isEmpty())
			try
			{
				ResultSet rs = executeQuery("SELECT DISTINCT index_resources.index FROM index_resources");

				while (rs.next())
					instances.add(rs.getInt(1));

				rs.close();
				// These calls may run their own first-time queries. The lock on `this` is
				// reentrant, so nesting them inside this synchronized method does not deadlock.
				instances.removeAll(getClasses());
				instances.removeAll(getDatatypeProperties());
				instances.removeAll(getRelations());
			}
			catch (Exception e)
			{
				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;
			}

		return instances;
	}

	/**
	 * For one datatype property, groups the literal values of belief 1.0 by the `rdf:type` object
	 * of their subjects, giving (type, count) rows. The `rdf:type` index is resolved first and
	 * spliced in as a number. If that URI is not indexed, `getIndividualIndex` throws before any
	 * query runs.
	 */
	@Override
	public ResultSet getDatatypePropertyCountByType(int datatypePropertyIndex) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT relations.object, COUNT(index_literals.index)"
					+ "FROM index_literals, symbols, relations WHERE (symbols.belief = 1.0 AND symbols.predicate = ? AND symbols.object = index_literals.index AND symbols.subject = relations.subject AND relations.predicate = "
					+ getIndividualIndex(RDF.type.toString()) + ") " + "GROUP BY relations.object";

			PreparedStatement stmtGetDatatypePropertyCountByType = connection.prepareStatement(sql);
			stmtGetDatatypePropertyCountByType.closeOnCompletion();

			stmtGetDatatypePropertyCountByType.setInt(1, datatypePropertyIndex);

			return executeQuery(stmtGetDatatypePropertyCountByType, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * One row per subject: how many distinct literal objects it holds. Subject-less `symbols`
	 * rows, such as those written by `insertNamedEntity`, are left out.
	 */
	@Override
	public ResultSet getInstancesByCountOfDatatypePropertyValues() throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT subject, COUNT(DISTINCT object)" + "FROM symbols WHERE (subject IS NOT NULL) " + "GROUP BY subject";

			PreparedStatement stmtGetInstancesByCountOfDatatypePropertyValues = connection.prepareStatement(sql);
			stmtGetInstancesByCountOfDatatypePropertyValues.closeOnCompletion();

			return executeQuery(stmtGetInstancesByCountOfDatatypePropertyValues, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Returns rows (literal, index, belief) for one property, only where belief is exactly 1.0,
	 * sorted by literal text. Closing the result set also closes its statement.
	 */
	@Override
	public ResultSet getDatatypePropertyValues(int datatypePropertyIndex) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief "
					+ "FROM index_literals, symbols WHERE (symbols.belief = 1.0 AND symbols.predicate = ? AND symbols.object = index_literals.index) "
					+ "ORDER BY index_literals.literal";

			PreparedStatement stmtGetDatatypePropertyValues = connection.prepareStatement(sql);
			stmtGetDatatypePropertyValues.closeOnCompletion();

			stmtGetDatatypePropertyValues.setInt(1, datatypePropertyIndex);

			return executeQuery(stmtGetDatatypePropertyValues, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * For each datatype property, the mean number of subjects per distinct literal value. Example:
	 * value A held by 3 subjects and value B by 1 gives count 2 and sum 4, so 2.0. A property with
	 * no subject rows gives 0 / 0.0, which is NaN. One prepared statement is rebound for each
	 * property and closed after the loop.
	 */
	@Override
	public HashMap<Integer, Double> getDatatypePropertyValuesDistribution() throws Exception
	{
		HashMap<Integer, Double> distribution = new HashMap<Integer, Double>();
		try
		{
			String sql = "SELECT symbols.object, COUNT(symbols.subject) FROM symbols "
					+ "WHERE (symbols.predicate = ? AND symbols.subject IS NOT NULL) " + "GROUP BY symbols.object";
			PreparedStatement stmt = connection.prepareStatement(sql);
			for (int property : getDatatypeProperties())
			{
				stmt.setInt(1, property);

				ResultSet rs = executeQuery(stmt, sql);
				int count = 0, sum = 0;
				while (rs.next())
				{
					count++;
					sum += rs.getInt(2);
				}

				rs.close();
				distribution.put(property, sum / ((double) (count)));
				// Writes each result to standard output. `getURI` adds one more query for each
				// property.
				System.out.println(getURI(property) + ": " + distribution.get(property));
			}
			stmt.close();

			return distribution;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Prepared once and reused. The `rdf:type` index is baked into its SQL text at first
	 * preparation.
	 */
	PreparedStatement	getEntropicTypeMetricStatement	= null;

	@Override
	public Map<Integer, Double> getEntropicTypeMetric() throws Exception
	{
		HashMap<Integer, Double> map = new HashMap<Integer, Double>();
		int rdftype = getIndividualIndex(RDF.type.toString());

		String sql1 = "SELECT relations.object, COUNT(relations.subject) FROM relations WHERE (relations.predicate = " + rdftype
				+ ") GROUP BY relations.object ORDER BY COUNT(relations.subject) DESC";

		if (getEntropicTypeMetricStatement == null)
			getEntropicTypeMetricStatement = connection.prepareStatement(sql1);

		ResultSet rs1 = executeQuery(getEntropicTypeMetricStatement, sql1);
		while (rs1.next())
		{
			map.put(rs1.getInt(1), rs1.getDouble(2));
			// The check runs after the insert, so the loop stops once the sixth type is stored.
			// Types are unique per row because of GROUP BY.
			if (map.size() > 5)
				break;
		}
		rs1.close();

		double max = 0;
		for (double v : map.values())
			if (v > max)
				max = v;

		// keep only types whose count relative to the largest one is below 1 and not under the number of types / max
		double threshold = map.size() / max;
		// Iterates over a copy because removing entries while walking the live key set would throw
		// `ConcurrentModificationException`.
		for (int key : new HashSet<Integer>(map.keySet()))
		{
			if (map.get(key) / max >= threshold && map.get(key) / max < 1)
			{
				map.put(key, map.get(key) / max);
			}
			else
				map.remove(key);

		}

		return map;
	}

	/**
	 * Scores each relation predicate with an averaged TF-IDF. TF is how many of a subject's
	 * outgoing triples use that predicate, divided by the subject's total. IDF is ln(1 + instances
	 * / subjects using the predicate). Example: 100 instances and 4 subjects each using it in 1 of
	 * their 2 triples gives 0.5 × ln 26 ≈ 1.63. Only the averaged TF-IDF is stored per predicate.
	 */
	@Override
	public HashMap<Integer, Double> getObjectPropertyValuesDistribution() throws Exception
	{

		HashMap<Integer, Double> avgTFIDFMap = new HashMap<Integer, Double>();
		HashMap<Integer, Integer> termCountSum = new HashMap<Integer, Integer>();
		try
		{
			// Total outgoing triple count for each subject: the TF denominator. Every subject
			// found later for a single predicate also appears here, so the lookup below is never
			// null.
			String sql1 = "SELECT relations.subject, COUNT(relations.object) FROM relations GROUP BY relations.subject";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);

			ResultSet rs1 = executeQuery(stmt1, sql1);
			while (rs1.next())
			{
				termCountSum.put(rs1.getInt(1), rs1.getInt(2));
			}
			rs1.close();
			stmt1.close();

			String sql = "SELECT relations.subject, COUNT(relations.object) FROM relations WHERE (relations.predicate = ?) GROUP BY relations.subject";
			PreparedStatement stmt = connection.prepareStatement(sql);

			// `getRelations` includes `rdf:type`, so type triples are scored too. One statement is
			// rebound for each predicate and closed after the loop.
			for (int i : getRelations())
			{
				HashMap<Integer, Integer> taMap = new HashMap<Integer, Integer>();
				stmt.setInt(1, i);
				ResultSet rs = executeQuery(stmt, sql);
				while (rs.next())
				{
					taMap.put(rs.getInt(1), rs.getInt(2));
				}
				rs.close();

				double avgTFIDF = 0;
				double avgTF = 0;
				double avgIDF = 0;
				for (Map.Entry<Integer, Integer> e : taMap.entrySet())
				{
					// `getInstances` is cached after its first call, so calling it for every entry
					// costs no further queries.
					avgTFIDF += (e.getValue() / (double) termCountSum.get(e.getKey())) * Math.log(1 + (getInstances().size() / (double) taMap.size()));
					avgTF += (e.getValue() / (double) termCountSum.get(e.getKey()));
					avgIDF += ((double) taMap.size() / getInstances().size());
				}
				// A predicate with no subjects leaves `taMap` empty, and 0 / 0 makes its score
				// NaN.
				avgTFIDF /= taMap.size();
				avgTF /= taMap.size();
				avgIDF /= taMap.size();
				avgTFIDFMap.put(i, avgTFIDF);
			}
			stmt.close();

			return avgTFIDFMap;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Same output as the single-property variant, restricted to subjects that have some
	 * `relations` row whose object is `rdfType`. The predicate of that row is not tested, so it
	 * need not be `rdf:type`.
	 */
	@Override
	public ResultSet getDatatypePropertyValues(int datatypePropertyIndex, int rdfType) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief "
					+ "FROM index_literals, symbols, relations " + "WHERE (symbols.belief = 1.0 AND symbols.predicate = ? AND symbols.object = index_literals.index "
					+ "AND symbols.subject = relations.subject AND relations.object = ?) " + "ORDER BY index_literals.literal";

			PreparedStatement stmtGetTypedDatatypePropertyValues = connection.prepareStatement(sql);
			stmtGetTypedDatatypePropertyValues.closeOnCompletion();

			stmtGetTypedDatatypePropertyValues.setInt(1, datatypePropertyIndex);
			stmtGetTypedDatatypePropertyValues.setInt(2, rdfType);

			return executeQuery(stmtGetTypedDatatypePropertyValues, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Like `getDatatypePropertyValues`, but with no belief filter, so lower-belief entries are
	 * included as well.
	 */
	@Override
	public ResultSet getSymbolValues(int datatypePropertyIndex) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief "
					+ "FROM index_literals, symbols WHERE (symbols.predicate = ? AND symbols.object = index_literals.index) " + "ORDER BY index_literals.literal";

			PreparedStatement stmtGetSymbolValues = connection.prepareStatement(sql);
			stmtGetSymbolValues.closeOnCompletion();

			stmtGetSymbolValues.setInt(1, datatypePropertyIndex);

			return executeQuery(stmtGetSymbolValues, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Returns only the literal text column, for values containing at least one space (multi-word
	 * phrases). Results are restricted by the same any-predicate `relations.object` join as the
	 * typed values query.
	 */
	@Override
	public ResultSet getPhraseValues(int datatypePropertyIndex, int typeIndex) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT index_literals.literal "
					+ "FROM index_literals, symbols, relations  WHERE (symbols.predicate = ? AND symbols.object = index_literals.index AND symbols.subject = relations.subject AND relations.object = ? AND LOCATE(' ', index_literals.literal) > 0) "
					+ "ORDER BY index_literals.literal";

			PreparedStatement stmtGetPhraseValues = connection.prepareStatement(sql);
			stmtGetPhraseValues.closeOnCompletion();

			stmtGetPhraseValues.setInt(1, datatypePropertyIndex);
			stmtGetPhraseValues.setInt(2, typeIndex);

			return executeQuery(stmtGetPhraseValues, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Only rows with belief below 1.0, such as those stored through `insertNamedEntity`. Columns
	 * match `getDatatypePropertyValues`.
	 */
	@Override
	public ResultSet getNamedEntities(int datatypePropertyIndex) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief "
					+ "FROM index_literals, symbols WHERE (symbols.belief < 1.0 AND symbols.predicate = ? AND symbols.object = index_literals.index) "
					+ "ORDER BY index_literals.literal";

			PreparedStatement stmtGetNamedEntities = connection.prepareStatement(sql);
			stmtGetNamedEntities.closeOnCompletion();

			stmtGetNamedEntities.setInt(1, datatypePropertyIndex);

			return executeQuery(stmtGetNamedEntities, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Returns the distinct `symbols.predicate` values under which this exact literal text occurs
	 * for subjects linked to `typeIndex`. The literal is bound as a parameter, so an exact string
	 * match is needed.
	 */
	@Override
	public ResultSet getLiteralTypes(String literal, int typeIndex) throws Exception
	{
		try
		{
			String sql = "SELECT DISTINCT symbols.predicate FROM index_literals, symbols, relations WHERE (index_literals.literal = ? AND symbols.object = index_literals.index AND symbols.subject = relations.subject AND relations.object = ?)";

			PreparedStatement stmtGetLiteralTypes = connection.prepareStatement(sql);
			stmtGetLiteralTypes.closeOnCompletion();

			stmtGetLiteralTypes.setString(1, literal);
			stmtGetLiteralTypes.setInt(2, typeIndex);

			return executeQuery(stmtGetLiteralTypes, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Builds one placeholder per language, joined by OR. For ["en","de"] the filter is two
	 * `map_language.language = ?` terms. Those bind to parameters 1 and 2, and the property binds
	 * to 3. `prefixes` is pasted into the SQL as a boolean condition, so it must be valid SQL over
	 * these tables. An empty string drops that clause.
	 */
	@Override
	public ResultSet getDatatypePropertyValues(int datatypePropertyIndex, String[] languages, String prefixes) throws Exception
	{
		try
		{
			StringBuilder languageFilter = new StringBuilder();
			int lIndex = 0;
			for (String l : languages)
			{
				languageFilter.append(" map_language.language = ?");
				lIndex++;
				if (lIndex < languages.length)
					languageFilter.append(" OR ");
			}

			String query;
			if (prefixes.length() > 0)
				query = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief FROM index_literals, map_language, symbols "
						+ "WHERE ( symbols.belief = 1.0 AND (" + languageFilter + ") AND symbols.predicate = ? AND symbols.object = index_literals.index "
						+ "AND index_literals.index = map_language.index AND (" + prefixes + ")) " + "ORDER BY index_literals.literal";
			else
				query = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief FROM index_literals, map_language, symbols "
						+ "WHERE ( symbols.belief = 1.0 AND (" + languageFilter + ") AND symbols.predicate = ? AND symbols.object = index_literals.index "
						+ "AND index_literals.index = map_language.index ) " + "ORDER BY index_literals.literal";

			PreparedStatement stmtGetDatatypePropertyValues = connection.prepareStatement(query);
			stmtGetDatatypePropertyValues.closeOnCompletion();

			// language parameters come first, followed by the property
			int parameter = 1;
			for (String l : languages)
				stmtGetDatatypePropertyValues.setString(parameter++, l);

			stmtGetDatatypePropertyValues.setInt(parameter, datatypePropertyIndex);

			return executeQuery(stmtGetDatatypePropertyValues, query);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Same as `getNamedEntities(int)`, plus an optional SQL condition `prefixes` inserted
	 * verbatim. An empty string means no extra condition. Only the property is bound as a
	 * parameter.
	 */
	@Override
	public ResultSet getNamedEntities(int datatypePropertyIndex, String prefixes) throws Exception
	{
		try
		{
			String query;
			if (prefixes.length() > 0)
				query = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief FROM index_literals, symbols "
						+ "WHERE ( symbols.belief < 1.0 AND symbols.predicate = ? AND symbols.object = index_literals.index AND (" + prefixes
						+ ")) ORDER BY index_literals.literal";
			else
				query = "SELECT DISTINCT index_literals.literal, index_literals.index, symbols.belief FROM index_literals, symbols "
						+ "WHERE ( symbols.belief < 1.0 AND symbols.predicate = ? AND symbols.object = index_literals.index ) "
						+ "ORDER BY index_literals.literal";

			PreparedStatement stmtGetNamedEntities = connection.prepareStatement(query);
			stmtGetNamedEntities.closeOnCompletion();

			stmtGetNamedEntities.setInt(1, datatypePropertyIndex);

			return executeQuery(stmtGetNamedEntities, query);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Shared across calls. Its bound parameter is instance state, so only one thread may bind and
	 * execute at a time.
	 */
	private PreparedStatement	stmtGetSymbolsValues	= null;

	/**
	 * Collects the text of every literal attached to the instance, under any predicate and any
	 * belief. There is no DISTINCT, so a value stored twice is returned twice.
	 */
	@Override
	public synchronized Collection<String> getSymbolsValues(int instance) throws Exception
	{

		Collection<String> result = new ArrayList<String>();
		String sql = "SELECT index_literals.literal FROM index_literals, symbols WHERE (symbols.subject = ? AND index_literals.index = symbols.object)";
		try
		{

			if (stmtGetSymbolsValues == null)
				stmtGetSymbolsValues = connection.prepareStatement(sql);

			stmtGetSymbolsValues.setInt(1, instance);

			ResultSet rs = executeQuery(stmtGetSymbolsValues, sql);

			while (rs.next())
				result.add(rs.getString(1));

			rs.close();

			return result;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Finds subjects that hold any of the given literal indices, optionally only those with a
	 * `relations` object in `instanceTypes`. It returns subject → `BitSet` of the matched literal
	 * indices. The keys and types are written into the SQL as integers. An empty `literalKeys`
	 * returns an empty map without querying.
	 */
	@Override
	public TreeMap<Integer, BitSet> getInstanceCandidates(Collection<Integer> literalKeys, Map<Integer, Integer> cardinalities, Set<Integer> instanceTypes)
			throws Exception
	{
		TreeMap<Integer, BitSet> candidates = new TreeMap<Integer, BitSet>();

		StringBuilder literalFilter = new StringBuilder();
		try
		{
			int lIndex = 0;
			for (int l : literalKeys)
			{
				literalFilter.append(" symbols.object = " + l);
				lIndex++;
				if (lIndex < literalKeys.size())
					literalFilter.append(" OR ");
			}
			if (literalFilter.length() == 0)
				return candidates;

			String query;
			// With types {3} and keys [7, 9] the filter becomes "( symbols.object = 7 OR
			// symbols.object = 9) AND symbols.subject = relations.subject AND ( relations.object =
			// 3 )". Any predicate of that `relations` row matches.
			if (instanceTypes == null || instanceTypes.isEmpty())
				query = "SELECT DISTINCT symbols.subject, symbols.object FROM symbols" + " WHERE (" + literalFilter + ")";
			else
			{
				if (instanceTypes != null && !instanceTypes.isEmpty())
					literalFilter.insert(0, "(").append(") AND symbols.subject = relations.subject AND (");
				lIndex = 0;
				for (int l : instanceTypes)
				{
					literalFilter.append(" relations.object = " + l);
					lIndex++;
					if (lIndex < instanceTypes.size())
						literalFilter.append(" OR ");
					else
						literalFilter.append(" ) ");
				}
				query = "SELECT DISTINCT symbols.subject, symbols.object FROM symbols, relations " + "WHERE ( " + literalFilter + ")";

			}
			PreparedStatement stmtGetInstanceCandidates = connection.prepareStatement(query);
			stmtGetInstanceCandidates.closeOnCompletion();

			ResultSet rs = executeQuery(stmtGetInstanceCandidates, query);

			// `cardinalities` belongs to the caller and is changed in place: each literal's count
			// goes up once for every distinct (subject, literal) row. Across several calls the
			// counts keep adding up, so the map must be non-null and mutable.
			while (rs.next())
			{
				int subject = rs.getInt(1);
				BitSet set = candidates.get(subject);
				if (set == null)
				{
					set = new BitSet();
					candidates.put(subject, set);
				}
				set.set(rs.getInt(2));
				Integer c = cardinalities.get(rs.getInt(2));
				if (c == null)
					c = 0;

				cardinalities.put(rs.getInt(2), ++c);
			}

			rs.close();

			return candidates;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Reused lookup statement for literal text → index. It is bound under the method's lock.
	 */
	private PreparedStatement	stmtGetLiteralIndex	= null;

	/**
	 * Returns the index of the exact literal text, taking the first row if there are several. If
	 * none is found, it throws rather than returning the -1 sentinel, so callers never see -1.
	 */
	@Override
	public synchronized int getSymbolIndex(String literal) throws Exception
	{
		ResultSet rs = null;
		int result = -1;
		try
		{
			String sql = "SELECT index_literals.index FROM index_literals WHERE (index_literals.literal = ?)";
			if (stmtGetLiteralIndex == null)
				stmtGetLiteralIndex = connection.prepareStatement(sql);

			stmtGetLiteralIndex.setString(1, literal);

			rs = executeQuery(stmtGetLiteralIndex, sql);

			if (rs.next())
				result = rs.getInt(1);

			rs.close();

			if (result == -1)
			{
				Exception e = new Exception("literal: " + literal + " is not indexed");

				ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
				throw e;

			}

			return result;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetURI	= null;

	/**
	 * Reverse of `getIndividualIndex`: index → URI. It throws when the index is absent, so a null
	 * result never reaches the caller.
	 */
	@Override
	public synchronized String getURI(int index) throws Exception
	{
		ResultSet rs = null;
		String result = null;
		try
		{
			String sql = "SELECT index_resources.uri FROM index_resources WHERE (index_resources.index = ?)";
			if (stmtGetURI == null)
				stmtGetURI = connection.prepareStatement(sql);

			stmtGetURI.setInt(1, index);
			rs = executeQuery(stmtGetURI, sql);

			if (rs.next())
				result = rs.getString(1);

			rs.close();

			if (result == null)
				throw new Exception("URI with index: " + index + " is not indexed");

			return result;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetLiteral	= null;

	/**
	 * Index → literal text through a cached statement. It throws when no row has that index.
	 */
	@Override
	public synchronized String getSymbol(int index) throws Exception
	{
		ResultSet rs = null;
		String result = null;
		try
		{
			String sql = "SELECT index_literals.literal FROM index_literals WHERE (index_literals.index = ?)";

			if (stmtGetLiteral == null)
				stmtGetLiteral = connection.prepareStatement(sql);

			stmtGetLiteral.setInt(1, index);

			rs = executeQuery(stmtGetLiteral, sql);

			if (rs.next())
				result = rs.getString(1);

			if (result == null)
				throw new Exception("Literal with index: " + index + " is not indexed");

			return result;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	PreparedStatement	stmtGetUriIndex	= null;

	/**
	 * URI → index, read by column name `index`. Most type-aware methods call it for `rdf:type`, so
	 * an ontology without that URI makes all of them throw.
	 */
	@Override
	public synchronized int getIndividualIndex(String uri) throws Exception
	{
		ResultSet rs = null;
		int result = -1;
		try
		{

			String sql = "SELECT index_resources.index FROM index_resources WHERE (index_resources.uri = ?)";

			if (stmtGetUriIndex == null)
				stmtGetUriIndex = connection.prepareStatement(sql);

			stmtGetUriIndex.setString(1, uri);
			rs = executeQuery(stmtGetUriIndex, sql);

			if (rs.next())
				result = rs.getInt("index");

			rs.close();

			if (result == -1)
				throw new Exception("uri: " + uri + " is not indexed");

			return result;

		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Joins `relations` three times. TRIPLE is any triple. STYPE is the `rdf:type` of TRIPLE's
	 * subject. OTYPE shares STYPE's predicate, which forces it to be the `rdf:type` of TRIPLE's
	 * object. Example: (a, p, b) with a of type C and b of type D gives {C: {p: {D}}}. Untyped
	 * subjects or objects add nothing.
	 */
	public synchronized HashMap<Integer, HashMap<Integer, HashSet<Integer>>> getObjectPropertySignatures() throws Exception
	{
		try
		{
			HashMap<Integer, HashMap<Integer, HashSet<Integer>>> signatures = new HashMap<Integer, HashMap<Integer, HashSet<Integer>>>();

			String query = "SELECT DISTINCT STYPE.object AS domain, TRIPLE.predicate AS objectproperty, OTYPE.object AS range FROM relations TRIPLE, relations STYPE, relations OTYPE "
					+ " WHERE (STYPE.subject = TRIPLE.subject AND STYPE.predicate = ? AND " + "OTYPE.predicate = STYPE.predicate AND OTYPE.subject = TRIPLE.object)";
			PreparedStatement getSignatures = connection.prepareStatement(query);
			getSignatures.closeOnCompletion();

			getSignatures.setInt(1, getIndividualIndex(RDF.type.toString()));

			ResultSet rs = executeQuery(getSignatures, query);

			while (rs.next())
			{
				int domain = rs.getInt(1);
				int property = rs.getInt(2);
				int range = rs.getInt(3);

				HashMap<Integer, HashSet<Integer>> po = signatures.get(domain);
				if (po == null)
				{
					po = new HashMap<Integer, HashSet<Integer>>();
					signatures.put(domain, po);
				}

				HashSet<Integer> o = po.get(property);
				if (o == null)
				{
					o = new HashSet<Integer>();
					po.put(property, o);
				}

				o.add(range);
			}

			rs.close();

			return signatures;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetRelations	= null;

	/**
	 * Loads the whole `relations` table into memory as subject → `BitSet` of objects, merging all
	 * predicates including `rdf:type`.
	 */
	public synchronized Map<Integer, BitSet> getFirstOrderMolecules() throws Exception
	{
		try
		{
			Map<Integer, BitSet> molecules = new HashMap<Integer, BitSet>();

			String sql = "SELECT relations.subject, relations.object FROM relations";
			if (stmtGetRelations == null)
				stmtGetRelations = connection.prepareStatement(sql);

			ResultSet rs = executeQuery(stmtGetRelations, sql);

			while (rs.next())
			{
				int subject = rs.getInt(1);
				int object = rs.getInt(2);

				BitSet molecule = molecules.get(subject);

				if (molecule == null)
				{
					molecule = new BitSet();
					molecules.put(subject, molecule);
				}

				molecule.set(object);
			}

			rs.close();

			return molecules;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetSecondOrderRelations	= null;

	/**
	 * Literal indices held by more than one distinct subject, with that subject count. The
	 * plain-statement helper closes its statement when the caller closes the result.
	 */
	@Override
	public synchronized ResultSet getAmbigiousLiterals() throws Exception
	{
		try
		{
			String innerSQL = "SELECT A.object, COUNT(DISTINCT A.subject) FROM symbols A GROUP BY A.object HAVING COUNT(DISTINCT A.subject) > 1";

			return executeQuery(innerSQL);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * For subjects holding the given literal, returns (subject, related object, literal) for each
	 * relation whose object itself has `symbols` rows, ordered by subject. The statement is
	 * cached, and re-executing a JDBC statement closes its previous result set. A caller must
	 * therefore finish reading before calling this again.
	 */
	@Override
	public synchronized ResultSet getSecondOrderMolecules(int literalIndex) throws Exception

	{
		try
		{
			String sql = "SELECT DISTINCT relations.subject, relations.object, A.object "
					+ "FROM relations, symbols A, symbols B "
					+ "WHERE (relations.subject = A.subject AND A.object = ? AND relations.object = B.subject) ORDER BY relations.subject";
			if (stmtGetSecondOrderRelations == null)
				stmtGetSecondOrderRelations = connection.prepareStatement(sql);

			stmtGetSecondOrderRelations.setInt(1, literalIndex);

			return executeQuery(stmtGetSecondOrderRelations, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetPOSecondOrderRelations	= null;

	/**
	 * Finds triangles: A = (s, predicate, o), B = (s, q, m) and C = (m, r, o). Each row holds A's
	 * predicate, object and subject, B's predicate, then C's subject and predicate, ordered by A's
	 * object. The same cached-statement rule applies: a new call closes the previous result.
	 */
	@Override
	public synchronized ResultSet getPOGraphPatternsSecondOrderMolecules(int predicate) throws Exception
	{
		try
		{
			String sql = "SELECT A.predicate, A.object, A.subject, B.predicate, C.subject, C.predicate  FROM relations A, relations B, relations C "
					+ "WHERE  (A.predicate = ? AND B.subject = A.subject AND B.object = C.subject AND C.object = A.object) ORDER BY A.object";
			if (stmtGetPOSecondOrderRelations == null)
				stmtGetPOSecondOrderRelations = connection.prepareStatement(sql);

			stmtGetPOSecondOrderRelations.setInt(1, predicate);

			return executeQuery(stmtGetPOSecondOrderRelations, sql);
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetOutgoingRelations	= null;

	/**
	 * `relation` -1 means "any predicate" and delegates to the one-argument form. Otherwise it
	 * returns a `BitSet` of the objects linked from `instance` by that predicate.
	 */
	@Override
	public synchronized BitSet getOutgoingRelations(int instance, int relation) throws Exception
	{
		try
		{
			if (relation == -1)
				return getOutgoingRelations(instance);

			BitSet s = new BitSet();
			String sql = "SELECT relations.object FROM relations WHERE (relations.subject = ? AND relations.predicate = ?)";
			if (stmtGetOutgoingRelations == null)
				stmtGetOutgoingRelations = connection.prepareStatement(sql);

			stmtGetOutgoingRelations.setInt(1, instance);
			stmtGetOutgoingRelations.setInt(2, relation);

			ResultSet rs = executeQuery(stmtGetOutgoingRelations, sql);

			while (rs.next())
				s.set(rs.getInt(1));

			rs.close();

			return s;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetAllOutgoingRelations	= null;

	/**
	 * Objects of every triple whose subject is `instance`, with all predicates merged.
	 */
	@Override
	public synchronized BitSet getOutgoingRelations(int instance) throws Exception
	{
		try
		{
			BitSet s = new BitSet();
			String sql = "SELECT relations.object FROM relations WHERE (relations.subject = ?)";
			if (stmtGetAllOutgoingRelations == null)
				stmtGetAllOutgoingRelations = connection.prepareStatement(sql);

			stmtGetAllOutgoingRelations.setInt(1, instance);

			ResultSet rs = executeQuery(stmtGetAllOutgoingRelations, sql);

			while (rs.next())
				s.set(rs.getInt(1));

			rs.close();

			return s;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetIncomingRelations	= null;

	/**
	 * Mirror of `getOutgoingRelations`: `BitSet` of subjects pointing at `instance`. -1 again
	 * means any predicate.
	 */
	@Override
	public synchronized BitSet getIncomingRelations(int instance, int relation) throws Exception
	{
		try
		{
			if (relation == -1)
				return getIncomingRelations(instance);

			BitSet s = new BitSet();
			String sql = "SELECT relations.subject FROM relations WHERE (relations.object = ? AND relations.predicate = ?)";
			if (stmtGetIncomingRelations == null)
				stmtGetIncomingRelations = connection.prepareStatement(sql);

			stmtGetIncomingRelations.setInt(1, instance);
			stmtGetIncomingRelations.setInt(2, relation);

			ResultSet rs = executeQuery(stmtGetIncomingRelations, sql);

			while (rs.next())
				s.set(rs.getInt(1));

			rs.close();

			return s;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	private PreparedStatement	stmtGetAllIncomingRelations	= null;

	@Override
	public synchronized BitSet getIncomingRelations(int instance) throws Exception
	{

		try
		{
			BitSet s = new BitSet();
			String sql = "SELECT relations.subject FROM relations WHERE (relations.object = ?)";
			if (stmtGetAllIncomingRelations == null)
				stmtGetAllIncomingRelations = connection.prepareStatement(sql);

			stmtGetAllIncomingRelations.setInt(1, instance);
			ResultSet rs = executeQuery(stmtGetAllIncomingRelations, sql);

			while (rs.next())
				s.set(rs.getInt(1));

			rs.close();

			return s;
		}
		catch (Exception e)
		{
			ScoobieLogging.log(session, DBOntologyHandler.class.getName(), e, log);
			throw e;
		}
	}

	/**
	 * Cached `rdf:type` index, resolved on first use. It stays -1 only until the first successful
	 * lookup.
	 */
	int	typeIndex	= -1;

	@Override
	public Collection<Integer> getTypesForInstance(int instanceIndex) throws Exception
	{
		if (typeIndex == -1)
			typeIndex = getIndividualIndex(RDF.type.toString());

		BitSet types = getOutgoingRelations(instanceIndex, typeIndex);

		HashSet<Integer> typeSet = new HashSet<Integer>();
		// Standard `nextSetBit` walk. It stops when `nextSetBit` returns -1, after the highest set
		// bit.
		for (int object = types.nextSetBit(0); object != -1; object = types.nextSetBit(object + 1))
			typeSet.add(object);

		return typeSet;
	}

	PreparedStatement	pstmtGetEntityTypes	= null;

	/**
	 * Reads the type stored on subject-less `symbols` rows for this literal. If several rows
	 * exist, the loop keeps the last one read. If there are none, it returns -1.
	 */
	@Override
	public int getEntityTypes(int literalIndex) throws Exception
	{
		Connection conn = dbmanager.getUpdateableConnection(getSession());

		String sql = "SELECT symbols.type FROM symbols WHERE (symbols.object = ? AND symbols.subject IS NULL) ";
		if (pstmtGetEntityTypes == null)
			pstmtGetEntityTypes = conn.prepareStatement(sql);

		pstmtGetEntityTypes.setInt(1, literalIndex);

		ResultSet rs = executeQuery(pstmtGetEntityTypes, sql);

		int type = -1;
		while (rs.next())
			type = rs.getInt(1);

		rs.close();
		conn.close();

		return type;
	}

	/**
	 * Stores one subject-less `symbols` row per literal with the given property, belief and type.
	 * Every literal must already be indexed, or `getSymbolIndex` throws. The commit happens once,
	 * after all rows. The statement and connection are closed in `finally` even when a lookup or
	 * insert fails.
	 */
	@Override
	public void insertNamedEntity(List<String> literals, int type, int property, double belief) throws Exception
	{
		Connection conn = dbmanager.getUpdateableConnection(getSession());
		PreparedStatement pstmt1 = conn
				.prepareStatement("INSERT INTO symbols (symbols.subject, symbols.predicate, symbols.object, symbols.belief, symbols.type) VALUES (?, ?, ?, ?, ?) ");

		try
		{
			for (String literal : literals)
			{
				int key = getSymbolIndex(literal);

				pstmt1.setNull(1, java.sql.Types.INTEGER);
				pstmt1.setInt(2, property);
				pstmt1.setInt(3, key);
				pstmt1.setDouble(4, belief);
				// The integer type is bound as a double. `getEntityTypes` reads it back with
				// `getInt`.
				pstmt1.setDouble(5, type);

				pstmt1.executeUpdate();
				ScoobieLogging.log("TRAINING", "TRAINING", "<>  " + property + " " + key + " " + belief, log, Level.FINEST);
			}
			conn.commit();
		}
		finally
		{
			pstmt1.close();
			conn.close();
		}

	}

	/**
	 * For each literal with more than one subject-less, below-1.0 belief row, deletes its rows
	 * whose belief is under the highest. Example: beliefs 0.4 and 0.7 → the 0.4 row goes and 0.7
	 * stays. Ties at the maximum all stay. The DELETE does not test the subject, so any row of
	 * that literal below the maximum is removed.
	 */
	@Override
	public void cleanupNamedEntityResults() throws Exception
	{
		Connection conn = dbmanager.getConnection(getSession());
		String sql = "SELECT symbols.object, MAX(symbols.belief) FROM symbols WHERE (symbols.belief < 1.0 AND symbols.subject IS NULL) "
				+ "GROUP BY symbols.object HAVING COUNT(belief) > 1";
		PreparedStatement pstmt1 = conn.prepareStatement(sql);
		ResultSet rs = executeQuery(pstmt1, sql);

		// Groups are read on the read connection while deletes go through a second, updateable
		// connection. All deletes are committed together after the loop.
		Connection conn2 = dbmanager.getUpdateableConnection(getSession());
		String sql2 = "DELETE FROM symbols WHERE (symbols.object = ? AND symbols.belief < ?)";
		PreparedStatement pstmt2 = conn2.prepareStatement(sql2);
		int deletedTriples = 0;
		while (rs.next())
		{
			int literalIndex = rs.getInt(1);
			double belief = rs.getDouble(2);
			pstmt2.setInt(1, literalIndex);
			pstmt2.setDouble(2, belief);
			deletedTriples += pstmt2.executeUpdate();
		}
		ScoobieLogging.log("TRAINING", "TRAINING", "Cleaned up " + deletedTriples + " triples", log);
		pstmt1.close();
		rs.close();
		pstmt2.close();
		conn2.commit();
		conn2.close();

	}

	/**
	 * Always reports `Language.ALL`. Language filtering is done only through the explicit
	 * `languages` argument of `getDatatypePropertyValues`.
	 */
	@Override
	public Language getLanguage()
	{
		return Language.ALL;
	}

	@Override
	public OntologySession getModel()
	{
		return this;
	}
}
