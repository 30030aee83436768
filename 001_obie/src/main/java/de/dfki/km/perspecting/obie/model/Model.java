/*
 * Lets the session treat any task model alike, whatever object it wraps.
 */
package de.dfki.km.perspecting.obie.model;

import de.dfki.km.perspecting.obie.vocabulary.Language;

/**
 * A model that a task works with, bound to a language.
 */
public interface Model<T>
{
	public T getModel();

	public Language getLanguage();
}
