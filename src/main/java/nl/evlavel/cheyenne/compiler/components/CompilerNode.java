package nl.evlavel.cheyenne.compiler.components;

import org.dom4j.Element;

import nl.evlavel.cheyenne.compiler.CheyenneCompiler;
import nl.evlavel.cheyenne.compiler.Imports;

/**
 * Base of the compiler nodes: one node turns one page element into lines of Java in the generated
 * file, opening its block in WriteStart and closing it in WriteEnd.
 */
public class CompilerNode
{
  public Element iXMLNode = null;
  public String iFileName = null;
  public Imports iImports = null;
  public CheyenneCompiler iCompiler = null;
  protected boolean iCanContainMixedContent = false;

  public CheyenneCompiler getCompiler() { return iCompiler; }

  public void write(String pLine)
  {
    iCompiler.write(iFileName, pLine);
  }

  public void WriteStart()
  {
    write("{");
  }

  public void WriteEnd()
  {
    write("}");
  }

  public void initSub()
  {
  }

  public void _Settings()
  {
  }
}
