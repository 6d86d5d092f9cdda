// Stand-in for the knowledgeplaza utility library, which no registry serves: only the member this project calls.
package nl.knowledgeplaza.util;

public class ObjectUtil
{
  /**
   * Null-safe equality: two nulls are equal.
   */
  public static boolean equals(Object pOne, Object pOther)
  {
    return java.util.Objects.equals(pOne, pOther);
  }
}
