/*
 * Uploads a built distribution to an S3 bucket through the aws command line tool, as a Gradle
 * task. push first checks that the zip, the json and, when bootStrap is set, the bootstrap zip all
 * exist under buildDir/distributions. Only then does it hand each file to pushImpl, which runs
 * "aws s3 cp" into a path built from the group, name and version.
 */
package valbenia.plugin.distribution

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class PushS3Distribution extends DefaultTask {

  @SuppressWarnings("GroovyUnusedDeclaration")
  @Input String artifactGroup

  @SuppressWarnings("GroovyUnusedDeclaration")
  @Input String artifactName

  @SuppressWarnings("GroovyUnusedDeclaration")
  @Input String version

  @SuppressWarnings("GroovyUnusedDeclaration")
  @Input boolean bootStrap

  @SuppressWarnings("GroovyUnusedDeclaration")
  @Input String s3Bucket

  @SuppressWarnings("GroovyUnusedDeclaration")
  @TaskAction
  def push() {
    // For example, artifactName "app" and version "1.2" give "app-1.2", so the files looked for
    // are app-1.2.zip and app-1.2.json.
    def key = "${artifactName}-${version}"

    logger.info "Pushing to S3 Bucket ${s3Bucket} group ${artifactGroup} artifact ${key}"

    def zipFile = project.file("${project.buildDir}/distributions/${key}.zip")
    if (!zipFile.exists()) {
      throw new GradleException("Distribution zip not found: ${zipFile}")
    }

    def jsonFile = project.file("${project.buildDir}/distributions/${key}.json")
    if (!jsonFile.exists()) {
      throw new GradleException("Distribution json not found: ${jsonFile}")
    }

    if (bootStrap) {
      def bootFile = project.file("${project.buildDir}/distributions/${key}-bootstrap.zip")
      if (!bootFile.exists()) {
        throw new GradleException("Distribution bootstrap zip not found: ${bootFile}")
      }
    }

    // Uploads run in this order, and a failed upload throws in pushImpl, so the later files are
    // not sent.
    pushImpl("${key}.json", "artifact.json")
    pushImpl("${key}.zip", "${key}.zip")
    if (bootStrap) {
      pushImpl("${key}-bootstrap.zip", 'bootstrap.zip')
    }
  }

  def pushImpl(String source, String target) {
    // Check aws command.
    def awsCommand = project.file(System.getProperty('valbenia.dist.aws', '/usr/local/bin/aws'))
    if (!awsCommand.exists()) {
      throw new GradleException("AWS command not found: ${awsCommand}")
    }

    def artifactGroupExt = artifactGroup.replace('.', '/')

    def stdout = new ByteArrayOutputStream()

    def result = project.exec {
      workingDir "${project.buildDir}/distributions"

      // Don't fail on a non-zero exit; the exit value is checked below.
      ignoreExitValue true
      commandLine awsCommand, 's3', 'cp', "${source}", "s3://${s3Bucket}/${artifactGroupExt}/${artifactName}/${version}/${target}"

      // Redirect both std & error to stdout.
      standardOutput = stdout
      errorOutput = stdout
    }

    if (result.exitValue != 0)
      logger.error("S3 cp Failed to copy ${source}\nOutput:\n${stdout.toString()}")
    else
      logger.info("S3 cp ${source}\nOutput:\n${stdout.toString()}")

    // The output is logged first so it is visible before this throws on a non-zero exit and stops
    // the build.
    result.assertNormalExitValue()
  }
}
