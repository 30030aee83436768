/*
 * Ranks map entries by value, largest first, in a new list that leaves the map unchanged. E.g.
 * {a=1, b=3} gives b=3, a=1, and ties keep the map's iteration order.
 */
package de.dfki.km.perspecting.obie.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HashMapUtils
{
	/**
	 * Returns the entries of the map, the one with the highest value first.
	 */
	public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> getKeysSortedByValue(Map<K, V> map)
	{
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(entries, Collections.reverseOrder(Map.Entry.comparingByValue()));
		return entries;
	}
}
