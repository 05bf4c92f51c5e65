/*
 * Declares a repository that fetches a Dependency into a directory and rebases it onto a named
 * branch.
 */
package valbenia.plugin.repositories

import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.ArtifactRepository

interface FetchArtifactRepository extends ArtifactRepository {
    boolean fetch(Project project, Dependency dependency, File baseDir)
    String rebase(Project project, Dependency dependency, String branch)
}
