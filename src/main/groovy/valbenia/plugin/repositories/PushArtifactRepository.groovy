/*
 * Declares a repository that pushes a project's Gradle Distribution and returns a boolean result.
 */
package valbenia.plugin.repositories

import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.ArtifactRepository
import org.gradle.api.distribution.Distribution

/**
 * Artifact repository abstraction
 */
interface PushArtifactRepository extends ArtifactRepository {
    boolean push(Project project, Distribution distribution)
}
