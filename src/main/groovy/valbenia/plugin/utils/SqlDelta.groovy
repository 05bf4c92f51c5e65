/*
 * The SQL lines of one schema script and the path they were read from, ordered by version so a
 * TreeSet gives the deltas oldest first.
 */
package valbenia.plugin.utils

class SqlDelta implements Comparable<SqlDelta> {

    final SqlVersion version
    final String path
    final List<String> lines

    SqlDelta(SqlVersion version, String path, List<String> lines) {
        this.version = version
        this.path = path
        this.lines = lines
    }

    @Override
    int compareTo(SqlDelta other) {
        version <=> other.version
    }
}
