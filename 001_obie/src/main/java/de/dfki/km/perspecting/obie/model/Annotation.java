/*
 * Holds one annotation's type, value, originator, belief, value type and tokens, and can give back
 * the text those tokens cover.
 */
package de.dfki.km.perspecting.obie.model;

import java.util.Arrays;

/**
 * A value that a task assigns to a sequence of tokens, with a type, a belief and the task that
 * made it. The value type is an index (e.g. an RDF type) or -1.
 */
public class Annotation<T>
{
	private final String type;
	private final T value;
	private final String originator;
	private final double belief;
	private final int valueType;
	private final Token[] tokens;

	public Annotation(String type, T value, String originator, double belief, Token... tokens)
	{
		this(type, value, originator, belief, -1, tokens);
	}

	public Annotation(String type, T value, String originator, double belief, int valueType, Token... tokens)
	{
		this.type = type;
		this.value = value;
		this.originator = originator;
		this.belief = belief;
		this.valueType = valueType;
		// The token array is stored as given, without a copy.
		this.tokens = tokens;
	}

	public String getType()
	{
		return type;
	}

	public T getValue()
	{
		return value;
	}

	public String getOriginator()
	{
		return originator;
	}

	public double getBelief()
	{
		return belief;
	}

	public int getValueType()
	{
		return valueType;
	}

	public Token[] getTokens()
	{
		return tokens;
	}

	/**
	 * The text from the first token's start to the last token's end, or the value without tokens.
	 */
	public String asPhrase()
	{
		// Without tokens the value is printed instead, which gives "null" for a null value.
		if (tokens.length == 0)
			return String.valueOf(value);
		// The text between the tokens is included: tokens "New" (0 to 3) and "York" (4 to 8) give
		// "New York" with its space.
		return tokens[0].getSource().substring(tokens[0].getStart(), tokens[tokens.length - 1].getEnd());
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
