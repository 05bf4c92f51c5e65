/*
 * Orders elements so each follows the dependencies reachable from it: topologicalSort runs a
 * depth-first tsort from every input element, and tsort recurses into dependencies before adding
 * the element to a shared set.
 */
package valbenia.plugin.utils

import java.util.function.Function

public class Colls {

  //--- Public Methods
  /**
   * Performs a topological sort of a given set. Every element comes after its dependencies.
   *
   * @param   iterable         Elements to be sorted
   * @param   dependenciesFor  function returning the dependencies of each element
   * @return a new ordered set
   */
  public static <E> Iterable<E> topologicalSort(Iterable<E> iterable, Function<E, Iterable<E>> dependenciesFor) {
    // The LinkedHashSet's insertion order is the sort order, and it drops repeats when an element
    // is reached twice.
    Set result = new LinkedHashSet()
    HashSet visited = new HashSet()
    for (e in iterable) {
      tsort(e, result, visited, dependenciesFor)
    }
    return result
  }

  //--- Private Methods
  private static <E> void tsort(E e, Set<E> elements, Set<E> visited, Function<E, Iterable<E>> dependenciesFor) {
    for (dependency in dependenciesFor.apply(e)) {
      if (!visited.contains(dependency)) {
        // Marking before recursing stops a dependency cycle from recursing forever.
        visited.add(dependency)
        tsort(dependency, elements, visited, dependenciesFor)
      }
    }
    elements.add(e)
  }
}
