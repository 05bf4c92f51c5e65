/*
 * Resolves dependencies from an HTTP distribution service that expects an app token in the
 * X-Tek-App-Token request header. fetch reads a JSON descriptor for the artifact and saves it in
 * the dependency directory. It then downloads the zip that the descriptor links to, unpacks it
 * there and deletes the zip. rebase asks the service for its latest text for an artifact group,
 * name and branch. Both find the token the same way: a token set on the repository first, then
 * project properties keyed by the repository name.
 */
package valbenia.plugin.repositories

import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.gradle.api.internal.artifacts.repositories.AbstractArtifactRepository
import valbenia.plugin.Download
import valbenia.plugin.Utils

class TekArtifactRepository extends AbstractArtifactRepository implements FetchArtifactRepository {
    String url = 'https://dist.example'
    String token

    @Override
    String toString() {
        return name
    }

    @Override
    boolean fetch(final Project project, final Dependency dependency, final File dependencyDir) {
        def authToken = findToken(project)
        if (authToken == null) {
            project.logger.warn('Cannot find token for repository ' + name)
            return false
        }

        def progressLogger = Utils.newProgressLogger(project, 'Download from Dist', 'Download dependency via valbenia distributions')

        def json = null
        try {
            def jsonUrl = "${url}/distributions/${dependency.artifact}"
            project.logger.info("Fetch dependency ${jsonUrl}")
            // The descriptor is fetched with the token header; an IOException ends the fetch with
            // false before anything is written to disk.
            json = jsonUrl.toURL().getText(requestProperties: ['X-Tek-App-Token': authToken])
        } catch (IOException e) {
            if (project.logger.isInfoEnabled()) project.logger.info('Failed to download artifact info', e)
            return false
        }

        def jsonFile = project.file("${dependencyDir}/artifact.json")
        // The descriptor is saved before parsing, so it stays on disk even when it has no link and
        // fetch returns false.
        jsonFile.write(json)
        def distInfo = (new JsonSlurper()).parseText(json)

        if (distInfo.link == null) return false
        def distFilePath = "${dependencyDir}/${dependency.artifact}.zip"
        project.logger.info("Dist file is ${distFilePath}")
        def distFile = project.file(distFilePath)
        def distLink = new URL(distInfo.link)
        // The token goes only to links on the repository's own protocol, host and port, so a link
        // to another host is downloaded without it.
        def headers = isRepositoryUrl(distLink) ? ['X-Tek-App-Token': authToken] : [:]
        Download.download(distLink, distInfo.artifact, distFile, progressLogger, headers)

        // Download failure is detected only by the zip being absent afterwards.
        if (!distFile.exists()) return false

        project.copy {
            from project.zipTree(distFile)
            into dependencyDir
        }
        project.logger.info("Deleting ${distFile}")
        // After unpacking, the directory holds artifact.json plus the archive contents, not the
        // zip.
        project.delete(distFile)
        return true
    }

    @Override
    String rebase(Project project, Dependency dependency, String branch) {
        try {
            // Returns the response body as text, or null on an IOException.
            return "${url}/distributions/latest/${dependency.artifactGroup}/${dependency.artifactName}/${branch}".toURL()
                 .getText(requestProperties: ['X-Tek-App-Token': findToken(project)])
        } catch (IOException e) {
            if (project.logger.isInfoEnabled()) project.logger.info('Failed to download latest artifact', e)
            return null
        }
    }

    // Looks up "<name><suffix>", then "env.<name><suffix>", then "system.<name><suffix>" in the project properties
    def checkProperty(final Project project, final String suffix) {
        def propName = "${name}${suffix}".toString()
        if (project.hasProperty(propName)) return project.properties[propName]

        propName = "env.${name}${suffix}".toString()
        if (project.hasProperty(propName)) return project.properties[propName]

        propName = "system.${name}${suffix}".toString()
        if (project.hasProperty(propName)) return project.properties[propName]

        return null
    }

    private boolean isRepositoryUrl(URL link) {
        def base = new URL(url)
        def linkPort = link.port == -1 ? link.defaultPort : link.port
        def basePort = base.port == -1 ? base.defaultPort : base.port
        return link.protocol.equalsIgnoreCase(base.protocol) && link.host.equalsIgnoreCase(base.host) && linkPort == basePort
    }

    /**
     * For a repository named dist, tries the set token, then distToken, env.distToken and
     * system.distToken, the same order as checkProperty.
     */
    private String findToken(Project project) {
        if (token) return token
        def suffix = "Token"
        def propName = "${name}${suffix}".toString()
        if (project.hasProperty(propName)) return project.properties[propName]

        propName = "env.${name}${suffix}".toString()
        if (project.hasProperty(propName)) return project.properties[propName]

        propName = "system.${name}${suffix}".toString()
        if (project.hasProperty(propName)) return project.properties[propName]

        return null
    }
}
