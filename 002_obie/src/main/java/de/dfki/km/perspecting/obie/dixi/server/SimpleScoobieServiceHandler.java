/*
 * Holds the connection settings for one remote service and a list of document strings, and at
 * construction builds eight XML-RPC client proxies, one per mixin interface, all aimed at the same
 * domain and port. Each proxy is bound to the handler name "Scobie2Servicia_" plus the interface's
 * simple name, which is the same scheme XmlRpcForwardingServlet uses when it registers its
 * handlers. Callers take a proxy from its getter and invoke the remote methods on it directly,
 * while the document list is kept and queried through addDoc, hasDoc and removeDoc.
 */
package de.dfki.km.perspecting.obie.dixi.server;

import de.dfki.km.perspecting.obie.dixi.mixin.ExtractFacts;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractInformationFromDocument;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractInstances;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractLanguageItems;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractScenario;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractSymbols;
import de.dfki.km.perspecting.obie.dixi.mixin.ExtractTextData;
import de.dfki.km.perspecting.obie.dixi.mixin.LoadOntologySession;
import de.dfki.util.xmlrpc.XmlRpc;

import java.util.Collection;
import java.util.LinkedList;

public class SimpleScoobieServiceHandler
{
  /**
   * Document strings registered through addDoc, kept in insertion order; a LinkedList keeps
   * duplicates, so the same string added twice is stored twice.
   */
  protected Collection<String>      docs           = null;

  protected String                  domain         = null;

  protected ExtractFacts            extractFactsAPI = null;

  protected ExtractInformationFromDocument extractInformationFromDocument =null;

  protected ExtractInstances        extractInstancesAPI = null;

  protected ExtractLanguageItems    extractLanguageItemsAPI = null;

  protected ExtractScenario         extractScenarioAPI = null;

  protected ExtractSymbols          extractSymbolsAPI = null;

  protected ExtractTextData         extractTextDataAPI = null;

  protected LoadOntologySession     loadOntologySessionAPI = null;

  protected int                     performance    = 0;

  protected int                     port           = 0;

  protected String                  session        = null;

  /**
   * Every proxy below is built from the domain and port passed here, so later calls to setDomain
   * or setPort change only the stored values and their getters, not the address the proxies
   * already hold.
   */
  public SimpleScoobieServiceHandler(final String domain, final int port, final String session, final int performance)
  {
    this.domain = domain;
    this.port = port;
    this.session = session;
    this.performance = performance;
    docs = new LinkedList<String>();

    // The handler name is the prefix plus the interface's simple name, so LoadOntologySession
    // becomes "Scobie2Servicia_LoadOntologySession", matching the name the servlet registers for
    // that class.
    loadOntologySessionAPI = (LoadOntologySession) XmlRpc.createClient(LoadOntologySession.class,
        "Scobie2Servicia_LoadOntologySession", this.domain, this.port);
    
    extractInformationFromDocument = (ExtractInformationFromDocument) XmlRpc.createClient(ExtractInformationFromDocument.class,
        "Scobie2Servicia_ExtractInformationFromDocument", this.domain, this.port);

    extractLanguageItemsAPI = (ExtractLanguageItems) XmlRpc.createClient(ExtractLanguageItems.class,
        "Scobie2Servicia_ExtractLanguageItems", this.domain, this.port);

    extractTextDataAPI = (ExtractTextData) XmlRpc.createClient(ExtractTextData.class,
        "Scobie2Servicia_ExtractTextData", this.domain, this.port);

    extractSymbolsAPI = (ExtractSymbols) XmlRpc.createClient(ExtractSymbols.class, "Scobie2Servicia_ExtractSymbols",
        this.domain, this.port);

    extractInstancesAPI = (ExtractInstances) XmlRpc.createClient(ExtractInstances.class,
        "Scobie2Servicia_ExtractInstances", this.domain, this.port);

    extractFactsAPI = (ExtractFacts) XmlRpc.createClient(ExtractFacts.class, "Scobie2Servicia_ExtractFacts",
        this.domain, this.port);

    extractScenarioAPI = (ExtractScenario) XmlRpc.createClient(ExtractScenario.class,
        "Scobie2Servicia_ExtractScenario", this.domain, this.port);
  }

  public void addDoc(final String doc)
  {
    docs.add(doc);
  }

  /**
   * Returns the live list rather than a copy, so changes made through it by a caller show up in
   * hasDoc and removeDoc.
   */
  public Collection<String> getDocs()
  {
    return docs;
  }

  public String getDomain()
  {
    return domain;
  }

  public ExtractFacts getExtractFactsAPI()
  {
    return extractFactsAPI;
  }

  public ExtractInformationFromDocument getExtractInformationFromDocument()
  {
    return extractInformationFromDocument;
  }

  public ExtractInstances getExtractInstancesAPI()
  {
    return extractInstancesAPI;
  }

  public ExtractLanguageItems getExtractLanguageItemsAPI()
  {
    return extractLanguageItemsAPI;
  }

  public ExtractScenario getExtractScenarioAPI()
  {
    return extractScenarioAPI;
  }

  public ExtractSymbols getExtractSymbolsAPI()
  {
    return extractSymbolsAPI;
  }

  public ExtractTextData getExtractTextDataAPI()
  {
    return extractTextDataAPI;
  }

  public LoadOntologySession getLoadOntologySessionAPI()
  {
    return loadOntologySessionAPI;
  }

  public int getPerformance()
  {
    return performance;
  }

  public int getPort()
  {
    return port;
  }

  public String getSession()
  {
    return session;
  }

  /**
   * Matches by String equality, not identity, walking the list from the front.
   */
  public boolean hasDoc(final String doc)
  {
    return docs.contains(doc);
  }

  /**
   * Removes only the first equal entry, so a doc added twice is still reported by hasDoc after one
   * call; removing an absent doc leaves the list unchanged.
   */
  public void removeDoc(final String doc)
  {
    docs.remove(doc);
  }

  /**
   * The client proxies are not rebuilt here; they keep the domain given to the constructor.
   */
  public void setDomain(final String domain)
  {
    this.domain = domain;
  }

  public void setPerformance(final int performance)
  {
    this.performance = performance;
  }

  public void setPort(final int port)
  {
    this.port = port;
  }

  public void setSession(final String session)
  {
    this.session = session;
  }
}
