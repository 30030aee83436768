/*
 * A command-line client that shows the order of calls against a running service. It preprocesses
 * the RDF file, loads the session unless it is already loaded, configures it, trains it and
 * extracts from the text file. It then reads back each kind of result by session name and by the
 * text file's path. Every call uses the session name "example", and the absolute text path serves
 * as the document's key.
 */
package de.dfki.km.perspecting.obie.dixi.server;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;

/**
 * Drives a running service: preprocesses an RDF file into a session, loads and configures it,
 * trains its models, extracts information from a text file and prints each kind of result.
 * Arguments: host port [rdf file] [rdf MIME type] [text file]; the files default to the example
 * folder of this module.
 */
public class ScoobieClientExample
{
  public static void main(final String[] args) throws Exception
  {
    // Arguments are positional, so giving a text file means giving all four arguments before it.
    // Missing ones fall back to these defaults.
    final String host = args.length > 0 ? args[0] : "localhost";
    final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
    // The file paths are made absolute before being sent to the service, so they do not depend on
    // this process's working directory.
    final String rdf = new File(args.length > 2 ? args[2] : "example/ontology.ttl").getAbsolutePath();
    final String mimeType = args.length > 3 ? args[3] : "text/turtle";
    final String text = new File(args.length > 4 ? args[4] : "example/text.txt").getAbsolutePath();
    final String session = "example";

    final SimpleScoobieServiceHandler handler = new SimpleScoobieServiceHandler(host, port, session, 0);
    // A failure in preprocessing is printed and ignored, so a session preprocessed by an earlier
    // run can be reused.
    try
    {
      handler.getLoadOntologySessionAPI().preprocessOntologyData(new String[] { rdf }, mimeType, session, "http://example.org/");
    }
    catch (final Exception e)
    {
      System.out.println("Using the session preprocessed before (" + e.getMessage() + ")");
    }
    // Loading happens only when the session is not yet loaded, because loading a session that is
    // already loaded throws.
    if (!handler.getLoadOntologySessionAPI().isOntologyLoaded(session))
    {
      handler.getLoadOntologySessionAPI().loadOntologyData(session);
    }
    // Configuration has to come before training, and training before extraction.
    handler.getExtractInformationFromDocument().configureExtractionSession(session, 0);
    handler.getExtractInformationFromDocument().trainModels(session);
    // Results are stored under this text path, which every getter below passes again to find them.
    handler.getExtractInformationFromDocument().extractInformationFromFile(session, text);

    System.out.println("Document: " + handler.getExtractTextDataAPI().getDocument(session, text).getPlainText());
    System.out.println("Sentences: " + handler.getExtractLanguageItemsAPI().getSentences(session, text));
    System.out.println("Tokens: " + handler.getExtractLanguageItemsAPI().getTokens(session, text));
    System.out.println("POS tags: " + handler.getExtractLanguageItemsAPI().getPOSTags(session, text));
    // Lists of strings above are printed as they are, while bean collections go through print to
    // show their properties.
    print("Noun phrases", handler.getExtractLanguageItemsAPI().getNounPhrases(session, text));
    print("Content symbols", handler.getExtractSymbolsAPI().getContentSymbols(session, text));
    print("Structured entities", handler.getExtractSymbolsAPI().getStructuredEntities(session, text));
    print("Classified tokens", handler.getExtractSymbolsAPI().getClassifiedTokens(session, text));
    print("Classified phrases", handler.getExtractSymbolsAPI().getClassifiedPhrases(session, text));
    print("Recognized instances", handler.getExtractInstancesAPI().getRecognizedInstances(session, text));
    print("Disambiguated instances", handler.getExtractInstancesAPI().getDisambiguatedInstances(session, text));
    print("Extracted facts", handler.getExtractFactsAPI().getExtractedFacts(session, text));
    print("Selected facts", handler.getExtractFactsAPI().getSelectedFacts(session, text));
    System.out.println(handler.getExtractScenarioAPI().getRDF(session, text, "TURTLE", 0));
  }

  /**
   * Prints each bean's properties.
   */
  private static void print(final String title, final Iterable<?> beans) throws Exception
  {
    System.out.println(title + ":");
    for (final Object bean : beans)
    {
      System.out.println("  " + describe(bean));
    }
  }

  /**
   * Lists the bean's properties through java.beans.Introspector, with Object as the stop class so
   * that getClass is left out. Each property with a getter is written as name=value followed by a
   * space. A FactBean, for example, gives belief=..., object=..., predicate=... and subject=...
   * entries.
   */
  private static String describe(final Object bean) throws Exception
  {
    final StringBuilder builder = new StringBuilder();
    for (final PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors())
    {
      builder.append(p.getName()).append('=').append(p.getReadMethod().invoke(bean)).append(' ');
    }
    return builder.toString();
  }
}
