/*
 * SessionFacade parses codes like "en" by upper-casing them to these names.
 */
package de.dfki.km.perspecting.obie.vocabulary;

/**
 * Languages a model or a document is bound to; ALL stands for any language.
 */
public enum Language
{
	ALL, EN, DE
}
