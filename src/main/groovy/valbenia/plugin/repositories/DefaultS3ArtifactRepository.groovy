/*
 * Downloads a dependency's artifacts from an S3 bucket with the AWS command-line tool into the
 * dependency directory, returning whether the copy exited with zero.
 */
package valbenia.plugin.repositories

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.artifacts.repositories.AbstractArtifactRepository

class DefaultS3ArtifactRepository extends AbstractArtifactRepository implements TekArtifactRepository {
  //~ Properties ...................................................................................................................................

  String s3Bucket

  //~ Methods ......................................................................................................................................

  @Override boolean fetch(Project project, Dependency dependency, File dependencyDir) {
    // The tool path comes from the valbenia.dist.aws system property, defaulting to
    // /usr/local/bin/aws; relative paths resolve against the project directory.
    def awsCommand = project.file(System.getProperty("valbenia.dist.aws", '/usr/local/bin/aws'))
    if (!awsCommand.exists()) throw new GradleException("AWS command not found: $awsCommand")
    def artifactGroupExt = dependency.artifactGroup.replace('.', '/')
    def s3Path = "s3://$s3Bucket/$artifactGroupExt/$dependency.artifactName/$dependency.artifactVersion/"

    def result = project.exec {
      // A failing copy does not throw here; its exit code is turned into the false result below.
      ignoreExitValue true
      workingDir dependencyDir
      commandLine awsCommand, 's3', 'cp', s3Path, '.'
    }
    result.exitValue == 0
  }
}
