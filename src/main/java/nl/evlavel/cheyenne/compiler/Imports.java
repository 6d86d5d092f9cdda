/*
 * Keeps the class names that each generated file path must import; the LinkedHashSet drops
 * duplicates and keeps the order in which names were first added.
 */
package nl.evlavel.cheyenne.compiler;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The classes that each generated file imports, each once.
 */
public class Imports
{
  private Map<String, Set<String>> iImports = new HashMap<String, Set<String>>();

  public void add(String pFileName, String pClassName)
  {
    iImports.computeIfAbsent(pFileName, k -> new LinkedHashSet<String>()).add(pClassName);
  }

  public Set<String> get(String pFileName)
  {
    // An unknown path gets a fresh empty set, which is not stored.
    return iImports.getOrDefault(pFileName, new LinkedHashSet<String>());
  }
}
