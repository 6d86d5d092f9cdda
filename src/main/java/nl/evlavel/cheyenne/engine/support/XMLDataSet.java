package nl.evlavel.cheyenne.engine.support;

import org.dom4j.Document;

/**
 * An XML document registered with a dialog under an id.
 */
public class XMLDataSet
{
  private String iId = null;
  public String getId() { return iId; }

  private Document iDocument = null;
  public Document getDocument() { return iDocument; }

  public XMLDataSet(String pId, Document pDocument)
  {
    iId = pId;
    iDocument = pDocument;
  }
}
