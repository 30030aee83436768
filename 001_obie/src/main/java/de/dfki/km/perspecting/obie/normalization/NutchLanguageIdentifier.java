/*
 * Maps a text to EN, DE or ALL; SessionFacade uses the result to choose which per-language steps
 * run.
 */
package de.dfki.km.perspecting.obie.normalization;

import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.vocabulary.Language;
import de.dfki.km.perspecting.obie.workflow.tasks.LanguageClassification;

import org.apache.tika.language.LanguageIdentifier;

/**
 * Tells the language of a text with Tika's n-gram language identifier, which comes from Nutch.
 */
public class NutchLanguageIdentifier implements LanguageClassification
{

	@Override
	@SuppressWarnings("deprecation")
	public Language classifyLanguage(String text, Model<?> model) throws Exception
	{
		if (text == null)
			return Language.ALL;

		// Any code other than "en" or "de" falls back to ALL, so only the steps set for ALL apply
		// to that text.
		String language = new LanguageIdentifier(text).getLanguage();
		if ("en".equals(language))
			return Language.EN;
		else if ("de".equals(language))
			return Language.DE;
		else
			return Language.ALL;
	}
}
