/*
 * Downloads a dependency's version directory from an S3 bucket into a folder under the project
 * root, using the AWS command-line tool. The method returns true only when that command exits with
 * zero. A nonzero exit leads to a delete call on the folder.
 */
package valbenia.plugin.bootstrap

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.ArtifactRepository

import valbenia.plugin.repositories.Dependency
import valbenia.plugin.repositories.S3ArtifactRepository

/**
 * Create an S3 fetcher.
 */
class S3Fetch {

  //~ Methods ......................................................................................................................................

  def boolean fetch(Project project, Dependency dependency, ArtifactRepository repository) {
    // The cast means any repository that is not an S3ArtifactRepository throws a
    // ClassCastException.
    def s3                      = (S3ArtifactRepository) repository
    def dependencyDir           = project.file("${project.rootDir}/${dependency.artifactPath}/")
    dependencyDir.mkdirs()

    // The tool path comes from the valbenia.dist.aws system property, defaulting to
    // /usr/local/bin/aws.
    def awsCommand = project.file(System.getProperty('valbenia.dist.aws', '/usr/local/bin/aws'))
    if (!awsCommand.exists()) { throw new GradleException("AWS command not found: ${awsCommand}") }

    def artifactGroupExt = dependency.artifactGroup.replace('.', '/')
    def s3Path = "s3://${s3.s3Bucket}/${artifactGroupExt}/${dependency.artifactName}/${dependency.artifactVersion}/"
    def result = project.exec {
        // The exit status is inspected instead of thrown, so a failed copy yields false.
        ignoreExitValue(true)
        workingDir(dependencyDir)
        commandLine(awsCommand, 's3', 'cp', s3Path, '.')
      }

    if (result.exitValue != 0) { dependencyDir.delete() }

    return result.exitValue == 0
  }
}
