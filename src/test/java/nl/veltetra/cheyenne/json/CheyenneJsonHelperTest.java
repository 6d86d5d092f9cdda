/*
 * Drives CheyenneJsonHelper directly against one JsonServer shared by the class, then reads the
 * dataset the helper registered on an empty Dialog. The cases cover load by GET, save by POST, a
 * 204 answer, and which exception each kind of failure raises.
 */
package nl.veltetra.cheyenne.json;

import static org.junit.Assert.*;

import java.io.IOException;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.XMLDataSet;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CheyenneJsonHelperTest
{
  private static JsonServer iServer = null;
  /**
   * JUnit builds a new instance for each test, so each test starts with no datasets.
   */
  private Dialog iDialog = new Dialog() { public void execute() { } };

  @BeforeClass
  public static void startServer() throws IOException
  {
    iServer = new JsonServer();
  }

  @AfterClass
  public static void stopServer()
  {
    iServer.stop();
  }

  /**
   * Runs the helper as the compiled code does and returns the root of the dataset it registered.
   */
  private Element run(String pAction, String pId, String pPath, String pAuthHeader)
  {
    CheyenneJsonHelper lHelper = new CheyenneJsonHelper(iDialog);
    lHelper.setId(pId);
    // A null path leaves the URI unset, which gives the missing-URI case.
    if (pPath != null)
      lHelper.setURI(iServer.uri(pPath));
    lHelper.setAction(pAction);
    lHelper.setAuthHeader(pAuthHeader);
    lHelper.start();
    lHelper.finish();
    XMLDataSet lDataSet = iDialog.getDataSet(pId);
    // The result is null when nothing was registered, as for the 204 answer.
    return lDataSet == null ? null : lDataSet.getDocument().getRootElement();
  }

  @Test
  public void loadTurnsObjectsAndArraysIntoXml()
  {
    // Object keys become child elements of a <json> root, and the two-item array gives two <items>
    // elements.
    Element lRoot = run("load", "object", "/object", "dXNlcjpwYXNz");
    assertEquals("json", lRoot.getName());
    assertEquals("list", lRoot.elementText("name"));
    // the test JVM runs with a US-ASCII default charset (see pom.xml), and JSON is UTF-8
    assertEquals("Z\u00fcrich", lRoot.elementText("city"));
    assertEquals(2, lRoot.elements("items").size());
    assertEquals("GET", iServer.iMethod);
    assertEquals("Basic dXNlcjpwYXNz", iServer.iAuthorization);

    // A top-level array gives one <record> per entry; get(1) is the second entry, whose n is 2.
    lRoot = run("load", "array", "/array", null);
    assertEquals("json", lRoot.getName());
    assertEquals("2", lRoot.elements("record").get(1).elementText("n"));
  }

  @Test
  public void savePostsAndRegistersTheAnswerUnlessItHasNoContent()
  {
    assertEquals("Z\u00fcrich", run("save", "saved", "/object", null).elementText("city"));
    assertEquals("POST", iServer.iMethod);
    assertNull(run("save", "empty", "/empty", null));
  }

  @Test
  public void finishFailsOnDeleteMissingSettingsAndHttpErrors()
  {
    // delete is expected to fail as an engine error even with a valid URI.
    assertThrows(CheyenneEngineException.class, () -> run("delete", "deleted", "/object", null));
    assertThrows(IllegalArgumentException.class, () -> run("load", null, "/object", null));
    assertThrows(IllegalArgumentException.class, () -> run("save", "nouri", null, null));
    for (String lAction : new String[] { "load", "save" })
    {
      // A 404 answer must come back wrapped, with the IOException as its cause.
      CheyenneEngineException e = assertThrows(CheyenneEngineException.class, () -> run(lAction, "missing", "/missing", null));
      assertTrue(e.getCause() instanceof IOException);
    }
  }
}
