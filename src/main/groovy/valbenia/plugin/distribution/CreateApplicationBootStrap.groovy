/*
 * Gradle task that assembles a distribution's bootstrap files in the task's temporary directory.
 * bootStrap first checks that the distribution is a bootstrap type, then copies the common
 * bootstrap sources. Files ending in .template are expanded with a map of project and artifact
 * values; the other files are copied as they are. The root project's Gradle wrapper files are
 * copied alongside them. A branch-specific directory, if present, is then copied into the same
 * target. The two suigeneris helpers read rootDir/suigeneris/artifact.json for the map and yield
 * null when that file is absent.
 */
package valbenia.plugin.distribution

import groovy.json.JsonSlurper
import groovy.text.GStringTemplateEngine
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.distribution.Distribution
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Creates the bootstrap files for a distribution.
 */
class CreateApplicationBootStrap extends DefaultTask {

    /**
     * The distribution for this task.
     */
    @Input
    Distribution distribution

    File bootstrapZip

    File bootStrapDir

    def engine = new GStringTemplateEngine()

    CreateApplicationBootStrap() {
        group = 'distribution'
    }

    @Override
    String getDescription() {
        "Build the bootstrap files for application ${distribution?.name}"
    }

    @TaskAction
    def bootStrap() {
        // Stops the build with a GradleException unless the distribution reports itself as a
        // bootstrap type for this project.
        if(!distribution.isBootstrap(project)) {
            throw new GradleException("Invalid distribution type ${distribution.type}")
        }
        bootstrapZip = distribution.bootstrapFile(project)
        // Removes any stale zip at that path before regenerating.
        project.delete(bootstrapZip)
        logger.lifecycle("Generating Bootstrap for distribution ${distribution.name} to ${bootstrapZip}")

        def templatesDir = project.file("${project.projectDir}/src/${distribution.name}/bootstrap/common")

        logger.info("Common Dir: ${templatesDir}" )

        def map = [:]
        map.project = project
        map.branch = project.buildBranch
        map.artifactGroup = project.group
        map.artifactName = distribution.baseName
        map.version = project.version
        // Maven-style coordinate, e.g. group com.example, baseName app, version 1.0 gives
        // com.example:app:1.0.
        map.artifactKey = "${map.artifactGroup}:${map.artifactName}:${map.version}"
        map.suigenerisArtifactKey = suigenerisArtifactKey(project)
        map.suigenerisRuntimeArtifactKey = suigenerisRuntimeArtifactKey(project)

        // Clears earlier output so files dropped from the templates do not linger in the bootstrap
        // directory.
        project.delete("${temporaryDir}/bootstrap" )
        project.copy {
            into "${temporaryDir}/bootstrap"
                from( project.fileTree(dir: templatesDir, exclude: "**/*.template") )
                from(templatesDir) {
                    include '**/*.template'
                    // Templates are expanded with the map values and lose their .template suffix
                    expand(map)
                    rename '(.+)\\.template', '$1'
                }
                from(project.rootDir) {
                    include 'gradle/**/*'
                    include 'gradlew'
                    include 'gradlew.bat'
                }
        }

        // Copied after the common files into the same target, so a branch file overrides a common
        // file with the same relative path.
        def branchDir = project.file("${project.projectDir}/src/${distribution.name}/bootstrap/${map.branch}" )
        if(branchDir.exists()) {
            logger.info("Branch Dir: ${branchDir}" )
            return project.copy {
                into "${temporaryDir}/bootstrap"
                from( project.fileTree(dir: branchDir, exclude: "**/*.template") )
                from(branchDir) {
                    include '**/*.template'
                    // Templates are expanded with the map values and lose their .template suffix
                    expand(map)
                    rename '(.+)\\.template', '$1'
                }
            }
        }

    }

    String suigenerisArtifactKey(Project project) {
        def artifactJsonFile = project.file("${project.rootDir}/suigeneris/artifact.json")
        if(artifactJsonFile.exists()) {
            def json = new JsonSlurper().parse(artifactJsonFile)
            return json.key
        } else {
            return null
        }
    }

    String suigenerisRuntimeArtifactKey(Project project) {
        def artifactJsonFile = project.file("${project.rootDir}/suigeneris/artifact.json")
        if(artifactJsonFile.exists()) {
            def json = new JsonSlurper().parse(artifactJsonFile)
            String key = json.key
            // Every occurrence of suigeneris in the key is replaced, and Groovy returns this last
            // expression as the method result.
            key.replaceAll("suigeneris", "suigenruntime")
        } else {
            return null
        }
    }


}
