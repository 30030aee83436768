/*
 * Serves the handlers from DixiHandlerFactory over XML-RPC: init registers each handler class on
 * one Apache XmlRpcServer under "Scobie2Servicia_" plus its simple name, and doPost passes each
 * POST body to that server and writes back the XML reply. init must run before doPost, because
 * mXmlRpcServer is assigned only there.
 */
package de.dfki.km.perspecting.obie.xmlrpc;

import de.dfki.km.perspecting.obie.dixi.server.DixiHandlerFactory;
import de.dfki.util.logging.Logging;
import de.dfki.util.xmlrpc.server.XmlRpcHandlerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcServer;

public class XmlRpcForwardingServlet extends HttpServlet
{
  private static final long        serialVersionUID = 7902055143630640365L;

  public static final String       NAME             = "XmlRpcForwardingServlet";

  private static final Logger      mLog             = Logger.getLogger(XmlRpcForwardingServlet.NAME);

  public static Logger log()
  {
    return XmlRpcForwardingServlet.mLog;
  }

  private XmlRpcServer mXmlRpcServer;

  @Override
  public void init(final ServletConfig config) throws ServletException
  {
    this.mXmlRpcServer = new XmlRpcServer();

    final DixiHandlerFactory factory = DixiHandlerFactory.getInstance();

    // The factory yields classes; each is turned back into its handler through getDixiHandler and
    // wrapped by XmlRpcHandlerFactory so the server can dispatch calls to it by name.
    for (final Class c : factory.getDixiHandlerNames())
    {
      this.mXmlRpcServer.addHandler("Scobie2Servicia_" + c.getSimpleName(),
          XmlRpcHandlerFactory.createHandlerFor(factory.getDixiHandler(c)));

      log().info("Adding handler: Scobie2Servicia_" + c.getSimpleName());
    }
  }

  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException
  {
    // XmlRpc.debug and System.err are JVM-wide, so they are saved here and restored after the
    // reply is written, or when reading or writing fails.
    final boolean oldXmlRpcDebug = XmlRpc.debug;
    final PrintStream oldStdErr = System.err;

    // Only when the logger accepts FINE is library debug output switched on and System.err routed
    // into the logger at INFO, using the request encoding or UTF-8 when none is declared.
    if (log().isLoggable(Level.FINE))
    {
      String encoding = req.getCharacterEncoding();

      if (encoding == null)
      {
        encoding = "UTF-8";
      }

      XmlRpc.setDebug(true);
      System.setErr(Logging.getLoggingStream(log(), Level.INFO, encoding));
    }

    try
    {
      final byte[] result = this.mXmlRpcServer.execute(req.getInputStream());

      res.setContentType("text/xml");

      // The whole reply is already in memory, so its exact byte length can be declared before
      // writing.
      res.setContentLength(result.length);
      final OutputStream output = res.getOutputStream();

      output.write(result);
      output.flush();
    }
    finally
    {
      XmlRpc.setDebug(oldXmlRpcDebug);
      System.setErr(oldStdErr);
    }
  }
}
