/*
 * Replacement (stand-in) for the outside SimMetrics class uk.ac.shef.wit.simmetrics.tokenisers.TokeniserQGram3,
 * written for this project. It holds the 3-gram tokenizer of simmetrics-core 4
 * (org.simmetrics.tokenizers.Tokenizers.qGram(3)).
 */
package uk.ac.shef.wit.simmetrics.tokenisers;

import org.simmetrics.tokenizers.Tokenizer;
import org.simmetrics.tokenizers.Tokenizers;

public class TokeniserQGram3
{
	private final Tokenizer tokenizer = Tokenizers.qGram(3);

	public TokeniserQGram3()
	{
	}

	/** The simmetrics-core tokenizer this stands for. */
	public Tokenizer getTokenizer()
	{
		return tokenizer;
	}
}
