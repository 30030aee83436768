/*
 * Builds a suffix array over regex tokens and checks that find matches a query regardless of case
 * and only on whole-token boundaries. It returns one token array per occurrence.
 */
package de.dfki.km.perspecting.obie.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SuffixArrayTest
{
	static List<Token> tokens(String text)
	{
		List<Token> tokens = new ArrayList<Token>();
		// Words and single punctuation marks become tokens and whitespace is dropped, so "Newark."
		// yields "Newark" and ".".
		Matcher m = Pattern.compile("\\w+|[^\\w\\s]").matcher(text);
		while (m.find())
			tokens.add(new Token(m.start(), m.end(), text, "TOKEN", "test"));
		return tokens;
	}

	@Test
	public void findsStringsOnTokenBoundariesIgnoringCase()
	{
		SuffixArray array = new SuffixArray(tokens("New York, new york and Newark. York"));
		List<Token[]> found = array.find("NEW YORK");
		assertEquals(2, found.size());
		for (Token[] occurrence : found)
			assertEquals(2, occurrence.length);
		assertEquals(3, array.find("york").size());
		// "new" inside "newark" and "ork" inside "york" are no token boundaries
		assertEquals(2, array.find("new").size());
		assertTrue(array.find("ork").isEmpty());
		// The four-token phrase ends in the period token, at index 3 of the first occurrence.
		assertTrue(array.find("york and newark.").get(0)[3].toString().equals("."));
		assertTrue(array.find("boston").isEmpty());
		// An empty text gives no tokens, and searching an empty array finds nothing rather than
		// failing.
		assertTrue(new SuffixArray(tokens("")).find("york").isEmpty());
	}
}
