/*
 * Gradle task that unpacks the built distribution zip into a temporary directory and optionally
 * adds the bootstrap zip as bootstrap.zip. It then rsyncs that directory over ssh to rsyncPath,
 * and fails if a needed zip is missing.
 */
package valbenia.plugin.distribution

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Push distribution by using rsync command.
 */
class PushRsyncDistribution extends DefaultTask {

    @Input String artifactGroup
    @Input String artifactName
    @Input String version
    @Input boolean bootStrap = false
    @Input String rsyncPath

    @TaskAction
    def push() {
        def key = "${artifactName}-${version}"
        logger.info "Pushing via Rsync to ${rsyncPath} group ${artifactGroup} artifact ${key}"
        def zipFile = project.file("${project.buildDir}/distributions/${key}.zip")
        if (!zipFile.exists()) {
            throw new GradleException("Distribution zip not found: ${zipFile}")
        }

        // The directory name joins group, name and version with colons, as in com.x:app:1.0.
        def tmpDir = project.file("${project.buildDir}/tmp/${artifactGroup}:${artifactName}:${version}")
        tmpDir.deleteDir()
        tmpDir.mkdirs()

        project.copy {
            from project.zipTree(zipFile)
            into tmpDir

            if (bootStrap) {
                def bootFile = project.file("${project.buildDir}/distributions/${key}-bootstrap.zip")
                if (!bootFile.exists()) {
                    throw new GradleException("Distribution bootstrap zip not found: ${bootFile}")
                }
                from project.file(bootFile)
                // For example, app-1.0-bootstrap.zip is copied unextracted as bootstrap.zip.
                rename("(.*)-bootstrap.zip", "bootstrap.zip")
            }
        }

        project.exec {
            workingDir("${project.buildDir}/distributions")
            // Without a trailing slash on tmpDir, rsync creates the directory itself under
            // rsyncPath.
            commandLine 'rsync', '-arvze', 'ssh', tmpDir, rsyncPath
        }

    }
}
