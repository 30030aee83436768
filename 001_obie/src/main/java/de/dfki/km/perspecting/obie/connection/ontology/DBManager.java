/*
 * Hands out JDBC connections to one embedded database per session, whose URL is the protocol, then
 * the storage path, then the session name. A manager exists once per storage path, and the JDBC
 * driver is loaded lazily, once until the next shutdown. Plain auto-commit connections are
 * recorded per session. Each session also has one shared update connection, wrapped in a proxy
 * whose close() commits instead of closing. close(session) rolls back and closes everything the
 * session holds. shutdown() does this for every session and then stops the whole database system.
 */
package de.dfki.km.perspecting.obie.connection.ontology;

import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the embedded databases of the sessions, one database per session under the storage path.
 */
public class DBManager
{

	private static final Logger					log						= Logger.getLogger(DBManager.class.getName());

	/**
	 * The key is the storage path exactly as given to getInstance, before the trailing slash is
	 * added, and a later call with the same path gets the existing manager whatever driver and
	 * protocol it passes.
	 */
	private static final Map<String, DBManager>	instances				= new HashMap<String, DBManager>();

	// A shutdown deregisters the embedded driver, so the next connection loads it again.
	private static boolean						driverLoaded			= false;

	private final String						driver;

	private final String						protocol;

	private final String						storagePath;

	private final Map<String, Connection>		updateableConnections	= new HashMap<String, Connection>();

	private final Map<String, Connection>		updateableProxies		= new HashMap<String, Connection>();

	private final Map<String, List<Connection>>	connections				= new HashMap<String, List<Connection>>();

	/**
	 * A null path becomes the empty string and a slash is appended otherwise, so getURL can
	 * concatenate directly: path "data" and session "s1" give protocol + "data/s1".
	 */
	private DBManager(String driver, String protocol, String storagePath)
	{
		this.driver = driver;
		this.protocol = protocol;
		if (storagePath == null)
			storagePath = "";
		if (storagePath.length() > 0 && !storagePath.endsWith("/"))
			storagePath = storagePath + "/";
		this.storagePath = storagePath;
	}

	/**
	 * Returns the manager of the databases under storagePath; there is one per storage path.
	 */
	public static synchronized DBManager getInstance(String driver, String protocol, String storagePath)
	{
		DBManager manager = instances.get(storagePath);
		if (manager == null)
		{
			manager = new DBManager(driver, protocol, storagePath);
			instances.put(storagePath, manager);
		}
		return manager;
	}

	/**
	 * The HASHVALUE function of the database scheme.
	 */
	public static int hashValue(String value)
	{
		// Same as String.hashCode, so a null value throws NullPointerException.
		return value.hashCode();
	}

	private Connection connect(String url) throws SQLException
	{
		// The flag is checked and set under the class lock because it is shared by all managers. A
		// failed load is only logged and still marks the driver as loaded, so it is not retried
		// before shutdown, and DriverManager then fails if no registered driver accepts the URL.
		synchronized (DBManager.class)
		{
			if (!driverLoaded)
			{
				try
				{
					Class.forName(driver).getDeclaredConstructor().newInstance();
				}
				catch (Exception e)
				{
					ScoobieLogging.log("DB", DBManager.class.getName(), "could not load JDBC driver " + driver + ": " + e, log, Level.WARNING);
				}
				driverLoaded = true;
			}
		}
		return DriverManager.getConnection(url);
	}

	private String getURL(String session)
	{
		return protocol + storagePath + session;
	}

	public void createDatabase(String session) throws Exception
	{
		// The connection only serves to create the database and is closed at once, so it is never
		// recorded in the connection lists.
		connect(getURL(session) + ";create=true").close();
		ScoobieLogging.log(session, DBManager.class.getName(), "created database " + getURL(session), log);
	}

	/**
	 * Opens a new connection in auto-commit mode.
	 */
	public synchronized Connection getConnection(String session) throws SQLException
	{
		Connection connection = connect(getURL(session));
		// Recording the connection lets close(session) close it later, even if the caller never
		// does. A connection the caller has already closed stays in the list and is skipped there
		// by the isClosed check.
		List<Connection> list = connections.get(session);
		if (list == null)
		{
			list = new ArrayList<Connection>();
			connections.put(session, list);
		}
		list.add(connection);
		return connection;
	}

	/**
	 * Returns the session's connection for updates, with auto-commit off. Callers get the same
	 * connection again and again: its close() only commits, so statements prepared on it stay valid
	 * (Derby does not close a connection with an open transaction). close(session) and shutdown()
	 * close it.
	 */
	public synchronized Connection getUpdateableConnection(String session) throws SQLException
	{
		Connection connection = updateableConnections.get(session);
		// A new connection replaces one that is missing or already closed, and its proxy replaces
		// the cached one, so both maps always hold the same session's pair.
		if (connection == null || connection.isClosed())
		{
			connection = connect(getURL(session));
			connection.setAutoCommit(false);
			updateableConnections.put(session, connection);
			updateableProxies.put(session, commitOnClose(connection));
		}
		return updateableProxies.get(session);
	}

	private static Connection commitOnClose(final Connection connection)
	{
		return (Connection) Proxy.newProxyInstance(DBManager.class.getClassLoader(), new Class<?>[] { Connection.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				try
				{
					// The close call is matched by method name. It commits only when the real
					// connection is open and not in auto-commit mode, and leaves the connection
					// open. Every other method, isClosed included, is forwarded to the real
					// connection.
					if (method.getName().equals("close"))
					{
						if (!connection.isClosed() && !connection.getAutoCommit())
							connection.commit();
						return null;
					}
					return method.invoke(connection, args);
				}
				catch (InvocationTargetException e)
				{
					// Unwrapping makes callers see the driver's own SQLException rather than the
					// reflection wrapper.
					throw e.getCause();
				}
			}
		});
	}

	/**
	 * Closes the session's connections; uncommitted changes are rolled back.
	 */
	public synchronized void close(String session)
	{
		// The proxy is dropped first, so a later getUpdateableConnection call builds a fresh pair
		// instead of returning a proxy over a closed connection.
		updateableProxies.remove(session);
		Connection connection = updateableConnections.remove(session);
		if (connection != null)
			close(session, connection);

		List<Connection> list = connections.remove(session);
		if (list != null)
			for (Connection c : list)
				close(session, c);
	}

	private void close(String session, Connection connection)
	{
		try
		{
			if (!connection.isClosed())
			{
				if (!connection.getAutoCommit())
					connection.rollback();
				connection.close();
			}
		}
		catch (SQLException e)
		{
			// Failures while closing are logged, not thrown, so the remaining connections of the
			// session still get closed.
			ScoobieLogging.log(session, DBManager.class.getName(), e, log);
		}
	}

	/**
	 * Closes all connections of this manager and shuts the database system down.
	 */
	public synchronized void shutdown() throws SQLException
	{
		// The keys are copied because close(session) removes entries from the very maps being
		// iterated.
		for (String session : new ArrayList<String>(updateableConnections.keySet()))
			close(session);
		for (String session : new ArrayList<String>(connections.keySet()))
			close(session);

		try
		{
			// A URL with no database name addresses the whole database system. Derby reports a
			// successful shutdown by throwing an SQLException, so the success message is logged in
			// the catch block.
			connect(protocol + ";shutdown=true");
		}
		catch (SQLException e)
		{
			// Derby reports a successful shutdown with this SQLState.
			if (!"XJ015".equals(e.getSQLState()))
				throw e;
			ScoobieLogging.log("DB", DBManager.class.getName(), "database system shut down", log);
		}
		synchronized (DBManager.class)
		{
			driverLoaded = false;
		}
	}

}
