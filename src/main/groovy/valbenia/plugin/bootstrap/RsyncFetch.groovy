/*
 * Downloads a dependency's artifact directory from an rsync repository over ssh into a folder
 * under the project root. The folder is created first and rsync runs inside it. A nonzero exit
 * deletes the folder and its contents and gives a false result.
 */
package valbenia.plugin.bootstrap

import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

import valbenia.plugin.repositories.Dependency
import valbenia.plugin.repositories.RsyncArtifactRepository

/**
 * Create an rsync fetcher.
 */
class RsyncFetch {

  //~ Methods ......................................................................................................................................

  def boolean fetch(Project project, Dependency dependency, RsyncArtifactRepository repository) {
    // Rsync verbosity follows the Gradle logger: debug gives --progress, info gives --verbose, and
    // anything quieter gives --quiet.
    def logLevel = (project.logger.isEnabled(LogLevel.DEBUG)) ? '--progress' :
            ((project.logger.isEnabled(LogLevel.INFO)) ? '--verbose' : '--quiet')
    def dependencyDir = project.file("${project.rootDir}/${dependency.artifactPath}/")
    dependencyDir.mkdirs()

    def rsyncPath                       = "${repository.path}/${dependency.artifact}/"
    def result                          = project.exec {
        // A failing rsync is captured here instead of failing the build, so the method can return
        // false.
        ignoreExitValue = true
        workingDir(dependencyDir)
        // --delete drops local files missing remotely, -L copies symlink targets, and disabling
        // password auth keeps ssh from waiting on a prompt.
        commandLine('rsync', '--delete', '-Lzre', 'ssh -o PasswordAuthentication=no', '--exclude=javadoc', logLevel, rsyncPath, '.')
      }

                     if (result.exitValue != 0) { dependencyDir.deleteDir() }

                     return result.exitValue == 0
  }
}
