/*
 * Generates Java source for a JSON data node. WriteStart emits a CheyenneJsonHelper declaration,
 * then setter calls built from the XML node's id, uri, action and authHeader attributes, then a
 * start() call; WriteEnd emits the matching finish() call. _Settings must run before WriteStart
 * because it fixes the variable name that every emitted line uses. The action attribute is
 * required and is checked at compile time.
 */
package nl.evlavel.cheyenne.compiler.components;

public class CheyenneNode_json extends CompilerNode
{
  private String iAction = null;
  public static final String ACTION_READ = "load";
  public static final String ACTION_WRITE = "save";
  public static final String ACTION_DELETE = "delete";

  public void setAction(String value)
  {
    // Matching ignores case, so "Save" is stored as "save"; a null value fails here with a
    // NullPointerException.
    value = value.toLowerCase();
    if (ACTION_READ.equals(value) || ACTION_WRITE.equals(value) || ACTION_DELETE.equals(value))
      iAction = value;
    else
    throw new IllegalArgumentException("Action is one of: load , save or delete");
  }
  public String getAction() { return iAction; }
  public boolean isWrite() { return ACTION_WRITE.equals(iAction); }
  public boolean isRead() { return ACTION_READ.equals(iAction); }

  private String iId = null;

  /**
   * Local variable name used in every emitted statement, assigned by _Settings, for example
   * "lJson3".
   */
  public String iVariableName;


  public void setId( String value ) { iId = value; }
  public String getId() { return iId; }

  @Override
  public void WriteStart()   
  { 
    super.WriteStart();
    // add creating the JSON client
    write( "CheyenneJsonHelper " + iVariableName + " = new CheyenneJsonHelper(this);" );  

    if( iXMLNode.attributeValue("id") != null )
      write( iVariableName + ".setId(\"" + iXMLNode.attributeValue("id") + "\");" );

    // uri of json
    if( iXMLNode.attributeValue("uri") != null )
      write( iVariableName + ".setURI(\"" + iXMLNode.attributeValue("uri") + "\");" );

    
    if( iXMLNode.attributeValue("id") != null )
      write( iVariableName + ".setId(\"" + iXMLNode.attributeValue("id") + "\");" );

    // get the action
    if ( iXMLNode.attributeValue( "action" ) != null )
    {
      // The attribute is checked and lowercased before it is emitted, so action="LOAD" produces
      // setAction("load") and an unknown value stops compilation.
      setAction( iXMLNode.attributeValue( "action" ) );
      write( iVariableName + ".setAction(\"" + getAction() + "\");" );
    }
    else
      throw new IllegalArgumentException("Action is one of: read, write or delete");

    // getting authentication header
    if ( iXMLNode.attributeValue("authHeader") != null )
      write( iVariableName + ".setAuthHeader(\"" + iXMLNode.attributeValue("authHeader") + "\");" );

    // start json dataset
    write( iVariableName + ".start();" );  
 }

  @Override
  public void WriteEnd()     
  { 
    // end json dataset
    write( iVariableName + ".finish();" );  
    super.WriteEnd(); 
  }

  @Override
  public void initSub()  
  {
    super.initSub();

    // add the imports for the JSON client
    iImports.add(iFileName, "nl.veltetra.cheyenne.json.CheyenneJsonHelper");
  }

  protected String getResolveEscape() {
	return "NONE";
  }


  public void _Settings()
  {
    // set defaults
    // handle mixed content
    iCanContainMixedContent = true;
    // The compiler's counter gives each JSON node its own variable, so two nodes in one generated
    // file never declare the same name.
    iVariableName = "lJson" + getCompiler().getNextUniqueNodeCount();
  }    
}
