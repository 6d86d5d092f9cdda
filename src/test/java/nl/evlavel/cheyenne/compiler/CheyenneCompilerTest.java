/*
 * Runs the compiler end to end: a page is written to a temporary folder, compiled by main, built
 * with the system Java compiler on the test classpath, then loaded and executed against a local
 * JsonServer; a second test checks that bad pages fail at compile time.
 */
package nl.evlavel.cheyenne.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.veltetra.cheyenne.json.JsonServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheyenneCompilerTest
{
  @Rule
  public TemporaryFolder iFolder = new TemporaryFolder();

  private File page(String pName, String pXml) throws Exception
  {
    File lPage = new File(iFolder.getRoot(), pName + ".xml");
    // The compiler reads only the root's children, so the root's name does not matter.
    Files.writeString(lPage.toPath(), "<page>" + pXml + "</page>");
    return lPage;
  }

  @Test
  public void compiledPageRunsNestedJsonNodes() throws Exception
  {
    JsonServer lServer = new JsonServer();
    try
    {
      File lOut = new File(iFolder.getRoot(), "out");
      File lPage = page("nested", "<json action=\"Load\" id=\"outer\" uri=\"" + lServer.uri("/object") + "\" authHeader=\"abc\">"
          + "<json action=\"save\" id=\"inner\" uri=\"" + lServer.uri("/array") + "\"/></json>");
      CheyenneCompiler.main(new String[] { lOut.getPath(), lPage.getPath() });

      String lClassPath = System.getProperty("java.class.path");
      // A result of 0 means javac succeeded; with no -d option the class lands beside its source
      // in out.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", lClassPath, lOut + "/nested.java"));
      // Using the test's loader as parent keeps Dialog the same class on both sides, so the cast
      // below works.
      try (URLClassLoader lLoader = new URLClassLoader(new URL[] { lOut.toURI().toURL() }, getClass().getClassLoader()))
      {
        Dialog lDialog = (Dialog)lLoader.loadClass("nested").getDeclaredConstructor().newInstance();
        lDialog.execute();
        assertEquals("list", lDialog.getDataSet("outer").getDocument().getRootElement().elementText("name"));
        assertEquals(2, lDialog.getDataSet("inner").getDocument().getRootElement().elements("record").size());
        // The server keeps only the latest request's header.
        assertEquals("Basic abc", lServer.iAuthorization);
      }
    }
    finally
    {
      lServer.stop();
    }
  }

  @Test
  public void badActionsAndUnknownElementsAreCompileErrors() throws Exception
  {
    File lOut = iFolder.getRoot();
    for (String lXml : new String[] { "<json action=\"fetch\" id=\"a\"/>", "<json id=\"a\"/>", "<foo/>" })
    {
      File lPage = page("bad", lXml);
      // A fresh compiler is used each time, so no lines from an earlier failed attempt remain in
      // its sources.
      assertThrows(IllegalArgumentException.class, () -> new CheyenneCompiler().compile(lPage, lOut));
    }
    assertFalse(new File(lOut, "bad.java").exists());
  }
}
