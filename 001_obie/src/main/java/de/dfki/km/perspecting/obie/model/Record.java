/*
 * Collects what each extraction step produced for one document. SessionFacade.extract creates one
 * Record per call and fills the lists in pipeline order, and each step reads the lists that
 * earlier steps filled. Every getter hands out the live list, so adding to it changes the record
 * itself.
 */
package de.dfki.km.perspecting.obie.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of extracting information from one document; a step that did not run leaves its
 * list empty.
 */
public class Record
{
	private final Document document;
	/**
	 * Tokens in the order the tokenizer returned them; the suffix array and structured entity
	 * recognition read them from here.
	 */
	private final List<Token> tokens = new ArrayList<Token>();
	private final List<Annotation<TextPointer>> sentences = new ArrayList<Annotation<TextPointer>>();
	/**
	 * One inner list of tags for each sentence; noun phrase chunking walks them one sentence at a
	 * time.
	 */
	private final List<List<Annotation<String>>> posTags = new ArrayList<List<Annotation<String>>>();
	private final List<Annotation<TextPointer>> nounPhrases = new ArrayList<Annotation<TextPointer>>();
	private final List<Annotation<TextPointer>> structuredEntities = new ArrayList<Annotation<TextPointer>>();
	private final List<Annotation<TextPointer>> contentSymbols = new ArrayList<Annotation<TextPointer>>();
	private final List<Annotation<TextPointer>> namedEntities = new ArrayList<Annotation<TextPointer>>();
	private final List<Annotation<TextPointer>> classifiedSymbols = new ArrayList<Annotation<TextPointer>>();
	private final List<Annotation<TextPointer>> classifiedPhrases = new ArrayList<Annotation<TextPointer>>();
	/**
	 * Recognized instances stay here even when disambiguation runs; fact selection then takes the
	 * disambiguated list instead.
	 */
	private final List<Instantiation> recognizedInstances = new ArrayList<Instantiation>();
	private final List<Instantiation> disambiguatedInstances = new ArrayList<Instantiation>();
	/**
	 * With a single fact selection this list and selectedFacts hold the same facts; with none,
	 * both stay empty.
	 */
	private final List<Fact> extractedFacts = new ArrayList<Fact>();
	private final List<Fact> selectedFacts = new ArrayList<Fact>();

	public Record(Document document)
	{
		this.document = document;
	}

	public Document getDocument()
	{
		return document;
	}

	public List<Token> getTokens()
	{
		return tokens;
	}

	public List<Annotation<TextPointer>> getSentences()
	{
		return sentences;
	}

	public List<List<Annotation<String>>> getPosTags()
	{
		return posTags;
	}

	public List<Annotation<TextPointer>> getNounPhrases()
	{
		return nounPhrases;
	}

	public List<Annotation<TextPointer>> getStructuredEntities()
	{
		return structuredEntities;
	}

	public List<Annotation<TextPointer>> getContentSymbols()
	{
		return contentSymbols;
	}

	public List<Annotation<TextPointer>> getNamedEntities()
	{
		return namedEntities;
	}

	public List<Annotation<TextPointer>> getClassifiedSymbols()
	{
		return classifiedSymbols;
	}

	public List<Annotation<TextPointer>> getClassifiedPhrases()
	{
		return classifiedPhrases;
	}

	public List<Instantiation> getRecognizedInstances()
	{
		return recognizedInstances;
	}

	public List<Instantiation> getDisambiguatedInstances()
	{
		return disambiguatedInstances;
	}

	/**
	 * The facts the first fact selection returned.
	 */
	public List<Fact> getExtractedFacts()
	{
		return extractedFacts;
	}

	/**
	 * The facts the whole chain of fact selections returned.
	 */
	public List<Fact> getSelectedFacts()
	{
		return selectedFacts;
	}
}
