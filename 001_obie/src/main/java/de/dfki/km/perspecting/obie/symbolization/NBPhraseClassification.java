/*
 * Assigns a datatype property and a type to noun phrases that the other recognizers cover only in
 * part, using the classifier held by the supplied model. classifySymbols first indexes every
 * lexicon, structured, named-entity and token annotation by the tokens it spans. It then counts,
 * per noun phrase, how many token hits each annotation type has. Phrases where one type covers
 * every token are left out, and the rest get a feature list of value types and type names.
 * Features known to the classifier's data alphabet become instances whose source is the phrase,
 * and the three best-ranked labels of each classification become annotations through
 * getClassificationResult.
 */
package de.dfki.km.perspecting.obie.symbolization;

import cc.mallet.classify.Classification;
import cc.mallet.classify.Classifier;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Annotation;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.TextPointer;
import de.dfki.km.perspecting.obie.model.Token;
import de.dfki.km.perspecting.obie.template.FilterContext;
import de.dfki.km.perspecting.obie.workflow.tasks.PhraseClassification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Classify noun phrases according to the underlying ontology/schema with a trained classifier.
 */
public class NBPhraseClassification implements PhraseClassification
{


	public List<Annotation<TextPointer>> classifySymbols(List<Annotation<TextPointer>> lexiconEntities, List<Annotation<TextPointer>> structuredEntities, List<Annotation<TextPointer>> namedEntities, List<Annotation<TextPointer>> nounPhrases, List<Annotation<TextPointer>> classifiedTokens, OntologySession ontology, FilterContext filterContext, Model<?> model) throws Exception
	{
		// Token-to-annotation index filled by addPhrases; noun phrases are not added, so only the
		// other recognizers' results count as pre-classification.
		Map<Token, List<Annotation<TextPointer>>> preClassiedPhrases = new HashMap<Token, List<Annotation<TextPointer>>>();
		addPhrases(lexiconEntities, preClassiedPhrases);
		addPhrases(structuredEntities, preClassiedPhrases);
		addPhrases(namedEntities, preClassiedPhrases);
		addPhrases(classifiedTokens, preClassiedPhrases);

		// Phrases that still need the classifier, mapped to their feature strings; a phrase stays
		// here only if no annotation type covers all of its tokens.
		Map<Annotation<TextPointer>, List<String>> unclassifiedPhrases = new HashMap<Annotation<TextPointer>, List<String>>();
		Iterator<Annotation<TextPointer>> iterator = nounPhrases.iterator();
		while (iterator.hasNext())
		{
			boolean fullClassified = false;
			Annotation<TextPointer> phrase = iterator.next();
			int phraseLength = phrase.getTokens().length;
			HashMap<String, Integer> classCounts = new HashMap<String, Integer>();
			ArrayList<Integer> rdfTypesBehindLiteralValues = new ArrayList<Integer>();
			for (Token token : phrase.getTokens())
			{
				List<Annotation<TextPointer>> annotations = preClassiedPhrases.get(token);
				if (annotations != null)
				{
					Iterator<Annotation<TextPointer>> annotationIterator = annotations.iterator();
					while (annotationIterator.hasNext())
					{
						Annotation<TextPointer> annotation = annotationIterator.next();
						// Only non-negative value types become features; annotations built by
						// RegularStructuredEntityRecognition carry -1 and add nothing here.
						if (annotation.getValueType() >= 0)
						{
							rdfTypesBehindLiteralValues.add(annotation.getValueType());
						}
						// Counts are per token, so an annotation spanning two tokens of the phrase
						// adds 2 to its type, and its value type is likewise added once per token.
						Integer typeCount = classCounts.get(annotation.getType());
						if (typeCount == null)
						{
							classCounts.put(annotation.getType(), 1);
						}
						else
						{
							classCounts.put(annotation.getType(), typeCount + 1);
						}
					}
				}
			}
			Iterator<Entry<String, Integer>> iter = classCounts.entrySet().iterator();
			while (iter.hasNext())
			{
				Entry<String, Integer> entry = iter.next();
				// Example: in a three-token phrase whose tokens all carry a type X annotation, X
				// counts 3, equal to the length, so the phrase is dropped, along with any features
				// an earlier map entry already stored for it.
				if (entry.getValue() == phraseLength)
				{
					fullClassified = true;
					unclassifiedPhrases.remove(phrase);
					break;
				}
				// The feature list is created once per phrase and seeded with the value types as
				// strings; each type that falls short of full coverage then appends its name.
				List<String> features = unclassifiedPhrases.get(phrase);
				if (features == null)
				{
					features = new ArrayList<String>();
					Iterator<Integer> typeIterator = rdfTypesBehindLiteralValues.iterator();
					while (typeIterator.hasNext())
					{
						int rdfType = typeIterator.next();
						features.add(Integer.toString(rdfType));
					}
					unclassifiedPhrases.put(phrase, features);
				}
				features.add(entry.getKey());
			}

		}

		@SuppressWarnings("unchecked")
		Model<Classifier> classifierModel = (Model<Classifier>) model;
		Classifier classifier = classifierModel.getModel();
		Pipe pipe = classifier.getInstancePipe();
		pipe.setTargetProcessing(false);
		InstanceList list = new InstanceList(pipe);
		int count = 0;
		for (Entry<Annotation<TextPointer>, List<String>> uncPhrase : unclassifiedPhrases.entrySet())
		{
			ArrayList<Double> fv = new ArrayList<Double>();
			for (String feature : uncPhrase.getValue())
			{
				// Each feature is parsed as an integer and kept only if the pipe's data alphabet
				// holds it, so features unseen in training are dropped; a phrase left with none
				// gets no instance and no result.
				if (pipe.getDataAlphabet().contains(Integer.parseInt(feature)))
				{
					fv.add(Double.parseDouble(feature));
				}
			}
			if (!fv.isEmpty())
			{
				double[] values = new double[fv.size()];
				for (int j = 0; j < fv.size(); j++)
				{
					values[j] = fv.get(j);
				}
				// The instance name is a running count, and its source is the phrase annotation,
				// which getClassificationResult casts back to recover the phrase.
				Instance instance = new Instance(values, classifier.getInstancePipe().getTargetAlphabet().iterator().next(), count++, uncPhrase.getKey());
				list.addThruPipe(instance);
			}
		}

		List<Annotation<TextPointer>> resultList = new ArrayList<Annotation<TextPointer>>();
		List<Classification> classification = classifier.classify(list);
		for (Classification cl : classification)
		{
			// The three best labels are each emitted as a separate annotation, so every classified
			// phrase yields three candidates with their beliefs.
			getClassificationResult(ontology, resultList, cl, 0);
			getClassificationResult(ontology, resultList, cl, 1);
			getClassificationResult(ontology, resultList, cl, 2);

		}

		return resultList;

	}

	private void getClassificationResult(OntologySession ontology, List<Annotation<TextPointer>> resultList, Classification cl, int rank) throws Exception
	{
		// Labels have the form "property type", as built in NBPhraseClassificationModel.train, so
		// the first part is the property index and the second the type index.
		String line[] = ((String) cl.getLabeling().getLabelAtRank(rank).getEntry()).split(" ");
		double belief = cl.getLabeling().getValueAtRank(rank);
		int property = Integer.parseInt(line[0]);
		int type = Integer.parseInt(line[1]);
		@SuppressWarnings("unchecked")
		Annotation<TextPointer> phrase = (Annotation<TextPointer>) cl.getInstance().getSource();
		System.out.println("Classified " + phrase.getValue() + " as " + ontology.getURI(type) + " with property " + ontology.getURI(property) + " belief: " + belief);
		// The property index becomes the annotation's type string, the belief and the type index
		// are passed along, and the phrase's value and tokens are kept.
		resultList.add(new Annotation<TextPointer>(Integer.toString(property), phrase.getValue(), getClass().getName(), belief, type, phrase.getTokens()));
	}

	private void addPhrases(List<Annotation<TextPointer>> contentSymbols, Map<Token, List<Annotation<TextPointer>>> map)
	{
		// Every token of an annotation maps to that annotation, so a multi-token annotation
		// appears in several lists, and an annotation passed in twice is listed twice.
		for (Annotation<TextPointer> phrase : contentSymbols)
		{
			for (Token token : phrase.getTokens())
			{
				List<Annotation<TextPointer>> annotations = map.get(token);
				if (annotations == null)
				{
					annotations = new ArrayList<Annotation<TextPointer>>();
					map.put(token, annotations);
				}
				annotations.add(phrase);
			}
		}
	}

}
