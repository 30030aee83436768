/*
 * Turns a file or URL into a Document through Tika. It first detects the MIME type and then parses
 * the full text, which opens the source twice.
 */
package de.dfki.km.perspecting.obie.normalization;

import de.dfki.km.perspecting.obie.model.Document;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.utils.logging.ScoobieLogging;
import de.dfki.km.perspecting.obie.workflow.tasks.TextExtraction;

import java.net.URL;
import java.util.logging.Logger;

import org.apache.tika.Tika;

/**
 * Reads the plain text and the MIME type of a file or URL with Apache Tika.
 */
public class ApertureImpl implements TextExtraction
{

	private static final Logger	log	= Logger.getLogger(ApertureImpl.class.getName());

	@Override
	public Document extractText(URL source, String uri, Model<?> model) throws Exception
	{
		try
		{
			Tika tika = new Tika();
			// no limit, so the whole text comes through
			tika.setMaxStringLength(-1);
			String mimeType = tika.detect(source);
			String text = tika.parseToString(source);
			// Logged under the session name "UNKNOWN", because no session is passed to this
			// method.
			ScoobieLogging.log("UNKNOWN", uri, "extracted " + text.length() + " characters of " + mimeType, log);
			return new Document(uri, text, mimeType);
		}
		catch (Exception e)
		{
			// The failure is logged with its stack trace and then rethrown, so the caller still
			// sees it.
			ScoobieLogging.log("UNKNOWN", uri, e, log);
			throw e;
		}
	}
}
