/*
 * Turns calls such as `lib 'group:name:version'` into registered dependencies, each with Gradle
 * tasks to fetch and clean it and, when the project has a matching property, to rebase it.
 * invokeMethod routes every undeclared method into addDependency, which appends to the shared
 * list, creates the tasks and exposes the dependency's jars as a project extra property. The fetch
 * task settles a missing version during its up-to-date check, then tries each repository in order.
 * fetchDependency checks the downloaded artifact.json key and checksum, and deletes the directory
 * on any failure. The rebase task asks repositories for the latest coordinate and writes it into
 * the root gradle.properties.
 */
package valbenia.plugin.repositories

import groovy.json.JsonSlurper
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import valbenia.plugin.ValbeniaExtension

/**
 * Registers artifact dependencies and creates their fetch, clean and rebase tasks.
 */
class DependencyHandler extends GroovyObjectSupport {

// --------------------------------------- Fields ---------------------------------------------

    final Project           project
    final List<Dependency>  dependencies
    final ValbeniaExtension extension

    /**
     * Shared across all dependencies: a successful fetch of any dependency may fill in this one's
     * version from the fetched artifact's own dependency list.
     */
    Dependency              suigenerisDependency

// ------------------------------------ Constructors ------------------------------------------

    DependencyHandler(List<Dependency> dependencies, Project project, ValbeniaExtension extension) {
        this.dependencies = dependencies
        this.project = project
        this.extension = extension
    }

// ---------------------------------- Methods -------------------------------------------------

    def invokeMethod(String name, def args) {
        // The called method name becomes the dependency name and only the first argument is used
        // as the coordinate, so `lib 'g:a:1.0'` registers a dependency named lib for g:a:1.0.
        String artifact = args[0]
        addDependency(name, artifact)
    }

    Dependency addDependency(String name, String artifact) {
        def dependency = new Dependency(name, artifact, project)
        dependencies.add(dependency)

        project.logger.info("Adding dependency task ${dependency.artifact} ${dependency.name}")

        createFetchTask(dependency)
        createCleanTask(dependency)
        // The rebase task exists only when findPropertyName resolves a project property for the
        // Version or Artifact suffix, since rebasing writes back into that property.
        if (dependency.findPropertyName(project, "Version") != null || dependency.findPropertyName(project, "Artifact") != null ) {
            createRebaseTask(dependency)
        }
        // The file tree is evaluated lazily by Gradle, so this extra property also sees jars that
        // the fetch task downloads later.
        project.ext[dependency.name] = project.fileTree(dir: project.file("${dependency.baseDir}"), include: '*.jar')
        return dependency
    }

    private Task createCleanTask(Dependency dependency) {
        return project.task(dependency.cleanTaskName) {
            group = 'distribution'
            description "Clean the dependency artifact ${dependency.artifact} directory"
            doLast {
                project.delete dependency.baseDir
            }
        }
    }

    private Task createFetchTask(Dependency dependency) {
        return project.task(dependency.fetchTaskName) {
            group = 'distribution'
            description "Download the dependency artifact ${dependency.artifact} from any of the defined repositories"

            // The up-to-date check runs before doLast, so it is where an unversioned dependency
            // gets its version. It takes the first flat coordinate starting with group:name:, e.g.
            // g:a:2.1 for g:a, and throws if none matches.
            outputs.upToDateWhen {
                if (dependency.artifactVersion == null) {
                    def extension = ValbeniaExtension.getExtension(project)
                    def missingVersion = extension.flatDependencies().find{ d ->
                        d.startsWith("${dependency.artifactGroup}:${dependency.artifactName}:")
                    }
                    if (!missingVersion)
                        throw new GradleException("Cannot find dependency ${dependency.artifact} in repositories ${extension.fetchArtifactRepositories}")
                    dependency.fixVersion(missingVersion)
                }
                dependency.upToDate(project)
            }

            doLast {
                // The local check short-circuits any download, and `any` stops at the first
                // repository whose fetch returns true, so the order of fetchArtifactRepositories
                // sets priority.
                boolean found = dependency.upToDate(project) ||
                    extension.fetchArtifactRepositories.any {
                        fetchDependency(dependency, it)
                    }

                if (!found) {
                    throw new GradleException("Cannot find dependency ${dependency.artifact} in repositories ${extension.fetchArtifactRepositories}")
                }
            }
        }
    }

    private Task createRebaseTask(Dependency dependency) {
        return project.task(dependency.rebaseTaskName) {
            group = 'distribution'
            description "Rebase the dependency artifact ${dependency.artifact} to the latest version (use -PrebaseBranch to specify another branch)"

            doLast {
                // A -PrebaseBranch project property overrides the dependency's own branch.
                def branch = project.hasProperty('rebaseBranch') ? project.rebaseBranch
                                                                 : dependency.artifactBranch

                // find stops at the first repository that returns a non-null latest coordinate;
                // done is that repository, or null when none could rebase.
                def done = extension.fetchArtifactRepositories.find { repository ->
                    String latest = repository.rebase(project, dependency, branch)
                    if (latest != null) {
                        def versionProperty = dependency.findPropertyName(project, "Version")
                        def artifactProperty = dependency.findPropertyName(project, "Artifact")

                        if (versionProperty) {
                            // latest is a group:name:version coordinate, so index 2 is the
                            // version, e.g. "g:a:1.4" gives "1.4".
                            def newVersion = latest.split(":")[2]    // Extract version from latest artifact version
                            // The file is written only when the value differs, leaving
                            // gradle.properties untouched when already current.
                            if (newVersion != project.properties[versionProperty]) {
                                project.logger.lifecycle("Updating dependency ${dependency.name} ${dependency.artifact} to version ${newVersion}")
                                updateGradleProperty(project, versionProperty, newVersion)

                            } else {
                                project.logger.lifecycle("Dependency ${dependency.name} ${dependency.artifact} is up-to-date")
                            }
                        }

                        if (artifactProperty) {
                            // The artifact property holds the whole coordinate rather than just
                            // the version.
                            if (latest != project.properties[artifactProperty]) {
                                project.logger.lifecycle("Updating dependency ${dependency.name} ${dependency.artifact} to ${latest}")
                                updateGradleProperty(project, artifactProperty, latest)

                            } else {
                                project.logger.lifecycle("Dependency ${dependency.name} ${dependency.artifact} is up-to-date")
                            }
                        }

                    }

                    latest != null
                }
                if (done == null) {
                    project.logger.warn("Cannot rebase ${dependency.name} current version ${dependency.artifact}")
                }
            }
        }
    }

    boolean fetchDependency(Dependency dependency, FetchArtifactRepository repository) {
        project.logger.lifecycle("Fetching Dependency ${dependency.artifact} from ${repository.name}")

        // The version is expected to have been settled by the fetch task's up-to-date check;
        // without it no repository path can be built.
        if (dependency.artifactVersion == null)
            throw new GradleException("Cannot resolve artifact version for dependency ${dependency.name} ${dependency.artifact}")

        File dependencyDir = dependency.baseDir
        // Emptying the directory first keeps files of an earlier version out of the new download
        // and out of the checksum below.
        project.delete(dependencyDir)
        dependencyDir.mkdirs()

        boolean found = false
        try {
            found = repository.fetch(project, dependency, dependencyDir)
            if (found) {
                def json = new JsonSlurper().parse(dependency.jsonFile)
                // The key in artifact.json must equal the full requested coordinate, so a
                // repository serving a different version is rejected.
                if (json.key != dependency.artifact) {
                    throw new GradleException("Downloaded artifact ${json.key} differs from dependency ${dependency.artifact}")
                }
                def checksum = json.checksum
                if (checksum) {
                    // Every file except artifact.json is hashed, since that file carries the
                    // expected checksum itself.
                    def resources = project.fileTree(dependencyDir) {
                        include '*'
                        exclude 'artifact.json'
                    }
                    def checksumPropertyName = "checksum-$dependency.artifact"
                    project.logger.info("Verifying checksum $checksum from artifact json")
                    // Ant's checksum task with totalProperty stores one combined checksum over all
                    // listed resources; the property name includes the coordinate so each artifact
                    // gets its own.
                    project.ant.checksum(totalProperty: checksumPropertyName) {
                        resources.addToAntBuilder(project.ant, 'resources')
                    }
                    def actualChecksum = project.ant.properties[checksumPropertyName]
                    if (actualChecksum != checksum) {
                        throw new GradleException("Checksum failed in dependency $dependency.artifact (expected $checksum) != (actual $actualChecksum)")
                    }
                }
            }
            // An unfound artifact leaves no empty directory behind for later up-to-date checks to
            // see.
            if (!found) {
                project.delete(dependencyDir)
            } else {
                // Only the dependency named suigeneris runs its bundled bin/installPlugin, and
                // only when that script was shipped.
                if (dependency.name == 'suigeneris') {
                    def installPlugin = project.file("${dependencyDir}/bin/installPlugin")
                    if (installPlugin.exists()) {
                        project.logger.lifecycle("Updating Suigeneris Idea Plugin from ${dependencyDir}")
                        project.exec {
                            commandLine installPlugin
                        }
                    }
                }

                // Check for suigeneris
                if (suigenerisDependency.artifactVersion == null) {
                    // The first coordinate in the fetched artifact's list with prefix
                    // com.valbenia:suigeneris: fixes that dependency's version.
                    def suigenArtifact = dependency.dependencies.find{ a -> a.startsWith('com.valbenia:suigeneris:') }
                    if (suigenArtifact != null) {
                        suigenerisDependency.fixVersion(suigenArtifact)
                    }
                }

            }
            return found
        } catch (Throwable t) {
            project.delete(dependencyDir)
            throw t
        }

    }


    /**
     * Ant's propertyfile task edits or adds just this key in the root gradle.properties and leaves
     * the other entries in place.
     */
    private static void updateGradleProperty(Project project, String propertyName, String propertyValue) {
        def gradlePropertiesFile = project.file("${project.rootDir}/gradle.properties")

        project.ant.propertyfile(file: gradlePropertiesFile) {
            entry(key: propertyName, value: propertyValue)
        }
    }
}
