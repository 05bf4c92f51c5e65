/*
 * A schema version such as "1.2.10", ordered numerically part by part, so 1.10 comes after 1.9
 * and 1.2 before 1.2.1.
 */
package valbenia.plugin.utils

class SqlVersion implements Comparable<SqlVersion> {

    final String version
    private final List<Integer> parts

    SqlVersion(String version) {
        this.version = version
        parts = version.tokenize('.').collect { it as Integer }
    }

    /**
     * The version in a resource path right after the marker, e.g. "res/db/v1.2/delta/a.sql" with
     * "/db/v" gives 1.2.
     */
    static SqlVersion fromPath(String path, String marker) {
        String rest = path.substring(path.lastIndexOf(marker) + marker.length())
        new SqlVersion(rest.substring(0, rest.indexOf('/')))
    }

    @Override
    int compareTo(SqlVersion other) {
        for (int i = 0; i < Math.min(parts.size(), other.parts.size()); i++) {
            if (parts[i] != other.parts[i]) return parts[i] <=> other.parts[i]
        }
        parts.size() <=> other.parts.size()
    }

    @Override
    String toString() { version }
}
