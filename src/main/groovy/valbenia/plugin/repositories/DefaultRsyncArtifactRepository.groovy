/*
 * Fetches one dependency's artifact directory by running rsync over ssh into the local dependency
 * directory, and reports success as a zero rsync exit code.
 */
package valbenia.plugin.repositories

import org.gradle.api.Project
import org.gradle.api.internal.artifacts.repositories.AbstractArtifactRepository
import org.gradle.api.logging.LogLevel

class DefaultRsyncArtifactRepository extends AbstractArtifactRepository implements TekArtifactRepository {
  //~ Properties ...................................................................................................................................

  String path

  //~ Methods ......................................................................................................................................

  @Override boolean fetch(Project project, Dependency dependency, File dependencyDir) {
    // Debug logging picks --progress and info picks --verbose; any other level runs rsync with
    // --quiet.
    def logLevel = project.logger.isEnabled(LogLevel.DEBUG) ? '--progress' : project.logger.isEnabled(LogLevel.INFO) ? '--verbose' : '--quiet'
    // The trailing slash makes rsync copy the directory's contents into the working directory
    // rather than nesting a subdirectory.
    def rsyncPath = "$path/$dependency.artifact/"
    def result = project.exec {
      ignoreExitValue = true
      workingDir dependencyDir
      // Files missing remotely are deleted locally, symlinks are followed, and password login is
      // refused, so ssh must authenticate without prompting.
      commandLine 'rsync', '--delete', '-Lzre', 'ssh -o PasswordAuthentication=no', '--exclude=javadoc', logLevel, rsyncPath, '.'
    }
    result.exitValue == 0
  }
}
