/*
 * A lazily created singleton that hands out one SimpleScobieService for every remote interface it
 * lists. getDixiHandler never looks at the class it is asked for, so all interfaces share one
 * service object and whatever state it holds.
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
import de.dfki.km.perspecting.obie.dixi.service.SimpleScobieService;

import java.util.Arrays;
import java.util.Collection;

/**
 * Hands one SimpleScobieService out as the handler of every remote interface.
 */
public class DixiHandlerFactory
{
  private static DixiHandlerFactory instance = null;

  private final SimpleScobieService service = new SimpleScobieService();

  /**
   * Synchronized so that concurrent first calls create only one factory, and therefore only one
   * service.
   */
  public static synchronized DixiHandlerFactory getInstance()
  {
    if (instance == null)
    {
      instance = new DixiHandlerFactory();
    }
    return instance;
  }

  /**
   * The remote interfaces, each served under its simple name.
   */
  public Collection<Class<?>> getDixiHandlerNames()
  {
    // Every class returned here gets the same handler object from getDixiHandler.
    return Arrays.<Class<?>> asList(LoadOntologySession.class, ExtractInformationFromDocument.class, ExtractTextData.class,
        ExtractLanguageItems.class, ExtractSymbols.class, ExtractInstances.class, ExtractFacts.class, ExtractScenario.class);
  }

  /**
   * The argument is not consulted. Any class, listed or not, yields the same service.
   */
  public Object getDixiHandler(final Class<?> handler)
  {
    return service;
  }
}
