/*
 * Compiles page XML into a Dialog subclass: each child of the page root goes to compileNode, which
 * loads a node class by reflection from the element name, wires it to this compiler and the shared
 * Imports, and lets it write lines around its children; compile then wraps those lines in
 * execute() and writes the file.
 */
package nl.evlavel.cheyenne.compiler;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import nl.evlavel.cheyenne.compiler.components.CompilerNode;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Compiles page files into Java: each child element of a page's root is handed to the compiler
 * node named after it, and the lines the nodes write become the execute() of a Dialog subclass.
 */
public class CheyenneCompiler
{
  public static final String NODE_PREFIX = "nl.evlavel.cheyenne.compiler.components.CheyenneNode_";

  private int iNodeCount = 0;
  private Imports iImports = new Imports();
  private Map<String, StringBuilder> iSources = new HashMap<String, StringBuilder>();

  public int getNextUniqueNodeCount()
  {
    // Pre-increment, so the first call returns 1.
    return ++iNodeCount;
  }

  public void write(String pFileName, String pLine)
  {
    // Four spaces place each line inside execute().
    iSources.computeIfAbsent(pFileName, k -> new StringBuilder()).append("    ").append(pLine).append("\n");
  }

  /**
   * Compiles one page file into <out>/<page>.java and returns that file.
   */
  public File compile(File pPage, File pOut) throws Exception
  {
    // A page file named nested.xml gives the class nested.
    String lPage = pPage.getName().replaceFirst("\\.xml$", "");
    File lFile = new File(pOut, lPage + ".java");
    String lFileName = lFile.getPath();
    // Nothing is written until every node has compiled, so a failing element leaves no .java file.
    for (Element lElement : new SAXReader().read(pPage).getRootElement().elements())
      compileNode(lElement, lFileName);

    StringBuilder lSource = new StringBuilder("import nl.evlavel.cheyenne.engine.Dialog;\n");
    for (String lImport : iImports.get(lFileName))
      lSource.append("import " + lImport + ";\n");
    lSource.append("\npublic class " + lPage + " extends Dialog\n{\n  public void execute()\n  {\n");
    lSource.append(iSources.getOrDefault(lFileName, new StringBuilder())).append("  }\n}\n");
    pOut.mkdirs();
    Files.writeString(lFile.toPath(), lSource);
    return lFile;
  }

  private void compileNode(Element pElement, String pFileName) throws Exception
  {
    CompilerNode lNode = null;
    try
    {
      // A <json> element loads CheyenneNode_json, and only a missing class becomes
      // IllegalArgumentException.
      lNode = (CompilerNode)Class.forName(NODE_PREFIX + pElement.getName()).getDeclaredConstructor().newInstance();
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalArgumentException("No compiler node for element <" + pElement.getName() + ">");
    }
    lNode.iXMLNode = pElement;
    lNode.iFileName = pFileName;
    lNode.iImports = iImports;
    lNode.iCompiler = this;
    // The wiring comes first because write needs iCompiler and iFileName; children compile between
    // WriteStart and WriteEnd, so their lines fall inside the parent's block.
    lNode._Settings();
    lNode.initSub();
    lNode.WriteStart();
    for (Element lChild : pElement.elements())
      compileNode(lChild, pFileName);
    lNode.WriteEnd();
  }

  /**
   * Arguments: the output folder, then one or more page files.
   */
  public static void main(String[] args)
  {
    CheyenneCompiler lCompiler = new CheyenneCompiler();
    try
    {
      // args[0] is the output folder; a failure exits with status 1 and keeps the pages already
      // written.
      for (int i = 1; i < args.length; i++)
        System.out.println(lCompiler.compile(new File(args[i]), new File(args[0])));
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
