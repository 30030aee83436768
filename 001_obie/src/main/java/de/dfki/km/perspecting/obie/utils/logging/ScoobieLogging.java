/*
 * Prefixes every message as "[session] [origin] message" and sends it to the given
 * java.util.logging logger. Plain messages default to INFO; exceptions always go out as SEVERE
 * with their stack trace.
 */
package de.dfki.km.perspecting.obie.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages and exceptions with the session and the origin (a class or a document) they
 * belong to.
 */
public class ScoobieLogging
{
	public static void log(String session, String origin, String message, Logger log)
	{
		log(session, origin, message, log, Level.INFO);
	}

	public static void log(String session, String origin, String message, Logger log, Level level)
	{
		// The message string is built only when the level would be logged.
		if (log.isLoggable(level))
			log.log(level, "[" + session + "] [" + origin + "] " + message);
	}

	public static void log(String session, String origin, Exception e, Logger log)
	{
		log.log(Level.SEVERE, "[" + session + "] [" + origin + "] " + e.getMessage(), e);
	}

	public static void log(String session, String origin, Exception e, String sql, Logger log)
	{
		log.log(Level.SEVERE, "[" + session + "] [" + origin + "] " + e.getMessage() + " in: " + sql, e);
	}
}
