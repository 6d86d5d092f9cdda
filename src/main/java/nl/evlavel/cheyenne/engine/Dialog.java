package nl.evlavel.cheyenne.engine;

import java.util.HashMap;
import java.util.Map;

import nl.evlavel.cheyenne.engine.support.XMLDataSet;

/**
 * Base class of every compiled page: execute() holds the page's generated code, and the datasets
 * that code registers are kept by id.
 */
public abstract class Dialog
{
  private Map<String, XMLDataSet> iDataSets = new HashMap<String, XMLDataSet>();

  public void registerDataSet(XMLDataSet pDataSet)
  {
    iDataSets.put(pDataSet.getId(), pDataSet);
  }

  public XMLDataSet getDataSet(String pId)
  {
    return iDataSets.get(pId);
  }

  public abstract void execute();
}
