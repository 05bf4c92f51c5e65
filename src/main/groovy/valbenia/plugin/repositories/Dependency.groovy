/*
 * Describes one external artifact dependency: it takes a camel-case name and a
 * "group:name[:version]" coordinate, and fills a missing version from project properties. It maps
 * the name to a directory under the root project and reads that directory's artifact.json to tell
 * whether the downloaded copy matches the coordinate. Task names and the version property name are
 * derived from the dependency name. fixVersion can later pin a versionless coordinate to a
 * concrete version and branch.
 */
package valbenia.plugin.repositories

import groovy.json.JsonSlurper
import org.gradle.api.GradleException
import org.gradle.api.Named
import org.gradle.api.Project
import org.jetbrains.annotations.NotNull

/**
 * Class used to represent a suigeneris dependency.
 */
class Dependency implements Named {

    Dependency(String name, String artifact, Project project) {
        this.name = name
        // Inserts a slash before each uppercase letter that follows another character, then
        // lowercases the result, so "coreUtils" becomes "core/utils".
        artifactPath = this.name.replaceAll("(.)([A-Z])", '$1/$2').toLowerCase()

        String[] split = artifact.split(':')
        // Only two or three colon-separated parts are accepted, so "g:n" and "g:n:v" pass while
        // "g" or "g:n:v:x" fail.
        if (split.length < 2 || split.length > 3) {
            throw new GradleException("invalid dependency $artifact in $name")
        }
        artifactGroup = split[0]
        artifactName = split[1]

        if (split.length == 3) {
            artifactVersion = split[2]
            this.artifact = artifact
        } else {
            // A missing version is resolved first from a "<name>Version" property, which is
            // appended to the coordinate. Failing that, a "<name>Artifact" property replaces
            // group, name and version entirely.
            def versionProperty = checkProperty(project, 'Version')
            if (versionProperty) {
                artifactVersion = versionProperty
                this.artifact = artifact + ':' + versionProperty
            } else {
                def artifactProperty = checkProperty(project, 'Artifact')
                if (artifactProperty) {
                    String[] artifactParts = artifactProperty.split(':')
                    if (artifactParts.length < 2 || artifactParts.length > 3) {
                        throw new GradleException("invalid dependency $artifact in $name")
                    }
                    this.artifact = artifactProperty
                    artifactGroup = artifactParts[0]
                    artifactName = artifactParts[1]
                    // The override coordinate may itself omit the version, leaving the version
                    // null and the branch unset.
                    artifactVersion = artifactParts.length == 3 ? artifactParts[2] : null
                } else
                    this.artifact = artifact
            }
        }

        // A version needs at least one hyphen, and the branch is the second hyphen part, so both
        // "1.2-main" and "1.2-main-rc" give "main".
        if (artifactVersion != null) {
            def versionParts = artifactVersion.split('-')
            if (versionParts.length < 2)
                throw new GradleException("invalid artifact version $artifactVersion in $name")
            artifactBranch = versionParts[1]
        }

        // Both paths resolve against the root project, so every subproject sees the same location.
        baseDir = project.file("${project.rootDir}/${artifactPath}")
        jsonFile = project.file("${project.rootDir}/${artifactPath}/artifact.json")
    }

    private final String name
    final String artifactPath
    final String artifactGroup
    final String artifactName
    final File jsonFile
    final File baseDir

    private String artifact
    private String artifactVersion
    private String artifactBranch

    /**
     * Returns the value of the first project property found for the given suffix
     * (plain, 'env.' or 'system.' prefixed), or null.
     */
    def checkProperty(Project project, String suffix) {
        // Lookup order is the plain name, then "env.", then "system." prefixed, and the first
        // match wins.
        def name = this.name + suffix
        if (project.hasProperty(name))
            return project.properties[name]
        name = 'env.' + this.name + suffix
        if (project.hasProperty(name))
            return project.properties[name]
        name = 'system.' + this.name + suffix
        if (project.hasProperty(name))
            return project.properties[name]
        return null
    }

    /**
     * Check is a project property is present and returns its name.
     */
    String findPropertyName(Project project, String suffix) {
        // Follows the same lookup order as checkProperty but returns the matching property name
        // rather than its value.
        def name = this.name + suffix
        if (project.hasProperty(name))
            return name
        name = 'env.' + this.name + suffix
        if (project.hasProperty(name))
            return name
        name = 'system.' + this.name + suffix
        if (project.hasProperty(name))
            return name
        return null
    }

    /**
     * Get version property name.
     */
    String getVersionPropertyName() {
        "${name}Version"
    }

    String getArtifact() {
        artifact
    }

    String getName() {
        name
    }

    String getArtifactVersion() {
        artifactVersion
    }

    String getArtifactBranch() {
        artifactBranch
    }

    /**
     * Get fetch task name.
     */
    String getFetchTaskName() {
        "${name}DepFetch"
    }

    /**
     * Get clean task name.
     */
    String getCleanTaskName() {
        "${name}DepClean"
    }

    /**
     * Get rebase task name.
     */
    String getRebaseTaskName() {
        "${name}DepRebase"
    }

    /**
     * Fixes the dependency version.
     */
    void fixVersion(String newArtifact) {
        // The new coordinate must extend the current one by exactly one part. For example, "g:n"
        // plus "g:n:1.0-dev" gives version "1.0-dev" and branch "dev".
        if (!newArtifact.startsWith("$artifact:"))
            throw new GradleException("Invalid new artifact $newArtifact $artifact")
        artifact = newArtifact
        String[] split = newArtifact.split(':')
        if (split.length != 3)
            throw new GradleException("Invalid new artifact $newArtifact")
        artifactVersion = split[2]
        def versionParts = artifactVersion.split('-')
        // This check is stricter than the constructor's and needs exactly one hyphen.
        if (versionParts.length != 2)
            throw new GradleException("invalid artifact version $artifact in $name")
        artifactBranch = versionParts[1]
    }

    boolean isSuigenerisArtifact() {
        artifactGroup == 'com.valbenia' && (artifactName == 'suigeneris' || artifactName == 'suigenruntime')
    }

    /**
     * Verifies is a dependency is up-to-date.
     */
    boolean upToDate(Project project) {
        Map artifactData = readArtifactData()
        // An absent or unreadable artifact.json yields an empty map, so the key is null and the
        // dependency counts as not downloaded.
        if (artifactData.key == null) {
            project.logger.info("Dependency $name is not downloaded")
            return false
        }
        // The stored key must equal the full coordinate, version included.
        boolean result = artifact == artifactData.key
        project.logger.info(result ? "Dependency $name is up-to-date" :
                "Dependency $name is outdated ($artifact != ${artifactData.key})")
        return result
    }

    /**
     * Return dependency dependencies
     */
    @NotNull
    List<String> getDependencies() {
        Map data = readArtifactData()
        // Returns an empty list when the JSON has no dependencies entry.
        return data.containsKey('dependencies') ? data.dependencies : []
    }

    /**
     * Read artifact data.
     */
    @NotNull
    Map<String, Object> readArtifactData() {
        // Returns an empty map instead of failing when the file is missing or unreadable.
        if (jsonFile.exists() && jsonFile.canRead())
            return new JsonSlurper().parse(jsonFile)
        return [:]
    }
}
