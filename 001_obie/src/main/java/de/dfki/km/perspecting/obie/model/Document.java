/*
 * Holds the text that one extraction works on. Everything is fixed at construction except the
 * language, which starts as ALL; SessionFacade.extract sets it once the language is known and
 * before it builds the Record.
 */
package de.dfki.km.perspecting.obie.model;

import de.dfki.km.perspecting.obie.vocabulary.Language;

/**
 * A document's plain text with its URI, MIME type and language.
 */
public class Document
{
	private final String uri;
	private final String plainText;
	private final String mimeType;
	private Language language = Language.ALL;

	public Document(String uri, String plainText, String mimeType)
	{
		this.uri = uri;
		this.plainText = plainText;
		this.mimeType = mimeType;
	}

	public String getUri()
	{
		return uri;
	}

	public String getPlainText()
	{
		return plainText;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}
}
