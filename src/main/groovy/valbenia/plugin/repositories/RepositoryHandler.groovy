/*
 * Delegate of the valbenia repositories closure. Each method creates a repository of one kind,
 * names it, configures it from the closure and adds it to the extension's repository list.
 */
package valbenia.plugin.repositories

import org.gradle.api.artifacts.repositories.ArtifactRepository
import org.gradle.util.ConfigureUtil

class RepositoryHandler {

    private final List<ArtifactRepository> repositories

    RepositoryHandler(List<ArtifactRepository> repositories) {
        this.repositories = repositories
    }

    TekArtifactRepository tek(String name, Closure closure) {
        add(new TekArtifactRepository(), name, closure)
    }

    TeamcityArtifactRepository teamcity(String name, Closure closure) {
        add(new TeamcityArtifactRepository(), name, closure)
    }

    RsyncArtifactRepository rsync(String name, Closure closure) {
        add(new RsyncArtifactRepository(), name, closure)
    }

    S3ArtifactRepository s3(String name, Closure closure) {
        add(new S3ArtifactRepository(), name, closure)
    }

    private <T extends ArtifactRepository> T add(T repository, String name, Closure closure) {
        repository.name = name
        ConfigureUtil.configure(closure, repository)
        repositories.add(repository)
        return repository
    }
}
