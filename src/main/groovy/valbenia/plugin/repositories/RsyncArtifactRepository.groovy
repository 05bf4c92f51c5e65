/*
 * Moves binary artifacts between the build and a remote store by running the external rsync
 * command over ssh, with password login turned off. fetch pulls a versioned zip for a dependency
 * and unpacks it. If that fails, it syncs the artifact's whole remote directory instead. rebase
 * reads a small remote "latest" marker file whose text names the newest version on a branch. push
 * uploads a distribution's zip, json and, where needed, bootstrap files, then rewrites that branch
 * marker unless the build is personal. Every remote location comes from getPath, which prefixes
 * the base path set by setPath with an optional user name.
 */
package valbenia.plugin.repositories

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.distribution.Distribution
import org.gradle.api.internal.artifacts.repositories.AbstractArtifactRepository
import org.gradle.api.logging.LogLevel

import valbenia.plugin.Utils

/**
 * Serves as both a source that dependencies are fetched from and a target that distributions are
 * pushed to, keyed by the single path field.
 */
class RsyncArtifactRepository extends AbstractArtifactRepository
    implements FetchArtifactRepository, PushArtifactRepository {
  //~ Methods ..................................................................................................................

  String toString() {
    name
  }

  /**
   * Downloads the binary artifact and extracts it. Returns true if artifact was fetched.
   *
   * @param  dependency     the dependency to resolve
   * @param  dependencyDir  the directory to download and extract artifact
   *
   * @return  true if artifact was fetched
   */
  @SuppressWarnings("GroovyAssignabilityCheck")
  boolean fetch(Project project, Dependency dependency, File dependencyDir) {
    def progressLogger = Utils.newProgressLogger(project, "Rsync", "Download dependency via rsync protocol")
    progressLogger.started()

    progressLogger.progress("Rsyncing ${dependency.artifact}")
    def logger = project.logger
    // Maps Gradle's log level onto rsync's output: DEBUG gives --progress, INFO gives --verbose,
    // and anything quieter gives --quiet.
    String logLevel = logger.isEnabled(LogLevel.DEBUG) ? "--progress" : (logger.isEnabled(LogLevel.INFO) ? "--verbose" : "--quiet")
    def pathFixed = getPath()

    // if we have a packaged version, use the new style deploy
    def rsyncPath = "${pathFixed}/${dependency.artifact}/${dependency.artifactName}-${dependency.artifactVersion}.zip"
    project.logger.info "Fetch dependency ${rsyncPath}"
    // rsync copies the remote zip into dependencyDir under its own file name, so this local path
    // is where a successful download lands.
    def distFile = project.file("${dependencyDir}/${dependency.artifactName}-${dependency.artifactVersion}.zip")
    def stdout = new ByteArrayOutputStream()
    def result = project.exec {
      // A non-zero exit must not abort the build here, because failure leads to the fallback; the
      // exit code is checked by hand below.
      ignoreExitValue(true)
      workingDir(dependencyDir)
      // -L follows symlinks on the remote side, -z compresses, -r recurses, and -e sets the ssh
      // command so no password prompt can block the build.
      commandLine("rsync", "--delete", "-Lzre", "ssh -o PasswordAuthentication=no", "--exclude=javadoc", logLevel, rsyncPath, ".")
      standardOutput(stdout)
      errorOutput(stdout)
    }
    logger.info("rsync exit code ${result.exitValue}")
    logger.log(logger.isEnabled(LogLevel.INFO) ? LogLevel.INFO : LogLevel.DEBUG, stdout.toString())
    // A zero exit alone is not enough; the zip must also be present locally before it is unpacked.
    if ((result.exitValue == 0) && distFile.exists()) {
      // unzipping zip file
      progressLogger.progress("Unzipping distribution zip")
      project.copy {
        from project.zipTree(distFile)
        into dependencyDir
      }
      project.logger.info "Deleting ${distFile}"
      // The archive is removed after extraction, so dependencyDir keeps only the unpacked content.
      project.delete(distFile)
      progressLogger.completed()
      return true
    } else {
      progressLogger.progress("Attempting old style rsync distribution")
      // try old style rsyncing
      def oldStyleRsyncPath = "${pathFixed}/${dependency.artifact}/"
      def oldStyleStdout = new ByteArrayOutputStream()
      def oldStyleResult = project.exec {
        ignoreExitValue(true)
        workingDir(dependencyDir)
        commandLine("rsync", "--delete", "-Lzre", "ssh -o PasswordAuthentication=no", "--exclude=javadoc", logLevel, oldStyleRsyncPath, ".")
        standardOutput(oldStyleStdout)
        errorOutput(oldStyleStdout)
      }
      logger.info("rsync exit code ${oldStyleResult.exitValue}")
      logger.log(logger.isEnabled(LogLevel.INFO) ? LogLevel.INFO : LogLevel.DEBUG, oldStyleStdout.toString())
      progressLogger.completed()
      // Only the fallback's exit code decides the result; a missing directory or an ssh error both
      // yield false.
      return oldStyleResult.exitValue == 0
    }
  }

  @SuppressWarnings("GroovyAssignabilityCheck")
  String rebase(Project project, Dependency dependency, String branch) {
    def progressLogger = Utils.newProgressLogger(project, "Rsync", "Get latest version from rsync")
    progressLogger.started()

    progressLogger.progress("Fetch latest ${dependency.name}")
    def logger = project.logger
    String logLevel = logger.isEnabled(LogLevel.DEBUG) ? "--progress" : (logger.isEnabled(LogLevel.INFO) ? "--verbose" : "--quiet")
    def pathFixed = getPath()

    // The marker is addressed as group:name:branch, which matches the name push writes under
    // latest/.
    def rsyncPath = "${pathFixed}/latest/${dependency.artifactGroup}:${dependency.artifactName}:${branch}"
    def tmpDir = project.file("${project.buildDir}/tmp")
    tmpDir.mkdirs()
    // The file lands in tmpDir under the same name as the remote marker, so this is where its text
    // can be read.
    def tmpFile = project.file("${tmpDir}/${dependency.artifactGroup}:${dependency.artifactName}:${branch}")
    def stdout = new ByteArrayOutputStream()
    def result = project.exec {
      ignoreExitValue(true)
      workingDir(tmpDir)
      commandLine("rsync", "--delete", "-Lzre", "ssh -o PasswordAuthentication=no", "--exclude=javadoc", logLevel, rsyncPath, ".")
      standardOutput(stdout)
      errorOutput(stdout)
    }
    logger.info("rsync exit code ${result.exitValue}")
    logger.log(logger.isEnabled(LogLevel.INFO) ? LogLevel.INFO : LogLevel.DEBUG, stdout.toString())
    def artifact = null
    if ((result.exitValue == 0) && tmpFile.exists()) {
      // The marker's whole text is returned as the version; the result stays null when rsync fails
      // or no file arrives.
      artifact = tmpFile.text
    }
    // The marker is deleted whether or not it was read, so a stale copy cannot answer a later
    // rebase.
    project.delete(tmpFile)
    progressLogger.completed()
    return artifact
  }

  @SuppressWarnings("GroovyAssignabilityCheck")
  boolean push(Project project, Distribution distribution) {
    def progressLogger = Utils.newProgressLogger(project, "Rsync", "Push distribution via rsync protocol")
    progressLogger.started()

    progressLogger.progress("Rsyncing ${distribution.baseName}")
    def logger = project.logger
    def logLevel = logger.isEnabled(LogLevel.DEBUG) ? "--progress" : (logger.isEnabled(LogLevel.INFO) ? "--verbose" : "--quiet")
    def targetName = distribution.targetName(project)
    def pathFixed = getPath()
    def rsyncPath  = "${pathFixed}/${targetName}"

    def stdout = new ByteArrayOutputStream()
    def stderr = new ByteArrayOutputStream()

    // copy zip, json descriptor and, for bootstrap distributions, the bootstrap file.
    def zipFile = distribution.zipFile(project)
    def jsonFile = distribution.jsonFile(project)
    def bootstrapFile = distribution.bootstrapFile(project)
    def args = ["rsync", "-arvze", "ssh -o PasswordAuthentication=no", logLevel, zipFile, jsonFile]
    if (distribution.isBootstrap(project)) {
      // The bootstrap file is sent only for bootstrap distributions; rsyncPath must stay the last
      // argument, since rsync treats it as the destination.
      args << bootstrapFile
    }
    args << rsyncPath
    progressLogger.progress("Rsync ${targetName} to ${pathFixed}")
    def result = project.exec {
      ignoreExitValue(true)
      workingDir("${project.buildDir}/distributions")
      commandLine = args
      standardOutput = stdout
      errorOutput = stderr
    }
    // log rsync result
    logger.info("rsync exit code ${result.exitValue}")
    // Output is shown on failure even when INFO logging is off; otherwise it appears only at INFO.
    if ((result.exitValue != 0) || logger.isEnabled(LogLevel.INFO)) {
      logger.warn(stderr.toString())
      logger.info(stdout.toString())
    }
    if (result.exitValue != 0) {
      // A failed upload throws instead of returning false, so push either returns true or fails
      // the build.
      throw new GradleException("Could not copy $zipFile $jsonFile $bootstrapFile to $rsyncPath")
    }
    // in a personal build the latest version is not updated
    if (Utils.isPersonalBuild(project)) {
      logger.warn "will not update latest version in personal build"
    } else {
      progressLogger.progress("Updating latest distribution for ${project.buildBranch}")
      // The local marker holds targetName as its only text; rebase later reads that text back as
      // the latest version.
      File latestFile = project.file("${project.buildDir}/${distribution.baseName}:latest-${project.buildBranch}")
      latestFile.write(targetName)
      // The remote marker lives under latest/ as group:baseName:branch, which is the same key
      // rebase looks up.
      rsyncPath = "${pathFixed}/latest/${project.group}:${distribution.baseName}:${project.buildBranch}"
      stdout = new ByteArrayOutputStream()
      stderr = new ByteArrayOutputStream()
      args = ["rsync", "-arvze", "ssh -o PasswordAuthentication=no", logLevel, latestFile, rsyncPath]
      result = project.exec {
        ignoreExitValue(true)
        workingDir("${project.buildDir}/distributions")
        commandLine = args
        standardOutput = stdout
        errorOutput = stderr
      }
      // log rsync result
      logger.info("rsync exit code ${result.exitValue}")
      if ((result.exitValue != 0) || logger.isEnabled(LogLevel.INFO)) {
        logger.warn(stderr.toString())
        logger.info(stdout.toString())
      }
      if (result.exitValue != 0) {
        throw new GradleException("Could not copy $latestFile to $rsyncPath")
      }
    }
    progressLogger.completed()
    return true
  }

  // GIT_USER takes precedence over the rsync.user system property; for example, GIT_USER=ci with
  // path host:/repo gives ci@host:/repo, and with neither set, the path is used unchanged.
  private String getPath() {
    def rsyncUser = ""
    if (System.getenv('GIT_USER') != null) {
      rsyncUser = System.getenv('GIT_USER') + "@"
    } else if (System.getProperty('rsync.user') != null) {
      rsyncUser = System.getProperty('rsync.user') + "@"
    }
    "${rsyncUser}${path}"
  }

  // Sets the base remote location, in rsync's host:/dir form, that every transfer builds on.
  void setPath(String path) {
    this.path = path
  }

  //~ Instance Fields ..........................................................................................................

  private String path
}
