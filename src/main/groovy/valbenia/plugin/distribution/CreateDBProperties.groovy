/*
 * Gathers every current.properties under the root project, whether a loose file or an entry inside
 * a jar, and writes their lines into one current-all.properties file in the given directory.
 * generateCurrentAll drives the work: listFiles walks the root project tree and appends a "##
 * relative path ##" header, then the raw lines of each source, to a shared list. writeLines then
 * creates the parent directory and writes that list as UTF-8. Files whose paths contain target,
 * build or certain suigeneris subtrees are ignored, and read failures caught below are printed
 * rather than stopping the walk.
 */
package valbenia.plugin.distribution

import groovy.io.FileType
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.gradle.api.Project

class CreateDBProperties {

    static def generateCurrentAll(Project project, File baseDir) {
        def lines = new ArrayList()
        listFiles(project, lines)
        // The output name is fixed, so each run replaces the previous current-all.properties in
        // baseDir.
        File currentAll = new File("$baseDir/current-all.properties")
        writeLines(currentAll, lines)
    }

    static def listFiles(Project project, final List lines) {
        String commentLine = "##"
        // The exclusions are checked against each file's full path, so excluded directories are
        // still walked but none of their files are read.
        project.rootProject.projectDir.eachFileRecurse(FileType.FILES) { file ->
            if (!file.isFile() || file.path.contains("/target") || file.path.contains("/build") || file.path.contains("/suigeneris/sources") ||
                file.path.contains("/suigeneris/samples") || file.path.contains("/suigeneris/plugin/mm-plugin")) {
                // Returning from the closure skips only this file; the recursive walk carries on.
                return
            } else {
                if (file.name == "current.properties") {
                    try {
                        println commentLine + " " + project.rootProject.relativePath(file.path) + " " + commentLine
                        lines.add(commentLine + " " + project.rootProject.relativePath(file.path) + " " + commentLine)
                        file.eachLine { line -> lines.add(line) }
                    } catch (Exception e) {
                        println "Unable to load properties from $file.name - $e"
                    }
                    // Ends this file's handling so the jar branch below is not tried.
                    return // file is done with
                    // process jars
                } else if (file.name.endsWith('jar')) {
                    try {
                        def zip = new ZipFile(file)
                        def entries = zip.entries()
                        entries.each { entry ->
                            def entryName = entry.name
                            // This is a substring match, so an entry such as
                            // conf/current.properties also qualifies.
                            if (entryName.contains("current.properties")) {
                                def fullEntryName = file.canonicalPath + "!/" + entryName
                                try {
                                    // Joining the canonical jar path and the entry name with "!/"
                                    // gives the jar: URL form that JarURLConnection resolves to
                                    // that single entry.
                                    def url = new URL("jar:file://" + fullEntryName)
                                    JarURLConnection jarConnection = url.openConnection()
                                    println commentLine + " " + project.rootProject.relativePath(file.path) + "!/" + entryName + " " + commentLine
                                    lines.add(commentLine + " " + project.rootProject.relativePath(file.path) + "!/" + entryName + " " + commentLine)
                                    jarConnection.inputStream.eachLine { line -> lines.add(line) }
                                } catch (Exception e) {
                                    println "Unable to load properties from $fullEntryName - $e"
                                }
                            }
                        }
                        zip.close()
                    } catch (ZipException ignored) {
                        println "Unable to open JAR file $file.name"
                    }
                }
            }
        }
    }

    /**
     * Any IOException is rethrown unchecked, so callers such as generateCurrentAll need no checked
     * handling.
     */
    static def writeLines(File file, final Iterable<String> lines) {
        try {
            ensureDirExists(file.getParentFile())
            writeLines(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), lines)
        } catch (IOException e) {
            throw new RuntimeException(e)
        }
    }

    static def writeLines(Writer output, final Iterable<String> lines) {
        PrintWriter writer = new PrintWriter(output)
        for (final String line : lines) {
            writer.println(line)
        }
        // Closing flushes the PrintWriter. PrintWriter does not throw on write errors, so failed
        // writes raise nothing here.
        close(writer)
    }

    @SuppressWarnings("EmptyCatchBlock")
    static def close(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close()
            }
        } catch (final IOException e) { // NOSONAR
            // Ignore all ioe
        }
    }

    static def ensureDirExists(final File targetDir) throws IOException {
        // A directory that already exists passes. mkdirs failing on a missing directory becomes an
        // IOException, which writeLines wraps.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Cannot create directory: " + targetDir.getAbsolutePath())
        }
    }
}
