/*
 * Gradle Jar task that writes build metadata as properties files and packages them into a jar
 * classified 'properties'. The constructor points the jar's META-INF contents at
 * buildDir/tmp/<task name>. generate() fills that same directory, then calls copy() to build the
 * archive, so the files must be written before copy() runs. Which files are written depends on the
 * two boolean flags and on distributionType.
 */
package valbenia.plugin.distribution

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.bundling.Jar

/**
 * Generates the version file for a distribution component.
 */
class CreateComponentPropertiesTask extends Jar {

    CreateComponentPropertiesTask() {
        super()
        classifier = 'properties'
        destinationDir = project.file("${project.buildDir}/tmp")
        description = "Generates the version.properties file for the application ${name} into ${destinationDir}"
        group = "distribution"
        // With an empty version, the archive name has no version part.
        version = ''
        into("META-INF") {
            // This is the same directory that generate() writes to as baseDir, because both use
            // the task name.
            from "${project.buildDir}/tmp/${name}"
            exclude('MANIFEST.MF')
        }
    }

    @TaskAction
    def generate() {
        // The group's dots become dashes and the result is joined to baseName. For example, group
        // 'com.acme' with baseName 'shop' gives 'com-acme-shop', and an empty group gives just
        // 'shop'.
        def propertiesPrefix = "${project.group == '' ? '' : (project.group.replace('.', '-') + '-')}${baseName}"
        def baseDir = project.file("${project.buildDir}/tmp/${name}")
        // The directory may not exist on a clean build, and write() would fail without it.
        baseDir.mkdirs()
        // Both files share this single timestamp.
        def now = new Date()

        //Generates the component info properties
        //If the user defines generateComponentProperties as true or the distribution is classified as: METAMODELS, SERVICES or APPLICATION then
        //the component properties file is generated
        if (generateComponentProperties || distributionType == DistributionType.METAMODELS || distributionType == DistributionType.SERVICES || distributionType == DistributionType.APPLICATION) {
            logger.info("Generating suigeneris component info file: ${propertiesPrefix}-component.properties")
            def componentInfoFile = project.file("${baseDir}/${propertiesPrefix}-component.properties")
            // write() replaces any earlier file, and the later lines are appended after it.
            componentInfoFile.write("# ${project.description} Component Info\n")
            componentInfoFile.append("build.time=$now\n")
            componentInfoFile.append("build.application=${displayName}\n")
            componentInfoFile.append("build.version=${project.buildVersion}\n")
            componentInfoFile.append("build.number=${project.buildNumber}\n")
            componentInfoFile.append("build.branch=${project.buildBranch}\n")
            componentInfoFile.append("artifact.group=${project.group}\n")
            componentInfoFile.append("artifact.name=${baseName}\n")
            componentInfoFile.append("artifact.version=${project.version}\n")
            // With the names above, a version of 1.0 gives com.acme:shop:1.0.
            componentInfoFile.append("artifact.key=${project.group}:${baseName}:${project.version}\n")
            componentInfoFile.append("#\n")
        }

        //Generates the application components inventory
        //If the user defines generateApplicationProperties as true or the distribution is classified as APPLICATION then
        //the application components inventory file is generated
        if (generateApplicationProperties || distributionType == DistributionType.APPLICATION) {
            logger.info("Generating components inventory file: application-components.properties")
            def inventoryFile = project.file("${baseDir}/application-components.properties")
            inventoryFile.write("# ${project.description} Application Components\n")
            inventoryFile.append("build.time=$now\n")
            // The inventory lists only this component's prefix.
            inventoryFile.append("application-components=${propertiesPrefix}\n")
            inventoryFile.append("#\n")
        }

        logger.info("Now create the jar")
        // This packages the files that were just written into the archive.
        copy()
    }

    @Input
    DistributionType distributionType = DistributionType.NONE
    String displayName
    /**
     * Setting either flag to true forces its file to be written whatever the distributionType is.
     * With the NONE default and both flags false, neither file is written.
     */
    boolean generateComponentProperties = false
    boolean generateApplicationProperties = false
}
