/*
 * Replacement (stand-in) for the outside SimMetrics class uk.ac.shef.wit.simmetrics.similaritymetrics.DiceSimilarity,
 * written for this project. It hands on to the Dice metric of simmetrics-core 4
 * (org.simmetrics.metrics.Dice) over the tokens of the given tokeniser.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

import org.simmetrics.StringMetric;
import org.simmetrics.builders.StringMetricBuilder;
import org.simmetrics.metrics.Dice;

import uk.ac.shef.wit.simmetrics.tokenisers.TokeniserQGram3;

public class DiceSimilarity
{
	private final StringMetric metric;

	public DiceSimilarity(TokeniserQGram3 tokeniser)
	{
		metric = StringMetricBuilder.with(new Dice<String>()).tokenize(tokeniser.getTokenizer()).build();
	}

	/** Dice similarity of the token sets of a and b, from 0 (none shared) to 1 (same). */
	public float getSimilarity(String a, String b)
	{
		return metric.compare(a, b);
	}
}
