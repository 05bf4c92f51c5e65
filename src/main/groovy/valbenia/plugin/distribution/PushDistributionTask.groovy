/*
 * Gradle task that publishes one distribution to one push repository. It rejects the NONE type and
 * checks that the distribution's zip, JSON and, when needed, bootstrap files exist. Only then does
 * it hand the project and distribution to the repository to push.
 */
package valbenia.plugin.distribution

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.distribution.Distribution
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

import valbenia.plugin.Utils
import valbenia.plugin.repositories.PushArtifactRepository

class PushDistributionTask extends DefaultTask {

    @Input
    Distribution distribution

    @Input
    PushArtifactRepository repository

    PushDistributionTask() {
        // Lists the task under the 'distribution' group in Gradle's task listings.
        group = 'distribution'
    }

    @Override
    String getDescription() {
        "Publishes the ${distribution?.name} distribution to ${repository?.name} - " +
        "${project.group}:${distribution?.baseName}:${project.version}"
    }

    @TaskAction
    def push() {
        // Checked before any file lookup, so a NONE distribution fails without touching the
        // filesystem.
        if (distribution.type == DistributionType.NONE) {
            throw new GradleException("Invalid distribution type NONE")
        }

        def group           = project.group
        def artifactName    = distribution.baseName
        def version         = project.version
        def artifactVersion = "${artifactName}-$version"

        logger.lifecycle("Pushing Distribution ${distribution.name} to Repository ${repository.name}")

        // Each missing file fails the build with its path, so repository.push runs only when every
        // required artifact is present.
        if (!distribution.zipFile(project).exists()) {
            throw new GradleException("Distribution zipFile ${distribution.zipFile(project)} not found, cannot push")
        }

        if (!distribution.jsonFile(project).exists()) {
            throw new GradleException("Distribution jsonFile ${distribution.jsonFile(project)} not found, cannot push")
        }

        // The bootstrap file is required only when isBootstrap is true.
        if (distribution.isBootstrap(project) && !distribution.bootstrapFile(project).exists()) {
            throw new GradleException("Distribution bootstrapFile ${distribution.bootstrapFile(project)} not " +
                                      "found, cannot push")
        }

        // A personal build only logs a warning and the push still goes ahead.
        if (Utils.isPersonalBuild(project)) {
            logger.warn("Build is personal, you should not be pushing this distributions")
        }

        repository.push(project, distribution)
    }

}
