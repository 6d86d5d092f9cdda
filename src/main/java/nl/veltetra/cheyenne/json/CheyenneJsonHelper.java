/*
 * Runtime helper that the generated code configures through setters and then drives with start()
 * and finish(). finish() dispatches on the action: load and save fetch the URI, parse the response
 * as JSON, convert it to XML with json-lib's XMLSerializer, and parse that XML with dom4j. The
 * resulting XMLDataSet is registered with the Dialog under the configured id. Id, URI, action,
 * auth header and Dialog are shared instance state and must all be set before finish(); the Dialog
 * comes from the one-argument constructor or setDialog.
 */
package nl.veltetra.cheyenne.json;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.XMLDataSet;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.ObjectUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class CheyenneJsonHelper
{
  private static Logger log4j = Log4jUtil.createLogger();

  private StringBuilder iData = null;

  /**
   * These are the same strings the compiler node emits, so generated setAction calls pass this
   * check.
   */
  public final static String ACTION_LOAD = "load";
  public final static String ACTION_SAVE = "save";
  public final static String ACTION_DELETE = "delete";

  private String iId = null;
  public String getId() { return iId; }
  public void setId(String pId) { iId = pId; }

  private String iAction = null;
  public String getAction() { return iAction; }

  public void setAction(String value)
  {
    // No lowercasing happens here, unlike the compiler node's setter, so the value must already be
    // in the exact form of one of the constants.
    if ( ObjectUtil.equals(value, ACTION_LOAD)
         || ObjectUtil.equals(value, ACTION_SAVE)
         || ObjectUtil.equals(value, ACTION_DELETE))
    {
      iAction = value;
    }
    else
    {
      throw new IllegalArgumentException("Only load or save or delete allowed");
    }
  }

  /**
   * The dialog the json dataset is registered with
   */
  private Dialog iDialog = null;
  public Dialog getDialog() { return iDialog; }
  public void setDialog(Dialog pDialog) { iDialog = pDialog; }

  /**
   * URI For the json dataset
   */
  private String iURI = null;
  public String getURI() { return iURI; }
  public void setURI(String pURI) { iURI = pURI; }

  /**
   * Basic authentication header value
   */
  private String iAuthHeader = null;
  public String getAuthHeader() { return iAuthHeader; }
  public void setAuthHeader(String pAuthHeader) { iAuthHeader = pAuthHeader; }

  public CheyenneJsonHelper()
  {
    construct();
  }

  /**
   * The Dialog passed here receives the dataset registered by load or save; a helper built without
   * one cannot complete those actions.
   */
  public CheyenneJsonHelper(Dialog pDialog)
  {
    iDialog = pDialog;
    construct();
  }

  private void construct()
  {
    iData = new StringBuilder();
  }

  public void start()
  {
    // start() only logs; all network and conversion work happens in finish().
    log4j.info("CheyenneJsonHelper.start called");

    log4j.info("CheyenneJsonHelper.start returns");
  }

  public void finish()
  {
    log4j.info("CheyenneJsonHelper.finish called");
    // Do the specific json action

    if ( ObjectUtil.equals( ACTION_LOAD, getAction() ) )
    {
      // Id and URI are checked before any connection is opened, so a missing one fails without
      // network traffic.
      if ( getId() == null )
        throw new IllegalArgumentException("For read the id parameter is mandatory");
      if ( getURI() == null )
        throw new IllegalArgumentException("For read the uri parameter is mandatory");
      load();
    }
    else if ( ObjectUtil.equals( ACTION_SAVE, getAction() ) )
    {
      if ( getId() == null )
        throw new IllegalArgumentException("For save the id parameter is mandatory");
      if ( getURI() == null )
        throw new IllegalArgumentException("For save the uri parameter is mandatory");
      save();
    }
    else if ( ObjectUtil.equals( ACTION_DELETE, getAction() ) )
      throw new CheyenneEngineException("JSON Delete not implemented");

    log4j.info("CheyenneJsonHelper.finish returns");
  }

  private void save()
  {
    log4j.info("CheyenneJsonHelper.save called");

    try
    {
      URL url = new URL(getURI());
      HttpURLConnection conn = null;

      if ( getURI().startsWith("https") )
      {
        conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
      }
      else
      {
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
      }

      if ( getAuthHeader() != null )
      {
        // The stored value is used as the credentials part only; "Basic " is prepended here, so
        // the value must not already include it.
        conn.setRequestProperty("Authorization", "Basic " + getAuthHeader() );
      }


      log4j.debug("Get content");
      // Obtaining the stream sends the request; a 4xx or 5xx status makes HttpURLConnection throw
      // IOException, which surfaces as the engine exception below.
      InputStream input = conn.getInputStream();
      // 202 Accepted and 204 No Content carry no JSON body
      if(conn.getResponseCode()!=HttpURLConnection.HTTP_ACCEPTED && conn.getResponseCode()!=HttpURLConnection.HTTP_NO_CONTENT) {
      BufferedReader br = new BufferedReader( new InputStreamReader(input, "UTF-8") );

      log4j.debug("build json");
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = br.readLine()) != null)
      {
        // readLine strips line terminators, so each line gets a newline appended to keep the
        // original line breaks.
        sb.append(line + "\n");
      }
      br.close();

      // If the text is neither a JSON object nor a JSON array, xml stays empty and the later SAX
      // parse fails with a DocumentException.
      JSON json = JSONSerializer.toJSON( sb.toString() );

      String xml = "";

      log4j.debug("build xml");
      if (json instanceof JSONObject)
      {
        JSONObject jsonObj = (JSONObject)json;
      
        // Marking nested arrays as expandable makes the serializer repeat the key as an element
        // for each item, for example {"a":[1,2]} becomes two sibling a elements rather than one a
        // element wrapping the items.
        setArrayExpandableElements(jsonObj);
        XMLSerializer xmlSerializer = new XMLSerializer();
        // Type hints and namespaces are turned off so the XML carries no json-lib type attributes,
        // and the root element is named json.
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setSkipNamespaces(true);
        xmlSerializer.setTypeHintsEnabled(false);
        xmlSerializer.setForceTopLevelObject(true);
        xmlSerializer.setRootName("json");
        xml = xmlSerializer.write(jsonObj);
      }
      else if (json instanceof JSONArray)
      {
        JSONArray jsonArr = (JSONArray)json;
        setArrayExpandableElements(jsonArr);
        XMLSerializer xmlSerializer = new XMLSerializer();
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setSkipNamespaces(true);
        xmlSerializer.setTypeHintsEnabled(false);
        xmlSerializer.setForceTopLevelObject(true);
        xmlSerializer.setRootName("json");
        // These names only matter for a top-level array, whose items are written as record
        // elements.
        xmlSerializer.setArrayName("records");
        xmlSerializer.setElementName("record");
        xml = xmlSerializer.write(jsonArr);
      } 

      // The XML text is encoded as UTF-8 bytes and re-parsed into a dom4j Document, which is what
      // XMLDataSet wraps.
      Document lDocument = new SAXReader().read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
      XMLDataSet lDataSet = new XMLDataSet(getId(), lDocument);
      getDialog().registerDataSet(lDataSet);
      }
      else
      {
        // For 202 and 204 responses the stream is closed and no dataset is registered.
        input.close();
      }
    }
    catch (MalformedURLException e)
    {
      throw new CheyenneEngineException("Could not load JSON content", e);
    }
    catch (IOException e)
    {
      throw new CheyenneEngineException("Could not load JSON content", e);
    }
    catch (DocumentException e)
    {
      throw new CheyenneEngineException("Could not load JSON content", e);
    }

    log4j.info("CheyenneJsonHelper.save returns");
  }

  private void load()
  {
    log4j.info("CheyenneJsonHelper.load called");
 
    try
    {
      URL url = new URL(getURI());
      // With a plain URLConnection an http or https URI is fetched with the default GET method.
      URLConnection conn = url.openConnection();

      if ( getAuthHeader() != null )
      {
        conn.setRequestProperty("Authorization", "Basic " + getAuthHeader() );
      }

      log4j.debug("Get content");
      InputStream input = conn.getInputStream();
      BufferedReader br = new BufferedReader( new InputStreamReader(input, "UTF-8") );

      log4j.debug("build json");
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = br.readLine()) != null)
      {
        sb.append(line + "\n");
      }
      br.close();

      JSON json = JSONSerializer.toJSON( sb.toString() );

      String xml = "";

      log4j.debug("build xml");
      if (json instanceof JSONObject)
      {
        JSONObject jsonObj = (JSONObject)json;
        setArrayExpandableElements(jsonObj);
        XMLSerializer xmlSerializer = new XMLSerializer();
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setSkipNamespaces(true);
        xmlSerializer.setTypeHintsEnabled(false);
        xmlSerializer.setForceTopLevelObject(true);
        xmlSerializer.setRootName("json");
        xml = xmlSerializer.write(jsonObj);
      }
      else if (json instanceof JSONArray)
      {
        JSONArray jsonArr = (JSONArray)json;
        setArrayExpandableElements(jsonArr);
        XMLSerializer xmlSerializer = new XMLSerializer();
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setSkipNamespaces(true);
        xmlSerializer.setTypeHintsEnabled(false);
        xmlSerializer.setForceTopLevelObject(true);
        xmlSerializer.setRootName("json");
        xmlSerializer.setArrayName("records");
        xmlSerializer.setElementName("record");
        xml = xmlSerializer.write(jsonArr);
      }

      Document lDocument = new SAXReader().read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
      XMLDataSet lDataSet = new XMLDataSet(getId(), lDocument);
      getDialog().registerDataSet(lDataSet);
    }
    catch (MalformedURLException e)
    {
      throw new CheyenneEngineException("Could not load JSON content", e);
    }
    catch (IOException e)
    {
      throw new CheyenneEngineException("Could not load JSON content", e);
    }
    catch (DocumentException e)
    {
      throw new CheyenneEngineException("Could not load JSON content", e);
    }

    log4j.info("CheyenneJsonHelper.load returns");
  }

  /**
   * Recursively walks every value of the object. getJSONArray throws when a value is not an array,
   * and the fallback then tries it as an object, so {"a":{"b":[1]}} reaches and marks b. Primitive
   * values fail both lookups and are skipped silently.
   */
  private void setArrayExpandableElements(JSONObject obj)
  {
    Iterator i = obj.keys();
    while(i.hasNext())
    {
      String key = (String)i.next();
      try
      {
        JSONArray arr = obj.getJSONArray(key);
        arr.setExpandElements(true);
        setArrayExpandableElements(arr);
      }
      catch(Exception e)
      {
        // not an array, try it as a nested object
        try
        {
          setArrayExpandableElements(obj.getJSONObject(key));
        }
        catch(Exception e1)
        {
        }
      }
    }
  }

  /**
   * Same walk applied by index to array elements, so arrays nested directly inside arrays are
   * marked too.
   */
  private void setArrayExpandableElements(JSONArray arr)
  {
    for(int i = 0; i < arr.size(); i++)
    {
      try
      {
        JSONArray arr2 = arr.getJSONArray(i);
        arr2.setExpandElements(true);
        setArrayExpandableElements(arr2);
      }
      catch(Exception e)
      {
        // not an array, try it as a nested object
        try
        {
          setArrayExpandableElements(arr.getJSONObject(i));
        }
        catch(Exception e1)
        {
        }
      }
    }
  }
}
