/*
 * Runs a JDK HttpServer on loopback with four fixed answers; each handler records the method and
 * the Authorization header, then replies, and uri builds URLs with the port actually bound.
 */
package nl.veltetra.cheyenne.json;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves fixed answers on 127.0.0.1 for the tests and keeps the last request's method and
 * Authorization header.
 */
public class JsonServer
{
  public String iMethod = null;
  public String iAuthorization = null;
  private HttpServer iServer = null;

  public JsonServer() throws IOException
  {
    // Port 0 lets the system pick a free port, and a backlog of 0 means the default.
    iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/object", HttpURLConnection.HTTP_OK, "{\"name\":\"list\",\"city\":\"Z\u00fcrich\",\"items\":[1,2]}");
    serve("/array", HttpURLConnection.HTTP_OK, "[{\"n\":1},{\"n\":2}]");
    serve("/empty", HttpURLConnection.HTTP_NO_CONTENT, null);
    serve("/missing", HttpURLConnection.HTTP_NOT_FOUND, "gone");
    iServer.start();
  }

  private void serve(String pPath, int pStatus, String pBody)
  {
    iServer.createContext(pPath, pExchange ->
    {
      iMethod = pExchange.getRequestMethod();
      iAuthorization = pExchange.getRequestHeaders().getFirst("Authorization");
      byte[] lBody = pBody == null ? null : pBody.getBytes(StandardCharsets.UTF_8);
      // The length is in UTF-8 bytes, not chars (Zürich is 6 chars but 7 bytes); -1 tells
      // HttpServer to send no body, as for /empty.
      pExchange.sendResponseHeaders(pStatus, lBody == null ? -1 : lBody.length);
      if (lBody != null)
        pExchange.getResponseBody().write(lBody);
      pExchange.close();
    });
  }

  public String uri(String pPath)
  {
    return "http://127.0.0.1:" + iServer.getAddress().getPort() + pPath;
  }

  public void stop()
  {
    // A delay of 0 stops the server at once.
    iServer.stop(0);
  }
}
