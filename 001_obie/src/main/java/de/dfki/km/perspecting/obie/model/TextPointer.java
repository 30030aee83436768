/*
 * Used alike for sentences, noun phrases and symbols. SAContentSymbolRecognition fills the long
 * form with a literal's text, its index and its belief.
 */
package de.dfki.km.perspecting.obie.model;

/**
 * Points at the span [a, b) of a text. It holds either the spanned text, or a value string with the
 * index of the data it stands for (e.g. a literal) and a belief.
 */
public class TextPointer
{
	private final int a;
	private final int b;
	private final String value;
	private final int data;
	private final double belief;

	public TextPointer(int a, int b, String source)
	{
		// The short form copies the spanned text, sets data to -1 and belief to 1.0; a span
		// outside the source throws from substring.
		this(a, b, source.substring(a, b), -1, 1.0);
	}

	public TextPointer(int a, int b, String value, int data, double belief)
	{
		this.a = a;
		this.b = b;
		this.value = value;
		this.data = data;
		this.belief = belief;
	}

	public int getA()
	{
		return a;
	}

	public int getB()
	{
		return b;
	}

	public int getData()
	{
		return data;
	}

	public double getBelief()
	{
		return belief;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
