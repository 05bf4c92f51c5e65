/*
 * Gradle task that writes a JSON descriptor for an artifact, holding its key and, when there are
 * any, its dependency keys. With includeSuigeneris set, the key read from the root project's
 * suigeneris/artifact.json is added to the dependencies first. When resources are set, Ant
 * checksums them into build/tmp/checksums and their file names are gathered.
 */
package valbenia.plugin.distribution

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class ArtifactJsonTask extends DefaultTask {
    /** The artifact key to use on the json */
    @Input String key
    /** Dependencies for this artifact */
    @Input List<String> dependencies = []
    @Input DistributionType distributionType = DistributionType.NONE
    @Input boolean includeSuigeneris = true
    @Input @Optional FileCollection resources
    @OutputFile File jsonPath

    @TaskAction
    def createFile() {
        logger.info("Creating ${jsonPath}")

        if (includeSuigeneris) {
            def artifactJsonFile = project.file("${project.rootDir}/suigeneris/artifact.json")
            // A missing descriptor stops the build instead of writing JSON without that
            // dependency.
            if (!artifactJsonFile.exists())
                throw new GradleException('Cannot find required suigeneris dependency.')
            def json = new JsonSlurper().parse(artifactJsonFile)

            // This changes the task's own dependencies list in place.
            dependencies << json.key
        }

        def map = [
            key         : key
        ]

        List<String> files = []

        // By Groovy truth, an empty list leaves the field out, so key 'app' with no dependencies
        // gives {"key":"app"}.
        if (dependencies)
            map['dependencies'] = dependencies

        if (resources) {

            File checksumsDir = project.file("${project.buildDir}/tmp/checksums")
            checksumsDir.mkdirs()

            // The combined checksum of all resources is stored in an Ant property named after the
            // key, for example checksum-app.
            def checksumPropertyName = "checksum-${key}"
            project.ant.checksum(todir: checksumsDir, totalproperty: checksumPropertyName) {
                resources.addToAntBuilder(project.ant, 'resources')
            }

            resources.forEach({ f ->
                files << f.name
            })
        }

        // Replaces any earlier content with compact single-line JSON.
        jsonPath.write(JsonOutput.toJson(map))
    }
}
