/*
 * Gives every test a SessionFacade over the example ontology and runs the costly preprocessing
 * only once per JVM. The first load creates a temporary folder and preprocesses the Turtle file
 * into its storage and config subfolders with the embedded Derby driver. It then keeps both paths
 * in static fields, and every later call only loads a session from them.
 */
package de.dfki.km.perspecting.obie;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.workflow.SessionFacade;

import java.io.File;
import java.nio.file.Files;

/**
 * The example ontology preprocessed once for all tests into a temporary storage and config path.
 */
public class ExampleSession
{
	public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	public static final String SESSION = "example";
	public static final String EX = "http://example.org/";
	public static final String TEXT = new File("../example/text.txt").getAbsolutePath();
	public static String storage, config;

	public static synchronized SessionFacade load() throws Exception
	{
		if (storage == null)
		{
			File dir = Files.createTempDirectory("obie").toFile();
			storage = dir + "/storage/";
			config = dir + "/config/";
			new SessionFacade().preprocessOntologyData(new String[] { new File("../example/ontology.ttl").getAbsolutePath() }, "text/turtle", SESSION, EX, storage,
					config, DRIVER);
		}
		SessionFacade session = new SessionFacade();
		session.loadOntologyData(SESSION, storage, config, DRIVER);
		return session;
	}

	public static OntologySession ontology() throws Exception
	{
		return load().getOntology().getModel();
	}

	/**
	 * The folder of the session's configuration.
	 */
	public static String path(String folder)
	{
		// Until load has run, config is null and the result starts with "null", so load must come
		// first.
		return config + SESSION + "/" + folder;
	}
}
