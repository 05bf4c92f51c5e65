/*
 * Static helpers that write text files as UTF-8 lines and that gather resource lines from across a
 * Gradle build tree. readResources flattens the map built by mapReadResources, which walks the
 * root project directory and skips paths that isIgnoreFile rejects. Plain files whose path
 * contains the name go to readFile, and jars go to readFileFromJar. Both readers trim each line,
 * drop blank ones and store a list only when it is non-empty.
 */
package valbenia.plugin.utils

import groovy.io.FileType
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.gradle.api.Project

class Files {

    static def writeLines(File file, Iterable<String> lines) {
        try {
            // Parent folders are created first so FileOutputStream cannot fail on a missing
            // directory, and any IOException is rethrown unchecked.
            ensureDirExists(file.getParentFile())
            writeLines(new OutputStreamWriter(new FileOutputStream(file), 'UTF-8'), lines)
        } catch (IOException e) {
            throw new RuntimeException(e)
        }
    }

    static def writeLines(Writer output, Iterable<String> lines) {
        PrintWriter writer = new PrintWriter(output)
        for (String line in lines) writer.println(line)
        // Closing the PrintWriter also closes the Writer passed in, so the caller cannot write to
        // it afterwards.
        close(writer)
    }

    static def close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close()
        } catch (IOException ignored) {
        }
    }

    static def ensureDirExists(File targetDir) throws IOException {
        // An existing path passes without a call to mkdirs, and a false result from mkdirs becomes
        // an IOException.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException('Cannot create directory: ' + targetDir.getAbsolutePath())
        }
    }

    static boolean isIgnoreFile(File file, boolean ignoreBuildClasses) {
        // Matching is by substring, so a path such as 'mytarget/a' is also ignored, while
        // 'build/classes/' is skipped only when the flag is true.
        return file.path.contains('target/') ||
            file.path.contains('build/libs/') ||
            file.path.contains('suigeneris/sources/') ||
            file.path.contains('suigeneris/samples/') ||
            file.path.contains('suigeneris/plugin/mm-plugin/') ||
            file.name.endsWith('src.jar') ||
            file.name.endsWith('sources.jar') ||
            (file.path.contains('build/classes/') && ignoreBuildClasses)
    }

    static List<String> readResources(Project project, String fileName, boolean ignoreBuildClasses = true) {
        List lines = new ArrayList<>()
        Map resources = mapReadResources(project, fileName, ignoreBuildClasses)
        // Files are visited in HashMap order, so their order in the result is unspecified, but
        // each file's lines keep their own order.
        resources.each { key, value -> value.each {lines.add(it)} }
        lines
    }

    // Collects the non-empty trimmed lines of every matching file or jar entry below the root project, keyed by relative path
    static Map<String, List<String>> mapReadResources(Project project, String fileName, boolean ignoreBuildClasses = true) {
        Map result = new HashMap<>()
        project.rootProject.projectDir.eachFileRecurse(FileType.ANY) { file ->
            if (!isIgnoreFile(file, ignoreBuildClasses)) {
                // A jar whose own path contains fileName is read here as text and is not opened as
                // an archive.
                if (!file.isDirectory() && file.path.contains(fileName)) readFile(project, file, result)
                else if (file.name.endsWith('.jar')) readFileFromJar(project, file, fileName, result)
            }
        }
        result
    }

    private static void readFile(Project project, File file, Map<String, List<String>> result) {
        def path = project.rootProject.relativePath(file.path)
        List lines = new ArrayList()
        file.eachLine { String line -> if (!line.trim().empty) lines.add(line.trim()) }
        if (!lines.empty) {
            result.put (path, lines)
        }
    }

    private static void readFileFromJar(Project project, File file, String fileName, Map<String, List<String>> result) {
        try {
            def zip = new ZipFile(file)
            def entries = zip.entries()
            entries.each {
                def entryName = it.name
                if (entryName.contains(fileName)) {
                    // The '!/' separator gives the jar URL form that points at one entry inside
                    // the archive.
                    def fullEntryName = file.canonicalPath + '!/' + entryName
                    try {
                        def url = new URL('jar:file://' + fullEntryName)
                        JarURLConnection jarConnection = url.openConnection()
                        def path = project.rootProject.relativePath(url.path)
                        List lines = new ArrayList()
                        jarConnection.inputStream.eachLine { String line -> if (!line.trim().empty) lines.add(line.trim()) }
                        if (!lines.empty) {
                            result.put (path, lines)
                        }
                    } catch (Exception exception) {
                        // A failing entry is logged and skipped, and the remaining entries are
                        // still scanned.
                        project.logger.warn("Unable to load properties from $fullEntryName - $exception")
                    }
                }
            }
            zip.close()
        } catch (ZipException ignored) {
            // A file that is not a valid zip is reported and skipped rather than stopping the
            // walk.
            project.logger.warn("Unable to open JAR file ${file.name}")
        }
    }
}
