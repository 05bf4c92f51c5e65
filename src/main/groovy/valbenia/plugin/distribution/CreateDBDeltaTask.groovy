/*
 * Compares two schema-version property snapshots and writes what changed between them. One
 * snapshot sits in the root project's build tmp directory and the other in the distribution
 * directory. The constructor fixes all paths from the injected distribution. The task action loads
 * both snapshots and derives two outputs from the same schema list: a SQL text built from the
 * per-schema deltas that SchemaDefinition returns, and a summary of version transitions headed by
 * the application version. Each output is written only when its list is non-empty.
 */
package valbenia.plugin.distribution

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.distribution.Distribution
import org.gradle.api.tasks.TaskAction

import valbenia.plugin.utils.Files
import valbenia.plugin.utils.SchemaDefinition

class CreateDBDeltaTask extends DefaultTask {

  Distribution dist
  File originFile
  File currentFile
  File destinationDir

  String  archiveInputName     = 'db-schemas.properties'
  String  archiveOutputName    = 'db-delta-sql.txt'
  String  archiveOutputPropName    = 'db-delta-schemas.txt'

  @Inject
  CreateDBDeltaTask(Distribution distribution) {
    dist= distribution
    destinationDir = dist.distributionDirFile(project)
    // The origin snapshot comes from the root build's tmp directory, while the current one lives
    // beside this distribution's output, so the delta runs from the first to the second.
    originFile  = project.rootProject.file("${project.rootProject.buildDir}/tmp/${archiveInputName}")
    currentFile = new File(destinationDir,archiveInputName)

    description = "Generates the ${archiveOutputName} and ${archiveOutputPropName} files from ${originFile} into ${destinationDir}"
    group = 'distribution'
  }

  /**
   * Both output paths are rebuilt from destinationDir on each call, so they follow any later
   * change to that field.
   */
  File getArchivePath() {
    new File(destinationDir,archiveOutputName)
  }

  File getArchiveOutputPropPath() {
    new File(destinationDir,archiveOutputPropName)
  }

  @TaskAction
  def generate() {
    println(description)
    println("Origin db-schemas.properties exists ${originFile.exists()} (${originFile.path})")

    println("Current db-schemas.properties exists ${currentFile.exists()} (${currentFile.path})")
    // Both snapshots are required. If either is missing, nothing is written, and output files from
    // an earlier run are left untouched.
    if (!originFile.exists() || ! currentFile.exists()) {
      return null
    }

    Files.ensureDirExists(destinationDir)

    // Schema names are lower-cased by both helpers before property lookups, since the property
    // keys are compared in that form.
    Iterable<String> schemas = SchemaDefinition.retrieveSchemas(project)

    Properties dbProps = new Properties()
    InputStream targetStream = new FileInputStream(originFile)
    dbProps.load(targetStream)
    targetStream.close()

    Properties dbCurrentProps = new Properties()
    InputStream targetCurrentStream = new FileInputStream(currentFile)
    dbCurrentProps.load(targetCurrentStream)
    targetCurrentStream.close()

    generateArchiveOutput(schemas,dbProps,dbCurrentProps)

    generateArchiveOutputProp(schemas,dbProps,dbCurrentProps)
  }

  private void generateArchiveOutput(Iterable<String> schemas, Properties dbProps, Properties dbCurrentProps) {
    List deltas = findDeltas(project, schemas, dbProps, dbCurrentProps)

    if (!deltas.empty) {
      Files.writeLines(getArchivePath(), deltas)
    }
  }

  private void generateArchiveOutputProp(Iterable<String> schemas, Properties dbProps, Properties dbCurrentProps) {
    List diff = diffProp(schemas, dbProps, dbCurrentProps)
    if (!diff.empty) {
      def linesProp = new ArrayList()
      linesProp.add('Application')
      linesProp.add('-----------')
      // Pads the base name to 15 characters and the origin version to 9, so this header lines up
      // with the per-schema lines from diffProp.
      linesProp.add( dist.baseName.padRight(15) + ' ' +  originVersion(dist, originFile).padRight(9) + ' =>    ' + project.version )
      linesProp.add('')
      linesProp.add('Schemas')
      linesProp.add('-------')

      diff.each { value -> linesProp.add(value) }
      Files.writeLines(getArchiveOutputPropPath(), linesProp)
    }

  }

  private static List<String> diffProp(Iterable<String> schemas, Properties dbOriginProps, Properties dbCurrentProps) {
    List diff = new ArrayList()

    schemas.each { schemaUpperCase ->
      String schema = schemaUpperCase.toLowerCase()

      def currentVersion = dbCurrentProps.get(schema)
      // Placeholders make an added or removed schema compare unequal. A schema absent from both
      // files gets 'NEW' on both sides, and so is not reported.
      if (currentVersion == null) { currentVersion = dbOriginProps.get(schema) == null ? 'NEW' : 'DELETED' }

      def originVersion = dbOriginProps.get(schema)
      if (originVersion == null) { originVersion = 'NEW' }

      if (originVersion!=currentVersion) {
        diff.add( schema.padRight(15) + ' ' + originVersion.padRight(9) + ' =>    ' + currentVersion)
        println('Schema ' +  schema.padRight(15) + ' ' + originVersion.padRight(9) + ' =>    ' + currentVersion)
      }

    }

    // schemas present in the origin but missing from the current properties, and not listed above
    dbOriginProps.each { key, value ->
      def currentVersion = dbCurrentProps.get(key)
      // Keys are taken exactly as stored in the origin file, without lower-casing.
      if (currentVersion == null && !schemas*.toLowerCase().contains(key)) {
        diff.add( key.padRight(15) + ' ' + value.padRight(9) + ' =>    DELETED' )
        println('Schema ' +  key.padRight(15) + ' ' + value.padRight(9) + ' =>    DELETED')
      }
    }

    diff
  }

  private static String originVersion(Distribution dist,File originFile) {
    def version = ''
    // Every matching header line overwrites version, so the last one wins. If there is no match,
    // the result stays empty and the summary shows nine blanks.
    originFile.eachLine { line ->
     if (line.startsWith('### Application ')) {
        // For example, '### Application app:1.4 ###' with base name app yields '1.4'.
        version = line.replace('### Application ','').replace(dist.baseName +':','').replace(' ###','')
      }
    }
    version
  }


  private static List<String> findDeltas(Project project, Iterable<String> schemas, Properties dbOriginProps, Properties dbCurrentProps) {
    List lines = new ArrayList()
    String commentLine = '--'

    schemas.each { schemaUpperCase ->
      String schema = schemaUpperCase.toLowerCase()

      String originVersion = dbOriginProps.get(schema)
      // The raw origin value stays null when it is absent, and findDeltas receives that null; only
      // the banner text shows 'NEW'.
      String originVersionString = originVersion!=null ? originVersion : 'NEW'

      String currentVersion = dbCurrentProps.get(schema)

      if (originVersion!=currentVersion) {
        lines.add( commentLine + ' --------------------    ---------------------- ' + commentLine)
        lines.add( commentLine + ' Schema ' +  schema.padRight(15) + '  ' + originVersionString.padRight(9) + ' => ' + (currentVersion ?: 'DELETED').padLeft(9) + ' ' + commentLine)
        lines.add( commentLine + ' --------------------    ---------------------- ' + commentLine)

        // Each delta is then written as a banner naming its source, followed by its own lines,
        // separated by single-space spacer lines.
        TreeSet deltas = SchemaDefinition.findDeltas(project, schema, originVersion, currentVersion)

        deltas.each { delta ->
          lines.add(' ')
          // Paths of resources packed inside a jar contain '.jar!/', so they are labelled Jar;
          // every other path is labelled File.
          String type = delta.path.contains('.jar!/') ? 'Jar' : 'File'
          lines.add( commentLine + ' ' + type + ' ' + project.rootProject.relativePath(delta.path) + ' ' + commentLine)
          lines.add(' ')
            delta.lines.each { line -> lines.add(line)}
          lines.add(' ')
        }

      }

    }

    lines

  }

}
