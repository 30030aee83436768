/*
 * Builds a per-session database from RDF dump files. preprocess cleans the session name, then init
 * creates the database from a bundled SQL schema and a session folder, unpacking a bundled archive
 * into the folder only when the folder is new. indexRDFData then parses the triples into files and
 * bulk-imports them into temporary tables. From those it fills index tables for resources and
 * literals, fills relation and symbol tables keyed by those indexes, and drops the temporary
 * tables. The session and sessionPath fields set at the start are read by every later step, so
 * preprocess must run first; each step opens and closes its own connection from DBManager.
 */
package de.dfki.km.perspecting.obie.connection.ontology;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBSessionDataPreprocessor {
	
	private static final Logger log = Logger.getLogger(DBSessionDataPreprocessor.class.getName());
	
	/**
	 * Set in init to configPath with a trailing slash plus the cleaned session name, e.g. "conf"
	 * and "my_session" give "conf/my_session".
	 */
	private String sessionPath;
	/**
	 * Session name after every non-word character is replaced; it is also the database name passed
	 * to DBManager.
	 */
	private String session;
	
	private String configPath;
	
	private final DBManager dbManager;
	
	/**
	 * 
	 * @param dbManager
	 * @param configPath
	 */
	public DBSessionDataPreprocessor(DBManager dbManager, String configPath) {
		
		this.dbManager = dbManager;
		this.configPath = configPath;
		
	}
	
	/**
	 * 
	 * @param input
	 * @param sessionConfigPath
	 */
	private void decompressDefaultSession(InputStream input, String sessionConfigPath) {
		
		// Chunk size used both for reading entry bytes and as the output buffer size.
		int BUFFER = 2048;
	
		try {
			 
			BufferedOutputStream dest = null;
			 
	 		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(input));
	 		ZipEntry entry;
	 		
	 		// Entries are handled in archive order; a file entry is written under
	 		// sessionConfigPath and its parent directory must already exist, from the session
	 		// folder or an earlier directory entry, or opening the output fails.
	 		while((entry = zis.getNextEntry()) != null) {
	 			int count;
	 			byte data[] = new byte[BUFFER];
	 			
	 			// write files
	 			if(entry.isDirectory()) {
	 				
	 				File directory = new File(sessionConfigPath +"/"+entry.getName());
	 				directory.mkdir();
	 				
	 			}
	 			else {
	 				FileOutputStream fos = new FileOutputStream(sessionConfigPath+"/"+entry.getName());
	 	 			dest = new BufferedOutputStream(fos,BUFFER);
	 	 			
	 	 			// read returns -1 at the end of the current entry, not the whole archive, so
	 	 			// the loop copies exactly one entry.
	 	 			while ((count = zis.read(data, 0, BUFFER)) != -1) {
	 	 				dest.write(data,0,count);
	 	            }
	 	 			dest.flush();
	 	 			dest.close();
	 	 		}
	        }
	 		
	 		zis.close();
	 		 
	 	} catch(Exception e) {
	 		// Any failure is printed and swallowed, so later entries are skipped but init still
	 		// continues with indexing.
	 		e.printStackTrace();
	 	}
		
	}
	
	/**
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		
		this.sessionPath = configPath;
		
		// Adds the separator only when missing, so "conf" and "conf/" both lead to
		// "conf/<session>".
		if(!sessionPath.endsWith("/")) sessionPath = sessionPath + "/";
		sessionPath = sessionPath + session;
		
		//create database
		createDatabase();
		// create folder structure
		initFolderStructure();
	}
	
	/**
	 * Creates the database
	 * @throws Exception 
	 */
	private void createDatabase() throws Exception {
		
		// The database must exist before a connection to it can be requested.
		dbManager.createDatabase(session);
		Connection connection = dbManager.getUpdateableConnection(session);
		Statement statement = connection.createStatement();
		
		// Loaded from the classpath relative to this class's package.
		InputStream in = DBSessionDataPreprocessor.class.getResourceAsStream("dbscheme.sql");
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		String line = reader.readLine();
		while(line != null) {
			builder.append(line);
			builder.append("\n");
			line = reader.readLine();
		}
		
		reader.close();
		in.close();

		String sqlBatch = builder.toString();
		// Statements are separated by a semicolon at the end of a line; a semicolon mid-line stays
		// inside its statement, and split drops the empty trailing piece after the final ";\n".
		for(String sql : sqlBatch.split(";\n")) {
			statement.addBatch(sql);
		}
		
		statement.executeBatch();
		statement.close();
		System.out.println("Created scheme: "+connection.getCatalog());
		connection.close();

	}
	
	private void initFolderStructure() throws IOException {
		
		// mkdirs returns true only if the folder was created now, so an existing session folder
		// keeps its contents and the default archive is not unpacked over it.
		if (new File(sessionPath).mkdirs()) {
			log.info("created folder "+sessionPath);
			
			decompressDefaultSession(DBSessionDataPreprocessor.class.getResourceAsStream("session.zip"), sessionPath);
			log.info("created default session in " + sessionPath);
			 
		} else {
			log.info("Folder "+sessionPath+" already exists.");
		}
		
	}
	
	/**
	 * 
	 * @throws Exception
	 */
	public void preprocess(String[] datasets, String mimeType, String session, String absoluteBaseURI) throws Exception {
		
		// Replaces each non-word character, e.g. "my-session.v2" becomes "my_session_v2".
		this.session = session.replaceAll("\\W", "_");
		
		init();
		log.info("Analysing hierarchies in ontology.");
		indexRDFData(datasets,mimeType, absoluteBaseURI);
		
	}
	
	/**
	 * @param instanceBases
	 * @param instanceBaseMimeType
	 * @param absoluteBaseURI
	 * @throws Exception 
	 */
	private void indexRDFData(String[] instanceBases, String instanceBaseMimeType, String absoluteBaseURI) throws Exception {

		System.out.print("Parsing RDF dump files: ... ");
		long start = System.currentTimeMillis();
		RDFTripleParser parser = new RDFTripleParser();
		// The parser writes the intermediate files under sessionPath and returns them as File
		// fields of the stats.
		RDFTripleParser.TripleStats tripleStats = parser.parseTriples(instanceBases, instanceBaseMimeType, sessionPath, absoluteBaseURI);
		System.out.println("[done] took "+(System.currentTimeMillis() - start)+"ms");

		// Order matters: the temporary tables must be loaded before the index tables are built,
		// and those index tables must exist before the relation, symbol and language inserts join
		// against them; temporary tables are dropped last.
		uploadBulk(tripleStats.objectProps, "TMP_RELATIONS");
		uploadBulk(tripleStats.datatypeProps,"TMP_SYMBOLS");
		uploadBulk(tripleStats.literalLanguageList, "TMP_MAP_LANGUAGE");
		
		storeResourceIndex();
		storeLiteralValues();
		storeLiteralsLanguageTags();
		
		initDatatypePropertyValues();
		initObjectPropertyValues();
		
		dropTMP();

	}
	
	/**
	 * 
	 * @param file
	 * @param table
	 * @throws SQLException 
	 */
	private void uploadBulk(File file, String table) throws SQLException {		
		Connection connection = dbManager.getUpdateableConnection(session);
		
		// Apache Derby's import procedure: null schema, delimiters and codeset use the defaults,
		// and the final 0 appends to the table rather than replacing it.
		PreparedStatement bulkImport = connection.prepareStatement(
				"CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE (null, ?, ?, null, null,null,0)"
		);
		bulkImport.setString(1, table);
		bulkImport.setString(2, file.getAbsolutePath());
		
		System.out.println("Starting bulk import of "+file.getName());
		bulkImport.execute();
		bulkImport.close();
		System.out.println("Finished bulk import of "+file.getName());
		
		// The table name is concatenated into the SQL; callers pass only fixed names.
		PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM "+table);
		ResultSet rs = count.executeQuery();
		rs.next();
		System.out.println("Committed bulk import of "+file.getName() + " #entries: "+rs.getInt(1));
		rs.close();
		count.close();
		connection.close();
	}

	private void storeResourceIndex() throws Exception {
		Connection connection = dbManager.getUpdateableConnection(session);
		connection.setAutoCommit(false);
		// With auto-commit off, all six inserts become visible together at the single commit.
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		Statement statement = connection.createStatement();
		
			System.out.println("Populating index_resources");
			// Duplicates are collected freely in the temporary table and removed only by the
			// DISTINCT in the last insert.
			int subjects = statement.executeUpdate("INSERT INTO tmp_index_resources (uri) SELECT s FROM tmp_relations");
			System.out.println("Added "+subjects+" subjects to index_resources");
			
			subjects += statement.executeUpdate("INSERT INTO tmp_index_resources (uri) SELECT p FROM tmp_relations");
			System.out.println("Added "+subjects+" predicates to index_resources");
			
			subjects += statement.executeUpdate("INSERT INTO tmp_index_resources (uri) SELECT o FROM tmp_relations");
			System.out.println("Added "+subjects+" objects to index_resources");
			
			subjects += statement.executeUpdate("INSERT INTO tmp_index_resources (uri) SELECT p FROM tmp_symbols");
			System.out.println("Added "+subjects+" datatype predicates to index_resources");
			
			subjects += statement.executeUpdate("INSERT INTO tmp_index_resources (uri) SELECT s FROM tmp_symbols");
			System.out.println("Added "+subjects+" datatype subjects to tmp_index_resources");
			
			// The counter sums rows from every insert, temporary and final; e.g. one relation (a,
			// p, b) and no symbols gives 3 temporary rows plus 3 distinct rows, so 6 is printed.
			subjects += statement.executeUpdate("INSERT INTO index_resources (uri) SELECT DISTINCT uri FROM tmp_index_resources");
			System.out.println("Added "+subjects+" datatype subjects to index_resources");
			
			System.out.println("Finished population query for index_resources");
	
			connection.commit();
			
			System.out.println("Committed population of index_resources");

			System.out.println(" ... stored "+subjects+" resources.");
		
		statement.close();
		connection.close();
	}
	
	private void dropTMP() throws SQLException {
		Connection connection = dbManager.getUpdateableConnection(session);
		Statement statement = connection.createStatement();

		System.out.println("Dropping tmp_relations");
		statement.execute("DROP TABLE tmp_relations");
		System.out.println("Dropping tmp_symbols");
		statement.execute("DROP TABLE tmp_symbols");
		System.out.println("Dropping tmp_map_language");
		statement.execute("DROP TABLE tmp_map_language");
		System.out.println("Dropping tmp_index_resources");
		statement.execute("DROP TABLE tmp_index_resources");
		
		statement.close();
		// Commits after the drops before closing.
		connection.commit();
		connection.close();
		System.out.println("Committed dropping");
	}
	
	private void storeLiteralsLanguageTags() throws Exception {
		Connection connection = dbManager.getUpdateableConnection(session);

			// Each temporary language row is paired with index_literals rows whose literal equals
			// its lowercased text; DISTINCT removes repeated (index, language) pairs.
			PreparedStatement stmt = connection.prepareStatement(
					"INSERT INTO map_language (index, language) "+
							" SELECT DISTINCT L1.index AS index, L2.language AS language "+
							"FROM index_literals L1, tmp_map_language L2 "+
							"WHERE (L1.literal = LOWER(L2.literal))"
			);
			int updateCount = stmt.executeUpdate();
			stmt.close();
			connection.commit();
			connection.close();
			System.out.println(" Committed "+updateCount+" language tags for literals.");

	}
	
	/**
	 * @throws SQLException
	 */
	private void storeLiteralValues() throws SQLException {

		Connection connection = dbManager.getUpdateableConnection(session);
		// DISTINCT keeps one row per exact literal string, so "Paris" and "paris" become two rows;
		// prefix is HASHVALUE of the first four lowercased characters.
		PreparedStatement cleanInsert = connection.prepareStatement(
				"INSERT INTO index_literals (literal, prefix) " +
				"SELECT DISTINCT o as literal, HASHVALUE(SUBSTR(LOWER(o), 1, 4)) as prefix FROM tmp_symbols"
			);

		System.out.println("Populating index_literals");
		int literals = cleanInsert.executeUpdate();
		cleanInsert.close();
		System.out.println("Finished population query for index_literals");

		connection.commit();
		connection.close();
		System.out.println("Committed population of index_literals");

		System.out.println(" ... stored "+literals+" literals.");
	}

	private void initObjectPropertyValues() throws Exception {
		Connection connection = dbManager.getUpdateableConnection(session);

			// Each temporary relation row becomes one row of three resource indexes found by exact
			// URI match; without DISTINCT, repeated triples in the dump give repeated rows.
			PreparedStatement stmt = connection.prepareStatement("INSERT INTO relations " + 
				" (subject, predicate, object) " + 
				"SELECT A.index AS subject, B.index AS predicate, C.index AS object FROM index_resources A, index_resources B, index_resources C, tmp_relations D " +
				"WHERE(A.uri = D.s AND B.uri = D.p AND C.uri = D.o) ");
	
			int updateCount = stmt.executeUpdate();
			stmt.close();
			connection.commit();
			connection.close();

			System.out.println("Added "+updateCount+" triples with object properties");
	}

	/**
	 * 
	 * TODO: include BELIEF
	 * 
	 * concatenates all updates which add statements for literals.
	 * @throws Exception 
	 */
	private void initDatatypePropertyValues() throws Exception {
		Connection connection = dbManager.getUpdateableConnection(session);
		
			// Literals match case-insensitively, so if index_literals holds both "Paris" and
			// "paris", one temporary row yields two symbol rows; DISTINCT removes only exact
			// duplicates, and belief is always 1.0.
			PreparedStatement stmt = connection.prepareStatement("INSERT INTO symbols " + 
					" (subject, predicate, object, belief) " +
					"SELECT DISTINCT A.index AS subject, B.index AS predicate, C.index AS object, 1.0 AS belief " +
					"FROM index_resources A, index_resources B, index_literals C, tmp_symbols D " +
					"WHERE (A.uri = D.s AND B.uri = D.p AND LOWER(C.literal) = LOWER(D.o)) ");
			
			int updateCount = stmt.executeUpdate();
			stmt.close();
			connection.commit();
			connection.close();
			System.out.println("Added "+updateCount+" triples with datatype properties");
	}
	
	/**
	 * Closes the session's database.
	 * @throws Exception 
	 */
	private void close() throws Exception {
		
		// Releases the session's database through DBManager, using the cleaned session name.
		dbManager.close(session);

	}
	
}
