/*
 * Packages the forms jars of the given projects, plus every project reached through their mm
 * configurations, into one jar. The constructor gathers those projects with dependencies first,
 * copies each formsJar archive to the jar root and makes this task depend on each formsJar task.
 * The task action only prints the description.
 */
package valbenia.plugin.distribution

import javax.inject.Inject

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.bundling.Jar

class ExternalProjectJarTask extends Jar {

    //~ Constructors .................................................................................................................................

    @Inject
    ExternalProjectJarTask(String baseName, List<Project> projectsDist) {
        group          = 'distribution'
        destinationDir = project.file("${project.buildDir}/tmp/${name}/")
        archiveName    = "$baseName-external-forms.jar"
        description    = "Generates the ${archiveName} into ${destinationDir}"

        // This list is shared across all roots, so a project reached from several of them is
        // packed once.
        List projectList = new ArrayList()
        projectsDist.each { Project projectDep ->
            loadProjects(projectDep, projectList)
        }

        projectList.each { Project projectDep ->
            into('/') {
                from projectDep.formsJar.archivePath
            }
            // This dependency makes each formsJar archive exist before it is copied.
            dependsOn << projectDep.tasks.formsJar
        }
    }

    //~ Methods ......................................................................................................................................

    @TaskAction
    def generate() {
        println description
    }

    @OutputFile
    @Override
    File getArchivePath() {
        // Matches the destinationDir and archiveName set in the constructor.
        return new File(destinationDir, archiveName)
    }

    /**
     * FIFO Queue of projects. Children first.
     */
    void loadProjects(Project projectDep, List<Project> projectList) {
        // Dependencies are added before the project itself: if A depends on B and B depends on C,
        // the list ends as [C, B, A]. An mm dependency that is not a project dependency is skipped.
        if (!projectList.contains(projectDep)) {
            Configuration configuration = projectDep.configurations.mm
            configuration.dependencies.each { Dependency dependency ->
                if (dependency instanceof DefaultProjectDependency) {
                    DefaultProjectDependency projectDependency = dependency
                    Project                  projectDepDep     = projectDependency.dependencyProject.project
                    loadProjects(projectDepDep, projectList)
                }
            }

            projectList.add(projectDep)
        }
    }
}
