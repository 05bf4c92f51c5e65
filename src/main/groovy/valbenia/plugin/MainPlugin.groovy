/*
 * Gradle plugin that registers a 'valbenia' extension, derives the project version from build
 * properties, and, once the build script has run, wires each declared dependency's fetch, clean
 * and rebase tasks into aggregate distribution tasks. Checks on repositories and dependencies wait
 * for afterEvaluate, because the build script fills the extension only after apply returns. When
 * suigeneris is included, at most one suigeneris dependency is allowed, a default one is added if
 * none is declared, and compileJava is made to depend on solveDistributions.
 */
package valbenia.plugin

import javax.inject.Inject

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.file.FileOperations
import org.gradle.internal.logging.progress.ProgressLoggerFactory
import org.gradle.internal.reflect.Instantiator

import valbenia.plugin.repositories.Dependency

class MainPlugin implements Plugin<Project> {

    private final Instantiator instantiator
    private final FileOperations fileOperations
    private final ProgressLoggerFactory progressLoggerFactory

    /**
     * Gradle injects these services; the instantiator and progress logger factory are handed on to
     * the extension.
     */
    @Inject
    MainPlugin(Instantiator instantiator, FileOperations fileOperations, ProgressLoggerFactory progressLoggerFactory) {
        this.fileOperations = fileOperations
        this.instantiator = instantiator
        this.progressLoggerFactory = progressLoggerFactory
    }

    void apply(Project project) {
        // only once
        if(ValbeniaExtension.getExtension(project) != null) return

        // includeSuigeneris is read right after this call, so the aggregate tasks depend on the
        // extension's initial value rather than on build script settings.
        ValbeniaExtension extension = project.extensions.create('valbenia', ValbeniaExtension, instantiator, progressLoggerFactory, project)

            // solveDistributions
        if (extension.includeSuigeneris) {
            project.task('solveDistributions') {
                group = 'distribution'
                description = 'Download all dependencies for this project'
            }

            // cleanDistributions
            project.task('cleanDistributions') {
                group = 'distribution'
                description = 'Clean all dependencies for this project'
            }
        }

        // Explicit buildNumber and buildBranch properties win over the dotted build.number and
        // build.branch forms. For example, with only -Pbuild.number=42 the version becomes
        // "1.0.42-wc", and with no properties it is "1.0.0-wc".
        if(! project.hasProperty('buildVersion')) project.ext.buildVersion = "1.0"
        if(! project.hasProperty('buildNumber')) {
            if(project.hasProperty('build.number'))project.ext.buildNumber = project.properties['build.number']
            else project.ext.buildNumber = '0'
        }
        if(! project.hasProperty('buildBranch')) {
            if(project.hasProperty('build.branch'))project.ext.buildBranch = project.properties['build.branch']
            else project.ext.buildBranch = 'wc'
        }
        project.version = "${project.ext.buildVersion}.${project.ext.buildNumber}-${project.ext.buildBranch}"

        // Deferred so that every dependency and repository declared in the build script is visible
        // here.
        project.afterEvaluate {
            if(extension.repositories.empty)throw new GradleException('Must define at least one repository')
            if(extension.includeSuigeneris && extension.dependencies.empty) throw new GradleException('Must define at least one dependency')

            Dependency suigenDep=null
            def rebaseAllTask = null

            // The fetch and clean tasks are looked up by name and must already exist for each
            // dependency. The rebase task is optional.
            extension.dependencies.each { Dependency dependency ->
                Task fetchTask = project.tasks[dependency.fetchTaskName]
                Task solveDistributionsTask = project.tasks[ 'solveDistributions' ]
                solveDistributionsTask.dependsOn << fetchTask

                Task cleanTask = project.tasks[dependency.cleanTaskName]
                Task cleanDistributionsTask = project.tasks[ 'cleanDistributions' ]
                cleanDistributionsTask.dependsOn << cleanTask

                Task rebaseTask = project.tasks.findByName(dependency.rebaseTaskName)
                if (rebaseTask != null) {
                    // rebaseDistributions is created lazily, so it exists only if at least one
                    // dependency has a rebase task.
                    if (rebaseAllTask == null) {
                        rebaseAllTask = project.task('rebaseDistributions') {
                            group = 'distribution'
                            description = 'Rebase all dependencies for this project (use -PrebaseBranch to specify another branch)'
                        }
                    }
                    rebaseAllTask.dependsOn << rebaseTask
                }

                // The name 'suigeneris' and the suigeneris artifact must go together. A second
                // suigeneris artifact is rejected.
                if (dependency.isSuigenerisArtifact()) {
                    if (suigenDep!=null) throw new GradleException("Only one suigeneris dependency allowed")
                    if (dependency.name != 'suigeneris') throw new GradleException("com.valbenia:suigeneris artifact dependency must be named suigeneris and not ${dependency.name}")
                    suigenDep = dependency
                } else {
                    if (dependency.name == 'suigeneris') throw new GradleException("suigeneris is a reserved to suigeneris artifact com.valbenia:suigeneris")
                }
            }

            if (extension.includeSuigeneris) {
                // add default suigeneris dependency if not defined
                if(suigenDep==null) {

                    String suigenArtifact = null
                    // find stops at the first dependency that lists a versioned coordinate such as
                    // 'com.valbenia:suigeneris:1.2'. That coordinate is captured through the
                    // closure assignment. Otherwise the unversioned coordinate is used.
                    extension.dependencies.find { suigenArtifact = it.dependencies.find { artifact -> artifact.startsWith('com.valbenia:suigeneris:')}; suigenArtifact != null}
                    if (suigenArtifact==null) suigenArtifact = 'com.valbenia:suigeneris'

                    suigenDep = extension.dependencyHandler.addDependency ('suigeneris', suigenArtifact)

                    Task fetchTask = project.tasks[suigenDep.fetchTaskName]
                    Task solveDistributionsTask = project.tasks[ 'solveDistributions' ]
                    // This copies the other fetch tasks into the new task's dependencies before
                    // the new task joins solveDistributions. That order makes suigeneris fetch
                    // last and keeps the task from depending on itself.
                    fetchTask.dependsOn.addAll(solveDistributionsTask.dependsOn) // inherit other dependencies
                    solveDistributionsTask.dependsOn << fetchTask

                    Task cleanTask = project.tasks[suigenDep.cleanTaskName]
                    Task cleanDistributionsTask = project.tasks[ 'cleanDistributions' ]
                    cleanDistributionsTask.dependsOn << cleanTask
                }
                // Whether declared or added by default, the chosen dependency is recorded on the
                // handler.
                extension.dependencyHandler.suigenerisDependency = suigenDep
                project.compileJava.dependsOn(project.tasks['solveDistributions'])
            }
        }

    }
}
