/*
 * Resolves and publishes build artifacts through a Teamcity server's guest REST API and its
 * service messages. fetch looks up the newest successful build carrying the dependency's tag,
 * downloads its zip of artifacts into the dependency directory, unpacks it there and removes the
 * zip. rebase finds the newest build tagged with a group, artifact and branch, then reads that
 * build's other tags to recover the versioned artifact tag. push runs inside a Teamcity build and
 * only prints service messages, which Teamcity reads from standard output to publish the files and
 * tag the build. The instance keeps no state apart from the server url.
 */
package valbenia.plugin.repositories

import valbenia.plugin.Download
import valbenia.plugin.Utils
import org.gradle.api.Project
import org.gradle.api.distribution.Distribution
import org.gradle.api.internal.artifacts.repositories.AbstractArtifactRepository

/**
 * Artifact repository backed by Teamcity builds: dependencies are fetched from the artifacts of tagged builds and
 * distributions are published through Teamcity service messages.
 */
class TeamcityArtifactRepository extends AbstractArtifactRepository implements FetchArtifactRepository, PushArtifactRepository {
    public static final LOOKUP_LIMIT_PROPERTY = 'valbenia.teamcity.lookupLimit'

    //~ Instance Fields ..............................................................................................................................

    String url

    //~ Methods ......................................................................................................................................

    String toString(){ return name }

    /** Fetch artifact builds with a tag of the type ${artifact} and download it */
    boolean fetch(Project project, Dependency dependency, File dependencyDir) {
        def progressLogger = Utils.newProgressLogger(project, 'Teamcity', "Download dependency from Teamcity ${url}")
        def buildId
        try {
            def lookupLimit = project.properties.getOrDefault(LOOKUP_LIMIT_PROPERTY, System.getProperty(LOOKUP_LIMIT_PROPERTY, '1000000'))

            // The locator asks for at most one build among the first lookupLimit, includes builds
            // that the default filter would hide, accepts only successful builds, and requires a
            // tag equal to the dependency's artifact; guestAuth means no credentials are sent.
            def xmlResultUrl = "${this.url}/guestAuth/app/rest/builds?locator=defaultFilter:false,count:1,lookupLimit:${lookupLimit},status:SUCCESS,tag:(condition:(value:(${dependency.artifact})))"
            project.logger.info("Fetch dependency ${xmlResultUrl}")
            def xmlResult = xmlResultUrl.toURL().text
            def builds = new XmlSlurper().parseText(xmlResult)
            if (builds.@count != 1){ return false }
            buildId = builds.build.@id
        }
        catch (IOException e){
            // The stack trace is logged only at info level, so a failed lookup stays quiet by
            // default and is reported to the caller as false.
            if (project.logger.infoEnabled){ project.logger.info('Failed to obtain build with tag', e) }
            return false
        }

        // With artifactName "app" and artifactVersion "1.2", this is "app-1.2" and the download
        // URL ends in "/artifacts/content/app-1.2.zip".
        def artifact = "${dependency.artifactName}-${dependency.artifactVersion}"
        def artifactUrl = "${this.url}/guestAuth/app/rest/builds/id:${buildId}/artifacts/content/${artifact}.zip"
        project.logger.info("Artifact url is ${artifactUrl}")

        // The zip is written into the same directory it is unpacked into, which is why it is
        // deleted once the copy is done.
        def distFile = project.file("${dependencyDir}/${artifact}.zip")
        Download.download(new URL(artifactUrl), dependency.artifact, distFile, progressLogger)
        // A download that produced no file ends here, before zipTree would be asked to read a
        // missing archive.
        if (!distFile.exists()){ return false }
        project.copy {
            from project.zipTree(distFile)
            into dependencyDir
        }
        project.logger.info("Deleting ${distFile}")
        project.delete(distFile)
        return true
    }

    /**
     * Rebase branch based dependencies: Get the latest version of specified group:artifact with the tag artifact:branch.
     */
    String rebase(Project project, Dependency dependency, String branch) {
        def progressLogger = Utils.newProgressLogger(project, 'Teamcity', 'Get latest version from teamcity')
        progressLogger.started()
        progressLogger.progress("Fetch latest ${dependency.name}")

        // The prefix ends with a colon so that a group "g" and artifact "a" match "g:a:1.0-x" but
        // not "g:ab:1.0-x".
        def artifactPrefix = "${dependency.artifactGroup}:${dependency.artifactName}:"
        def latestTag = "${dependency.artifactGroup}:${dependency.artifactName}:${branch}"

        def buildId
        def artifact
        try {
            // This query uses the older count and tag parameters rather than a locator, so it
            // carries no status filter.
            def xmlResult = "${this.url}/guestAuth/app/rest/builds?count=1&tag=${latestTag}".toURL().text
            def builds = new XmlSlurper().parseText(xmlResult)
            if (builds.@count != 1){ return null }
            buildId = builds.build.@id
        }
        catch (IOException e){
            if (project.logger.infoEnabled){ project.logger.info("Failed to obtain latest build with tag ${latestTag}", e) }
            return null
        }

        try {
            def xmlArtifactTagsUrl = "${this.url}/guestAuth/app/rest/builds/id:${buildId}/tags".toURL().text
            def tags = new XmlSlurper().parseText(xmlArtifactTagsUrl)
            // The first tag that has the prefix and a dash wins; the branch tag "g:a:main" has no
            // dash and is skipped, while "g:a:1.4-main" is returned.
            artifact = tags.'*'.find { tag ->
                def tagName = tag.@name.text()
                tagName.startsWith(artifactPrefix) && tagName.contains('-') // Artifact tag should contain version
            }.@name.text()
        }
        catch (IOException e){
            if (project.logger.infoEnabled){ project.logger.info("Failed to obtain tags from build with id ${buildId}", e) }
            return null
        }
        progressLogger.completed()
        return artifact
    }

    /** Publish the distribution artifacts and tag the build through Teamcity service messages */
    boolean push(Project project, Distribution distribution) {

        def progressLogger = Utils.newProgressLogger(project, 'Teamcity', 'Push distribution via teamcity internal artifact publishing')
        progressLogger.started()
        progressLogger.progress("Publish Artifact ${distribution.baseName}")

        def zipFile = distribution.zipFile(project)

        def bootstrapFile = distribution.bootstrapFile(project)

        def dbPropertiesFile = distribution.dbPropertiesFile(project)

        def dbDeltaFile = distribution.dbDeltaFile(project)

        def dbDeltaInfoFile = distribution.dbDeltaInfoFile(project)

        // Publish artifacts
        println("##teamcity[publishArtifacts '${zipFile}']")
        // Only bootstrap distributions also publish their bootstrap file and set a build
        // parameter, for example env.appVersion holding the project version.
        if (distribution.isBootstrap(project)){
            println("##teamcity[publishArtifacts '${bootstrapFile}']")
            println("##teamcity[setParameter name='env.${distribution.baseName}Version' value='${project.version}']")
        }
        // The database files are optional, so each one is published only when it exists on disk.
        if(dbPropertiesFile.exists()) println("##teamcity[publishArtifacts '${dbPropertiesFile}']")
        if(dbDeltaFile.exists()) println("##teamcity[publishArtifacts '${dbDeltaFile}']")
        if(dbDeltaInfoFile.exists()) println("##teamcity[publishArtifacts '${dbDeltaInfoFile}']")

        // Adding tag to the built version
        progressLogger.progress("Tagging the build ${distribution.baseName}")
        def targetName = distribution.targetName(project)
        def targetLatestName = distribution.targetLatestName(project)
        // Both tags go onto the current build, so a later fetch or rebase can find it through a
        // tag query.
        println("##teamcity[addBuildTag '${targetName}']")
        println("##teamcity[addBuildTag '${targetLatestName}']")

        progressLogger.completed()
        return true
    }

}
