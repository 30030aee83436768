/*
 * Indexes only the token starts of the text, sorted by the suffix that begins at each one. find
 * binary-searches for a string, then uses the two maps to check that the match also ends on a
 * token end. The text comes from the first token's source, so all tokens must share that source
 * for the offsets to line up.
 */
package de.dfki.km.perspecting.obie.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A suffix array over the lower-cased text of a document's tokens. It finds the occurrences of a
 * string that start at a token's start and end at a token's end.
 */
public class SuffixArray
{
	private final String text;
	private final Integer[] suffixes;
	/**
	 * Map the offset of a token's start or end to that token's index in the list.
	 */
	private final HashMap<Integer, Integer> tokenStarts = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Integer> tokenEnds = new HashMap<Integer, Integer>();
	private final List<Token> tokens;

	public SuffixArray(List<Token> tokens)
	{
		this.tokens = tokens;
		// With no tokens the text is empty and every find returns nothing.
		this.text = tokens.isEmpty() ? "" : lowerCase(tokens.get(0).getSource());
		// suffixes start at token starts only, since a match must begin on a token boundary
		suffixes = new Integer[tokens.size()];
		for (int i = 0; i < tokens.size(); i++)
		{
			suffixes[i] = tokens.get(i).getStart();
			tokenStarts.put(tokens.get(i).getStart(), i);
			tokenEnds.put(tokens.get(i).getEnd(), i);
		}
		// a suffix that starts with the whole other one is the longer, so the greater one
		Arrays.sort(suffixes, (x, y) -> {
			int c = compare(x, text, y, text.length() - y);
			return c != 0 ? c : y - x;
		});
	}

	/**
	 * Returns the tokens of each occurrence of the string (case-insensitive) on token boundaries.
	 */
	public List<Token[]> find(String string)
	{
		String s = lowerCase(string);
		List<Token[]> result = new ArrayList<Token[]>();
		if (s.isEmpty())
			return result;
		// binary search for the first suffix not smaller than s
		int low = 0, high = suffixes.length;
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			if (compare(suffixes[mid], s) < 0)
				low = mid + 1;
			else
				high = mid;
		}
		// Suffixes that start with s sit next to each other from low onward, so the loop stops at
		// the first one that doesn't.
		for (int i = low; i < suffixes.length && text.startsWith(s, suffixes[i]); i++)
		{
			// Example: tokens "new" [0,3) and "york" [4,8). find("New York") hits suffix 0, and 0
			// + 8 = 8 is the end of token 1, so tokens 0 to 1 are returned.
			Integer last = tokenEnds.get(suffixes[i] + s.length());
			if (last != null)
			{
				int first = tokenStarts.get(suffixes[i]);
				result.add(tokens.subList(first, last + 1).toArray(new Token[last + 1 - first]));
			}
		}
		return result;
	}

	private int compare(int suffix, String s)
	{
		return compare(suffix, s, 0, s.length());
	}

	/**
	 * Compares the suffix at the given position with the given length of s from offset; a suffix
	 * that ends first is the smaller one.
	 */
	private int compare(int suffix, String s, int offset, int length)
	{
		int n = Math.min(length, text.length() - suffix);
		for (int i = 0; i < n; i++)
		{
			int d = text.charAt(suffix + i) - s.charAt(offset + i);
			if (d != 0)
				return d;
		}
		return n < length ? -1 : 0;
	}

	/**
	 * Lower-cases char by char, so that offsets stay those of the source text.
	 */
	private static String lowerCase(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toLowerCase(chars[i]);
		return new String(chars);
	}
}
