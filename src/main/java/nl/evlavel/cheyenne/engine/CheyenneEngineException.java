package nl.evlavel.cheyenne.engine;

/**
 * Unchecked failure of the engine while a dialog runs.
 */
public class CheyenneEngineException extends RuntimeException
{
  public CheyenneEngineException(String pMessage)
  {
    super(pMessage);
  }

  public CheyenneEngineException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
