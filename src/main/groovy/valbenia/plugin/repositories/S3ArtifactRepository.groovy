/*
 * Moves artifacts between the build and an S3 bucket by running the external AWS command-line tool
 * through Gradle's exec. Fetching downloads one dependency's versioned key into a given directory
 * and reports success as a boolean. Pushing recursively uploads a distribution directory under the
 * project's group, distribution name and version. Both locate the tool from a system property with
 * a default path, add a profile when one is set, and merge the tool's standard and error output
 * into one buffer that is logged after the run.
 */
package valbenia.plugin.repositories

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.distribution.Distribution
import org.gradle.api.internal.artifacts.repositories.AbstractArtifactRepository

import valbenia.plugin.Utils

public class S3ArtifactRepository extends AbstractArtifactRepository implements FetchArtifactRepository,
                                                                                PushArtifactRepository {
  String s3Bucket

  /** Fetch dependency from s3 Repository. */
  @Override
  public boolean fetch(Project project, Dependency dependency, File dependencyDir) {
    // A missing tool only warns here, so fetch reports failure with false instead of throwing.
    def awsCommand = project.file(System.getProperty("valbenia.dist.aws", "/usr/local/bin/aws"))
    if (!awsCommand.exists()) {
      project.logger.warn("AWS command not found: ${awsCommand}")
      return false
    }

    def artifactGroupExt = dependency.artifactGroup.replace('.', '/')
    def s3Path = "s3://${s3Bucket}/${artifactGroupExt}/${dependency.artifactName}/${dependency.artifactVersion}"

    project.logger.info("Fetch dependency ${s3Path}")

    def commandLineArray = [awsCommand]

    def awsProfile = System.getProperty("aws.profile")
    if (awsProfile != null) {
      commandLineArray << "--profile"
      commandLineArray << awsProfile
    }

    commandLineArray << "s3"
    commandLineArray << "cp"
    commandLineArray << s3Path
    commandLineArray << "." // Put it in current dir.
    commandLineArray << "--recursive"

    def stdout = new ByteArrayOutputStream()
    def result = project.exec {
      // The exit status is checked by hand below, so the captured output can be logged on failure
      // instead of exec throwing first.
      ignoreExitValue true
      workingDir    dependencyDir
      commandLine   commandLineArray
      standardOutput = stdout
      errorOutput = stdout
    }

    if (result.exitValue != 0) {
      project.logger.error("S3 cp Failed to download ${dependencyDir}\nOutput:\n${stdout.toString()}")
    }
    else {
      project.logger.info("S3 cp ${dependencyDir}\nOutput:\n${stdout.toString()}")
    }

    return result.exitValue == 0
  }

  @Override
  public String rebase(Project project, Dependency dependency, String branch) {
    null
  }

  /** Push distribution to s3 repository. */
  @Override public boolean push(final Project project, final Distribution distribution) {
    File awsCommand = getAwsCommand(project)
    def progressLogger =
      Utils.newProgressLogger(project, "S3 Copy", "Push distribution via amazon s3 protocol")
    progressLogger.started()
    progressLogger.progress("S3 Copy ${distribution.baseName}")

    // The replace runs over the whole joined string, so dots in the distribution name also become
    // slashes: group a.b with name my.dist gives a/b/my/dist. The version is appended afterwards
    // without any replacement.
    def s3Path = "${project.group}/${distribution.baseName}".replace('.', '/')
    def s3Target = "s3://${s3Bucket}/${s3Path}/${project.version}"
    def distDir = distribution.distributionDirFile(project)
    def commandLineArray = [awsCommand]

    def awsProfile = System.getProperty("aws.profile")
    if (awsProfile != null) {
      commandLineArray << "--profile"
      commandLineArray << awsProfile
    }

    commandLineArray << "s3"
    commandLineArray << "cp"
    commandLineArray << distDir
    commandLineArray << s3Target
    commandLineArray << "--recursive"

    def stdout = new ByteArrayOutputStream()
    def result = project.exec {
      workingDir distDir
      ignoreExitValue true
      commandLine = commandLineArray
      standardOutput = stdout
      errorOutput = stdout
    }

    if (result.exitValue != 0) {
      project.logger.error("S3 cp Failed to copy ${distDir}\nOutput:\n${stdout.toString()}")
    }
    else {
      project.logger.info("S3 cp ${distDir}\nOutput:\n${stdout.toString()}")
    }

    // Throws on a nonzero exit, but only after the output has been logged above.
    result.assertNormalExitValue()
  }

  /**
   * Unlike fetch, a missing tool here stops the build with a GradleException.
   */
  private File getAwsCommand(def project)
  {
    def awsCommand = project.file(System.getProperty("valbenia.dist.aws", "/usr/local/bin/aws"))
    if (!awsCommand.exists()) {
      throw new GradleException("AWS command not found: ${awsCommand}")
    }

    awsCommand
  }
}
