/*
 * Gradle extension that holds one distribution's settings and works out from them the names and
 * file locations that distribution tasks use. Every file helper points under
 * build/distributions/<baseName>:<version>, the same directory name that distributionDir returns.
 * The isBootstrap and newTaskName methods use the extension's name to decide bootstrap packaging
 * and to give task names per distribution.
 */
package valbenia.plugin.distribution

import org.gradle.api.Project
import org.gradle.api.distribution.internal.DefaultDistribution
import org.gradle.api.file.CopySpec

import valbenia.plugin.repositories.FetchArtifactRepository

/**
 * Gradle extension describing a distribution.
 */
class DistributionExtension extends DefaultDistribution {

  DistributionExtension(String name, CopySpec contents) {
    super(name, contents)
  }

  //~ Instance Fields ..............................................................................................................................

  DistributionType type = DistributionType.NONE

  String displayName = ""

  String description = ""

  List<FetchArtifactRepository> repositories

  List<Project> projects

  /**
   * This is nullable. Null means isBootstrap works the answer out from the type and the source
   * layout.
   */
  Boolean bootstrap

  //~ Methods ......................................................................................................................................

  File distributionDirFile(Project project) {
    // For example, base name "shop" and version "1.2" resolve to build/distributions/shop:1.2
    // under the project.
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}")
  }

  File zipFile(Project project) {
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}/${baseName}-${project.getVersion()}.zip")
  }

  File jsonFile(Project project) {
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}/artifact.json")
  }

  File bootstrapFile(Project project) {
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}/bootstrap.zip")
  }

  File dbPropertiesFile(Project project) {
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}/db-schemas.properties")
  }

  File dbDeltaFile(Project project) {
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}/db-delta-sql.txt")
  }

  File dbDeltaInfoFile(Project project) {
    return project.file("${project.buildDir}/distributions/${baseName}:${project.getVersion()}/db-delta-schemas.txt")
  }

  String targetName(Project project) {
    // For example, group "com.acme" gives "com.acme:shop:1.2".
    return "${project.getGroup()}:${baseName}:${project.getVersion()}"
  }

  String targetLatestName(Project project) {
    // This needs the buildBranch extra property to be set on the project. Reading it when it is
    // unset fails.
    return "${project.getGroup()}:${baseName}:${project.ext.buildBranch}"
  }

  String distributionDir(Project project) {
    return "${baseName}:${project.getVersion()}"
  }

  boolean isBootstrap(Project project) {
    // An explicit bootstrap setting always takes precedence over detection.
    if (bootstrap != null)
      return bootstrap

    if (type != DistributionType.APPLICATION)
      return false

    // An APPLICATION distribution counts as bootstrap only when src/<name>/bootstrap/common
    // exists.
    File templatesDir = project.file("${project.projectDir}/src/${name}/bootstrap/common")
    return templatesDir.exists()
  }

  String newTaskName(String suffix) {
    // For example, suffix "zip" gives "zip" for the 'main' distribution and "adminZip" for one
    // named "admin".
    return name == 'main' ? suffix : name + suffix.capitalize()
  }
}
