/*
 * Builds and stores the MaxEnt classifier that NBPhraseClassification applies. For each datatype
 * property and each subject type known to the ontology's entropic metric, train reads the stored
 * phrase values. It turns the literal types of their distinct words, plus the subject type, into a
 * numeric feature array labelled "property type". It prints an evaluation on a 90/10 split, then
 * trains on all instances and serializes the result to the file given to the constructor. load
 * deserializes that file, and getModel returns null until train or load has run.
 */
package de.dfki.km.perspecting.obie.symbolization;

import cc.mallet.classify.Classifier;
import cc.mallet.classify.ClassifierTrainer;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.classify.Trial;
import cc.mallet.classify.evaluate.ConfusionMatrix;
import cc.mallet.pipe.Array2FeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.Target2Label;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.util.Randoms;

import de.dfki.km.perspecting.obie.connection.OntologySession;
import de.dfki.km.perspecting.obie.model.Model;
import de.dfki.km.perspecting.obie.model.training.OntologyBasedTrainable;
import de.dfki.km.perspecting.obie.vocabulary.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Train/Build a phrase classification model (MaxEnt).
 */
public class NBPhraseClassificationModel implements OntologyBasedTrainable, Model<Classifier>
{

	private final File file;
	/**
	 * Set by saveClassifier after training or by loadClassifier after loading; read through
	 * getModel.
	 */
	private Classifier classifier;
	/**
	 * Assigned only in load, so getOntology returns null after a run that only trained.
	 */
	private OntologySession ontology;

	public NBPhraseClassificationModel(String path)
	{
		file = new File(path);
		// Creates the directories above the model file so saveClassifier can open it for writing.
		file.getParentFile().mkdirs();
	}

	public OntologySession getOntology()
	{
		return ontology;
	}

	public void load(OntologySession ontology) throws Exception
	{
		this.ontology = ontology;
		loadClassifier(file);

	}

	public void reset(OntologySession ontology) throws Exception
	{
	}

	public void train(OntologySession ontology) throws Exception
	{
		ArrayList<Pipe> pipelist = new ArrayList<Pipe>();
		pipelist.add(new Target2Label());
		pipelist.add(new Array2FeatureVector());
		SerialPipes pipe = new SerialPipes(pipelist);
		InstanceList il = new InstanceList(pipe);
		Set<String> classes = new HashSet<String>();
		// Only types that are keys of this metric take part in training; the loop just prints each
		// one with its value.
		Map<Integer, Double> entropicMetric = ontology.getEntropicTypeMetric();
		for (int typeIndex : entropicMetric.keySet())
		{
			System.out.println(ontology.getURI(typeIndex) + ": " + entropicMetric.get(typeIndex));
		}
		int count = 0;
		for (int datatypePropertyIndex : ontology.getDatatypeProperties())
		{
			System.out.println(datatypePropertyIndex + ": " + ontology.getURI(datatypePropertyIndex));

			ResultSet rs = ontology.getDatatypePropertyCountByType(datatypePropertyIndex);
			double amountType = 0;
			double countType = 0;
			HashMap<Integer, Integer> totalTypeCount = new HashMap<Integer, Integer>();
			double max = 0;
			while (rs.next())
			{
				// Each row holds a type index and a count; types outside the entropic metric are
				// skipped.
				if (entropicMetric.containsKey(rs.getInt(1)))
				{
					totalTypeCount.put(rs.getInt(1), rs.getInt(2));
					++countType;
					amountType += rs.getInt(2);
					if (max < rs.getInt(2))
						max = rs.getInt(2);
				}
			}
			rs.close();
			for (int type : totalTypeCount.keySet())
			{
				System.out.println(type + ": " + ontology.getURI(type));

				rs = ontology.getPhraseValues(datatypePropertyIndex, type);
				while (rs.next())
				{
					++count;
					String line = rs.getString(1);
					// Words are split on whitespace and deduplicated, so a word repeated in one
					// value adds its literal types only once.
					String[] tokens = line.split("\\s");
					Set<String> set = new HashSet<String>();
					ArrayList<Integer> properties = new ArrayList<Integer>();
					for (String token : tokens)
					{
						set.add(token);
					}
					for (String token : set)
					{
						ResultSet literalTypes = ontology.getLiteralTypes(token, type);
						while (literalTypes.next())
							properties.add(literalTypes.getInt(1));
						literalTypes.close();
					}
					if (!properties.isEmpty())
					{
						// Example: literal types 12 and 40 for the words and subject type 7 give
						// the array {12, 40, 7} with label "p 7" for property p; a value whose
						// words have no literal types is skipped.
						double[] fv = new double[properties.size() + 1];
						for (int i = 0; i < properties.size(); ++i)
							fv[i] = properties.get(i);
						fv[properties.size()] = type;
						classes.add(datatypePropertyIndex + " " + type);
						Instance instance = new Instance(fv, datatypePropertyIndex + " " + type, count++, line);
						il.addThruPipe(instance);

					}

				}
				rs.close();
			}
		}

		// The split evaluation only prints the confusion matrix and the per-class precision; the
		// saved classifier is trained separately on every instance.
		ConfusionMatrix matrix = new ConfusionMatrix(testTrainSplit(il));
		System.out.println(matrix);
		System.out.println("Precision");
		for (int i = 0; i < classes.size(); ++i)
		{
			System.out.println(matrix.getPrecision(i));
		}
		ClassifierTrainer trainer = new MaxEntTrainer();
		Classifier trained = trainer.train(il);
		saveClassifier(trained, file);
	}

	private void loadClassifier(File serializedFile) throws FileNotFoundException, IOException, ClassNotFoundException
	{

		ObjectInputStream ois;
		ois = new ObjectInputStream(new FileInputStream(serializedFile));
		try
		{
			classifier = (Classifier) ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}

	private void saveClassifier(Classifier classifier, File serializedFile) throws IOException
	{
		// The classifier is stored in the field before writing, so it is usable at once without
		// calling load.
		this.classifier = classifier;
		ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream((serializedFile)));
		s.writeObject(classifier);
		s.close();
	}

	public Trial testTrainSplit(InstanceList instances)
	{
		int TRAINING = 0;
		int TESTING = 1;
		int VALIDATION = 2;
		InstanceList[] instanceLists;
		// The proportions 0.9, 0.1 and 0 leave the validation list empty, so only the training and
		// testing parts are used.
		instanceLists = instances.split(new Randoms(), new double[]
		{ .9, .1, 0 });
		Classifier classifier = trainClassifier(instanceLists[TRAINING]);
		return new Trial(classifier, instanceLists[TESTING]);
	}

	public Classifier trainClassifier(InstanceList trainingInstances)
	{
		return (new MaxEntTrainer()).train(trainingInstances);
	}

	public Language getLanguage()
	{
		return Language.ALL;
	}

	public Classifier getModel()
	{
		return classifier;
	}
}
