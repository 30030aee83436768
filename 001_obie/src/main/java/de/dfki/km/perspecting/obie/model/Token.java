/*
 * Marks a span of a source string by character offsets. The suffix array keys tokens by these
 * offsets, and equality ignores type and originator.
 */
package de.dfki.km.perspecting.obie.model;

/**
 * A token: a span of its source text, with its type and the task that found it. Tokens of one
 * text are equal when they cover the same span.
 */
public class Token
{
	private final int start;
	private final int end;
	private final String source;
	private final String type;
	private final String originator;

	public Token(int start, int end, String source, String type, String originator)
	{
		this.start = start;
		this.end = end;
		this.source = source;
		this.type = type;
		this.originator = originator;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public String getSource()
	{
		return source;
	}

	public String getType()
	{
		return type;
	}

	public String getOriginator()
	{
		return originator;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Token))
			return false;
		Token t = (Token) o;
		return t.start == start && t.end == end && t.source.equals(source);
	}

	@Override
	public int hashCode()
	{
		// Hashes only the offsets, e.g. [2,5) gives 67, which stays consistent with equals because
		// equal tokens share both offsets.
		return 31 * start + end;
	}

	@Override
	public String toString()
	{
		// Returns the covered text, not the whole source.
		return source.substring(start, end);
	}
}
