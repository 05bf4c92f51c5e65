/*
 * Holds the per-project settings for the valbenia build block: the configured artifact
 * repositories, the declared dependencies and the includeSuigeneris flag. Build scripts fill these
 * lists through the repositories and dependencies closures, each delegated to a handler wrapping
 * this extension's list. Callers split the single repository list by type into fetch and push
 * repositories. They can also read all declared dependency entries as one deduplicated list. A
 * static lookup finds the extension on a project or its nearest ancestor.
 */
package valbenia.plugin

import org.gradle.api.Nullable
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.ArtifactRepository
import org.gradle.internal.logging.progress.ProgressLoggerFactory
import org.gradle.internal.reflect.Instantiator
import org.gradle.util.ConfigureUtil

import valbenia.plugin.repositories.Dependency
import valbenia.plugin.repositories.DependencyHandler
import valbenia.plugin.repositories.FetchArtifactRepository
import valbenia.plugin.repositories.PushArtifactRepository
import valbenia.plugin.repositories.RepositoryHandler

class ValbeniaExtension {
  //~ Instance Fields ..............................................................................
  private final Instantiator          instantiator
  final ProgressLoggerFactory         progressLoggerFactory
  private final Project               project

  // Repos..
  List<ArtifactRepository>            repositories      = new ArrayList()

  // Dependencies.
  final List<Dependency>              dependencies      = new ArrayList()
  /**
   * Replaced on each call to dependencies, so it always reflects the handler of the most recent
   * closure.
   */
  DependencyHandler                   dependencyHandler
  boolean                             includeSuigeneris = true

  //~ Constructors .................................................................................

  ValbeniaExtension(Instantiator instantiator, ProgressLoggerFactory progressLoggerFactory, Project project) {
    this.instantiator         = instantiator
    this.progressLoggerFactory     = progressLoggerFactory
    this.project              = project
  }

  //~ Methods ......................................................................................

  /**
   * Returns the extension from project or parents.
   */
  static @Nullable ValbeniaExtension getExtension(Project project) {
    // Ends the upward search once the root's parent, which is null, is reached; null therefore
    // means no project in the chain has the extension.
    if (project == null) {
        return null
    }
    def extension = project.extensions.findByName('valbenia')
    if (extension != null) {
        return extension
    } else {
        return getExtension(project.parent)
    }
  }

  /**
   * Get the fetch artifact repositories.
   *
   * @return Fetch artifact repositories.
   */
  List<FetchArtifactRepository> getFetchArtifactRepositories() {
    // Keeps only entries of the given type; a repository implementing both interfaces would appear
    // in both lists.
    return repositories.findAll {
      it instanceof FetchArtifactRepository
    }
  }

  /**
   * Get the push artifact repositories.
   *
   * @return Push artifact repositories.
   */
  List<PushArtifactRepository> getPushArtifactRepositories() {
    return repositories.findAll {
      it instanceof PushArtifactRepository
    }
  }

  /**
   * Repositories to publish and fetch from.
   *
   * @param configureClosure Gradle closure.
   */
  void repositories(Closure configureClosure) {
    // The handler wraps this extension's own repository list, so anything it adds is visible to
    // the getters above.
    ConfigureUtil.configure(configureClosure, new RepositoryHandler(repositories))
  }

  /**
   * Dependencies for this project.
   *
   * @param closure Gradle closure
   */
  void dependencies(Closure closure) {
      dependencyHandler = ConfigureUtil.configure(closure, new DependencyHandler(dependencies, project, this))
  }

  /**
   * Flat list of dependencies.
   *
   * @return List of dependencies.
   */
  List<String> flatDependencies() {
    // Each Dependency contributes a list of entries, merged and deduplicated through a set. For
    // example, [a, b] and [b, c] yield a, b, c, though set order is not guaranteed.
    dependencies.collect { d -> d.dependencies }.flatten().toSet().toList()
  }
}
