import nl.evlavel.cheyenne.engine.Dialog;

/**
 * Does the engine's part for the example: creates the compiled dialog named by the first
 * argument, runs execute() and prints the XML of each dataset id given after it.
 */
public class RunDialog
{
  public static void main(String[] args) throws Exception
  {
    Dialog lDialog = (Dialog)Class.forName(args[0]).getDeclaredConstructor().newInstance();
    lDialog.execute();
    for (int i = 1; i < args.length; i++)
      System.out.println(lDialog.getDataSet(args[i]).getDocument().asXML());
  }
}
