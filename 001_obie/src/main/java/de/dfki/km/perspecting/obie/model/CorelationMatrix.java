/*
 * The constructor copies the facts and fills sparse rows keyed by instance index, each fact
 * filling both its subject's and its object's row. getSimilarity compares two rows by cosine, and
 * getFacts uses that similarity to raise each fact's belief. The print methods write the rows, the
 * pair similarities or the adjusted facts to standard output.
 */
package de.dfki.km.perspecting.obie.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Correlates the instances that a list of facts joins: each instance is a row holding 1 for itself
 * and, for each instance a fact joins it to, the highest belief of those facts. Two instances are
 * the more similar the more their rows agree (cosine).
 */
public class CorelationMatrix
{
	private final List<Fact> facts;
	private final TreeMap<Integer, TreeMap<Integer, Double>> rows = new TreeMap<Integer, TreeMap<Integer, Double>>();

	public CorelationMatrix(List<Fact> facts)
	{
		this.facts = new ArrayList<Fact>(facts);
		for (Fact f : facts)
		{
			set(f.getSubject().getUri(), f.getObject().getUri(), f.getBelief());
			set(f.getObject().getUri(), f.getSubject().getUri(), f.getBelief());
		}
	}

	private void set(int row, int col, double belief)
	{
		TreeMap<Integer, Double> r = rows.get(row);
		if (r == null)
		{
			r = new TreeMap<Integer, Double>();
			// A row gets its diagonal value 1.0 when it is first created. After that each cell
			// keeps the highest belief of all facts that join the pair.
			r.put(row, 1.0);
			rows.put(row, r);
		}
		Double old = r.get(col);
		if (old == null || old < belief)
			r.put(col, belief);
	}

	public double getSimilarity(int a, int b)
	{
		// Both instances must occur in some fact; otherwise their row is null and a
		// NullPointerException follows.
		TreeMap<Integer, Double> x = rows.get(a), y = rows.get(b);
		double dot = 0, nx = 0, ny = 0;
		for (double v : x.values())
			nx += v * v;
		for (double v : y.values())
			ny += v * v;
		for (int k : x.keySet())
			if (y.containsKey(k))
				dot += x.get(k) * y.get(k);
		return dot / Math.sqrt(nx * ny);
	}

	/**
	 * The facts, each with its belief raised by the similarity of its subject and object as a
	 * probabilistic disjunction.
	 */
	public List<Fact> getFacts()
	{
		List<Fact> result = new ArrayList<Fact>();
		for (Fact f : facts)
		{
			double s = getSimilarity(f.getSubject().getUri(), f.getObject().getUri());
			// For a single fact joining 1 and 2 with belief 0.5, the rows are {1:1, 2:0.5} and
			// {1:0.5, 2:1}. The dot product is 1 and each squared norm is 1.25, so the similarity
			// is 0.8 and the belief becomes 0.5 + 0.5 * 0.8 = 0.9.
			result.add(new Fact(f, f.getBelief() + (1 - f.getBelief()) * s));
		}
		return result;
	}

	public void printMatrix()
	{
		for (int row : rows.keySet())
			System.out.println(row + ": " + rows.get(row));
	}

	public void printSimilarities()
	{
		// Only pairs that some fact joins directly are printed, each once thanks to the a < b
		// test.
		for (int a : rows.keySet())
			for (int b : rows.get(a).keySet())
				if (a < b)
					System.out.println(a + " ~ " + b + ": " + getSimilarity(a, b));
	}

	public void printClassification()
	{
		for (Fact f : getFacts())
			System.out.println(f);
	}
}
