/*
 * Ties text symbols to one ontology index. Only the belief can change after construction, so later
 * steps can reweigh an instance without rebuilding it.
 */
package de.dfki.km.perspecting.obie.model;

/**
 * An instance of the ontology (a negative uri stands for a new, blank one) that a set of symbols
 * refers to, with a belief.
 */
public class Instantiation
{
	private final Annotation<TextPointer>[] symbols;
	private double belief;
	private final int uri;

	public Instantiation(Annotation<TextPointer>[] symbols, double belief, int uri)
	{
		// The array is stored as given, so changes the caller makes to it show here.
		this.symbols = symbols;
		this.belief = belief;
		this.uri = uri;
	}

	public Annotation<TextPointer>[] getSymbols()
	{
		return symbols;
	}

	public double getBelief()
	{
		return belief;
	}

	public void setBelief(double belief)
	{
		this.belief = belief;
	}

	public int getUri()
	{
		return uri;
	}

	@Override
	public String toString()
	{
		// Prints index and belief, e.g. "-2:0.75" for a new instance.
		return uri + ":" + belief;
	}
}
