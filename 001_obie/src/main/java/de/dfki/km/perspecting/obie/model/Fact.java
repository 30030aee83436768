/*
 * Links two Instantiation objects by a predicate index and carries a belief. RDFTemplatePopulation
 * writes these out as triples.
 */
package de.dfki.km.perspecting.obie.model;

/**
 * A statement between two instances by an object property, with a belief.
 */
public class Fact
{
	private final Instantiation subject;
	private final Instantiation object;
	private final int predicate;
	private final double belief;

	public Fact(Instantiation subject, Instantiation object, int predicate, double belief)
	{
		this.subject = subject;
		this.object = object;
		this.predicate = predicate;
		this.belief = belief;
	}

	/**
	 * The same statement with another belief.
	 */
	public Fact(Fact fact, double belief)
	{
		// The copy shares the same subject and object objects, so a later setBelief on either
		// instance shows through both facts.
		this(fact.subject, fact.object, fact.predicate, belief);
	}

	public Instantiation getSubject()
	{
		return subject;
	}

	public Instantiation getObject()
	{
		return object;
	}

	public int getPredicate()
	{
		return predicate;
	}

	public double getBelief()
	{
		return belief;
	}

	@Override
	public String toString()
	{
		// Prints like "5 12 -3 (0.8)": subject index, predicate index, object index, belief.
		return subject.getUri() + " " + predicate + " " + object.getUri() + " (" + belief + ")";
	}
}
