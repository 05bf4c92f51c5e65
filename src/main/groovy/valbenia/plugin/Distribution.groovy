/*
 * Fetches distributions and unpacks them into directories under the Gradle project root, skipping
 * any whose directory holds an artifact.json with a matching key. The static download sends a list
 * of artifacts to a fixed dependency service, logs its warnings, fails the build on its errors,
 * and fetches each resolved dependency in parallel through the instance download. An instance
 * tries rsync first when its url starts with "rsync", and falls back to HTTP at the fixed address
 * if rsync fails. Over HTTP it reads metadata, downloads a zip, replaces the target directory with
 * the zip's contents and deletes the zip.
 */
package valbenia.plugin

import groovy.json.JsonSlurper

import java.util.function.Function
import java.util.stream.Collectors

import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project

@SuppressWarnings("GroovyUnusedDeclaration")
class Distribution {
    //~ Static .................................................................................................................................

    private static final String DIST_URL = 'https://dist.example'

    //~ Instance Fields ........................................................................................................................

    String artifact
    String url
    String token
    String name
    String path

    //~ Constructors ...........................................................................................................................

    Distribution(String url, String token, String artifact) {
        this.artifact = artifact
        this.token = token
        this.url = url
        // The name is the second colon-separated field, so "g:foo-bar:1" gives name "foo-bar" and
        // path "foo/bar"; an artifact with no colon throws an index error here.
        name = artifact.split(":")[1]
        path = name.replace("-", "/")
    }

    //~ Methods ................................................................................................................................

    boolean upToDate(Project project) {
        def distDir = new File(project.rootDir, path)
        // A missing distribution directory, or a plain file in its place, means it has to be fetched again
        if (!distDir.exists() || distDir.isFile()) {
            // Removes a stray plain file so that a directory can later be created at that path.
            distDir.delete()
            return false
        } else {
            def file = new File(project.rootDir.path, path + "/artifact.json")
            if (file.exists()) {
                def json = new JsonSlurper().parse(file)
                // Equality is checked against the whole artifact string, so a version change alone
                // forces a refetch.
                return artifact.equals(json.key)
            } else {
                return false
            }
        }
    }

    static void download(List<Distribution> distributions, String token, String url, Project project) {
        // Builds repeated query parameters: artifacts a and b give "a&deps=b", which follows
        // "?deps=".
        def keys = distributions.stream().map(new Function<Distribution, String>() {
            @Override
            String apply(Distribution dist) {
                dist.artifact
            }
        }).collect(Collectors.joining("&deps="))
        def json = "${DIST_URL}/distributions/dependencies/?deps=${keys}".toURL().getText()
        def distInfos = new JsonSlurper().parseText(json)
        if (distInfos.warnings.size > 0) {
            def warnings = distInfos.warnings.stream().collect(Collectors.joining(", ", "Warnings: ", ""))
            project.logger.warn(warnings)
        }
        if (distInfos.errors.size > 0) {
            def errors = distInfos.errors.stream().collect(Collectors.joining(", ", "Errors: ", ""))
            throw new InvalidUserDataException(errors)
        }
        // Each resolved entry becomes the artifact of its own Distribution with the shared url and
        // token, so the url reassignment during fallback stays local to one fetch.
        distInfos.dependencies.parallelStream().each { d ->
            new Distribution(url, token, d).download(project)
        }
    }

    void download(Project project) {
        if (!upToDate(project)) {
            def root = project.rootDir.path + "/" + path
            def logger = Utils.newProgressLogger(project, "Download Dist", "Downloading " + url + " to " + root)
            if (url.startsWith("rsync") && !RSync.sync(project, url, artifact, path, ValbeniaExtension.getExtension(project).progressLoggerFactory)) {
                // Setting an http address makes the HTTP branch below run.
                url = DIST_URL
            }
            if (url.startsWith("http")) {
                def json = "${url}/distributions/${artifact}".toURL().getText(requestProperties: ["X-Tek-App-Token": token])
                def distInfo = new JsonSlurper().parseText(json)
                def distFile = project.file(project.rootDir.path + "/" + artifact + ".zip")
                // Clears the old directory first so that files from a previous version don't
                // survive the unpack.
                project.file(root).deleteDir()
                Download.download(new URL(distInfo.link), distInfo.artifact, distFile, logger)
                project.copy {
                    from project.zipTree(distFile)
                    into project.file(root)
                }
                distFile.delete()
            }
            // Runs only after a fresh fetch, and only for this name, using the unpacked script.
            if ("suigeneris".equals(name)) {
                project.exec {
                    commandLine root + "/bin/installPlugin"
                }
            }
        }
    }
}
