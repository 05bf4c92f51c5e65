/*
 * Builds one jar holding the forms jars of a distribution's projects and of every project they
 * reach through "mm" configuration project dependencies. The constructor takes its project list
 * from the distribution and makes this task depend on each listed project's formsJar task. At run
 * time, generate calls loadProjects to gather the projects, dependencies first and without
 * repeats. It then creates a Jar task, copies each gathered project's formsJar archive to the root
 * of that jar, and runs the Jar task at once.
 */
package valbenia.plugin.distribution

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.artifacts.Dependency
import org.gradle.api.distribution.Distribution
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.bundling.Jar

/** Gradle Build plugin external project task. */
class ExternalProjectTask extends DefaultTask {

    /** Projects configuration. */
    List<Project> projects

    /** Main dir. */
    String destinationDir

    /** Jar archive name. */
    String archiveName

    /** The distribution. */
    Distribution dist

    /** Constructor. set external project task configuration. */
    @Inject
    ExternalProjectTask(Distribution distribution) {
        group = "distribution"

        projects = distribution.projects
        dist = distribution

        destinationDir = project.file("${project.buildDir}/tmp/${name}/")
        archiveName = "${dist.baseName}-external-forms.jar"

        description = "Generates the ${archiveName} into ${destinationDir}"

        // Only the distribution's own projects get a formsJar dependency here; projects reached
        // later through "mm" do not.
        projects.each { Project projectDep ->
            project.logger.debug "projectsDist -> " + projectDep.path
            dependsOn << projectDep.tasks.formsJar
        }
    }

    //~ Methods ...................................................................................................................................

    /** Generates external project task. */
    @TaskAction
    def generate() {
        println description
        // Filled by loadProjects with no repeats, each project placed after the projects it
        // depends on.
        List projectList = new ArrayList()
        projects.each { Project projectDep ->
            loadProjects(projectDep, projectList)
        }

        // Create Jar task
        def externalFormJarTaskName = dist.newTaskName "externalFormJar"
        // The Jar task is created while this task runs and is run directly at the end of generate,
        // not scheduled by Gradle.
        def externalFormJarTask = project.tasks.create(externalFormJarTaskName, Jar)
        externalFormJarTask.destinationDir = new File(destinationDir)
        externalFormJarTask.archiveName = archiveName

        projectList.each { Project projectDep ->
            try {
                // A project whose formsJar lookup throws is left out of the jar because the
                // exception is ignored.
                externalFormJarTask.into('/') {
                    from(projectDep.formsJar.archivePath)
                }
                project.logger.info "jarPath -> " + projectDep.formsJar.archivePath
            } catch (Exception ignore) {}
        }

        externalFormJarTask.execute()
    }

    /**
     * Gives Gradle the jar path, destinationDir plus archiveName, as this task's output.
     */
    @OutputFile
    File getArchivePath() { return new File(destinationDir, archiveName) }

    /**
     * Walks "mm" project dependencies depth first and adds each project only after its
     * dependencies. For example, if A depends on B and B on C, the list becomes [C, B, A].
     */
    void loadProjects(Project projectDep, List<Project> projectList) {
        if (!projectList.contains(projectDep)) {
            project.logger.debug "loadProjects -> " + projectDep.path

            ConfigurationContainer configurations = projectDep.getConfigurations()
            // If a project has no "mm" configuration, it is added with nothing before it.
            Configuration configurationMM = configurations.findByName("mm")

            if (configurationMM != null) {
                configurationMM.dependencies.each { Dependency dependency ->
                    if (dependency instanceof DefaultProjectDependency) {

                        DefaultProjectDependency projectDependency = dependency

                        Project projectDepDep = projectDependency.dependencyProject.project
                        project.logger.debug "loadProjects -> " + projectDep.path + " load mm -> " + projectDepDep.path
                        loadProjects(projectDepDep, projectList)
                    } else
                        project.logger.debug "loadProjects -> " + projectDep.path + " no load mm -> " + dependency.name
                }
            }
            // The contains check above stops a project reached by two paths from being added
            // twice.
            projectList.add(projectDep)
        }
    }
}
