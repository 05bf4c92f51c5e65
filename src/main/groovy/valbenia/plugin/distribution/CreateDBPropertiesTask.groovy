/*
 * Gradle task that gathers every schema.properties resource found for the project and writes their
 * lines into db-schemas.properties in the distribution directory. The constructor takes the target
 * directory from the injected distribution. generate() makes sure that directory exists, writes
 * one header line for the application, then adds the sections built by findSchemaProps. When no
 * schema.properties resource is found, no file is written and the action returns null.
 */
package valbenia.plugin.distribution

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.distribution.Distribution
import org.gradle.api.tasks.TaskAction

import valbenia.plugin.utils.Files

/**
 * Task. Generates db-schemas.properties file in the build distributions directory.
 */
class CreateDBPropertiesTask extends DefaultTask {

  //~ Instance Fields ..............................................................................................................................

  Distribution dist

  File destinationDir

  String archiveName = "db-schemas.properties"

  //~ Constructors .................................................................................................................................

  @Inject
  CreateDBPropertiesTask(Distribution distribution) {
    dist           = distribution
    // The directory is resolved once, here, so the output location depends on the build directory
    // and version as they are when the task is created.
    destinationDir = dist.distributionDirFile(project)
    description    = "Generates the ${archiveName} file into ${destinationDir}"
    group          = "distribution"

  }

  //~ Static Fields ................................................................................................................................

  private static String SCHEMA_PROPERTIES = "schema.properties"

  //~ Methods ......................................................................................................................................

  @TaskAction
  def generate() {
    println description

    Files.ensureDirExists(destinationDir)

    List schemaProps = findSchemaProps(project)

    if (!schemaProps.empty) {
      List linesProp     = []
      String commentLine = "###"

      // For example, a base name "shop" and version "1.2" give the header "### Application
      // shop:1.2 ###".
      linesProp.add(commentLine + " Application " + dist.baseName + ":" + project.version + " " + commentLine)

      schemaProps.each { value ->
        linesProp.add(value)
      }

      return Files.writeLines(getArchivePath(), linesProp)
    }

    return null
  }

  /**
   * The description is built only in the constructor, so if archiveName is changed later, this
   * path follows it but the description still shows the old name.
   */
  File getArchivePath() {
    return new File(destinationDir, archiveName)
  }

  // Auxiliary Methods

  private static List<String> findSchemaProps(Project project) {

    List lines         = []
    String commentLine = "###"

    Map resources = Files.mapReadResources(project, SCHEMA_PROPERTIES)

    resources.each { path, props ->

      String type = path.contains(".jar!/") ? "Jar" : "File"

      // Each resource section opens with a header giving the path relative to the root project.
      lines.add(commentLine + " " + type + " " + project.rootProject.relativePath(path) + " " + commentLine)

      props.each { prop ->
        lines.add(prop)
      }
    }

    return lines
  }
}
