/*
 * Reads schema names and their dependencies from schema-list resources and orders them so each
 * schema follows its dependencies. It also collects the SQL scripts that bring a schema up to
 * date, sorted in a TreeSet: the full current script when no origin version is given, otherwise
 * each versioned delta newer than the origin.
 */
package valbenia.plugin.utils

import org.gradle.api.Project

public class SchemaDefinition {

  static String SCHEMA_LIST_FILE = 'META-INF/schema-list'

  static String SUIGENERIS_SCHEMA = 'SG'

  //--- Public Methods
  /**
   * retrieve all scanned schemas from SCHEMA_LIST_FILE
   */
  public static Iterable<String> retrieveSchemas(Project project) {
    Map schemas = new LinkedHashMap()
    List empty = new ArrayList()

    // SG is registered first with no dependencies, so it leads the order; a later line naming SG
    // replaces its value but keeps its place.
    schemas.put(SUIGENERIS_SCHEMA.toUpperCase(), empty)
    //  schema dependencies
    for (String line in Files.readResources(project, SCHEMA_LIST_FILE, false)) {
      // Parse schemas
      int pos = line.indexOf(' ')
      // A line is a name plus optional comma-separated dependencies after a space, e.g. "B A,C"
      // makes B depend on A and C.
      String schema = (pos == -1) ? line : line.substring(0, pos)
      String dependencies = (pos == -1) ? "" : line.substring(pos + 1)
      schemas.put(schema, dependencies.empty ? empty : Arrays.asList(dependencies.split(',')))
    }

    // order schemas
    def dependenciesFor = { s -> Predefined.notNull(schemas.get(s), empty) }
    return Colls.topologicalSort(schemas.keySet(), dependenciesFor)
  }

  /**
   * retrieve all sql deltas
   */
  public static TreeSet<SqlDelta> findDeltas(Project project, String schema, String originVersion, String currentVersion) {
    TreeSet result = new TreeSet()

    SqlVersion fromVersion = null
    if (originVersion != null && !originVersion.isEmpty()) {
      fromVersion = new SqlVersion(originVersion)
    }
    SqlVersion toVersion = null
    if (currentVersion != null && !currentVersion.isEmpty()) {
      toVersion = new SqlVersion(currentVersion)
    }

    // full version
    if (fromVersion == null) {
      Map resourcesCurrent = Files.mapReadResources(project, "current/" + schema + ".sql")
      resourcesCurrent.each { path, lines ->
        result.add(new SqlDelta(toVersion, path, lines))
      }
    }
    // find deltas
    else {
      Map resourcesDelta = Files.mapReadResources(project, "delta/" + schema + ".sql")
      resourcesDelta.each { path, lines ->
        SqlVersion deltaVersion = SqlVersion.fromPath(path, "/db/v")
        // Only deltas strictly newer than the origin are kept, with the version taken from the
        // path via the /db/v marker.
        if (deltaVersion > fromVersion) {
          result.add(new SqlDelta(deltaVersion, path, lines))
        }
      }
    }
    return result
  }
}
