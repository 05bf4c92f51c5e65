/*
 * Gradle plugin whose apply step hands everything to the plugin registered under the id
 * 'valbenia.main' on the same project.
 */
package valbenia.plugin.bootstrap

import javax.inject.Inject

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.file.FileOperations
import org.gradle.internal.reflect.Instantiator

class BootstrapPlugin implements Plugin<Project> {
    private final Instantiator instantiator
    private final FileOperations fileOperations

    /**
     * Gradle supplies both services through constructor injection when it creates the plugin
     * instance.
     */
    @Inject
    BootstrapPlugin(Instantiator instantiator, FileOperations fileOperations) {
        this.fileOperations = fileOperations
        this.instantiator = instantiator
    }

    @Override
    void apply(Project project) {
        // The main plugin is applied by id, so it must be resolvable on the build classpath or
        // apply fails.
        project.plugins.apply('valbenia.main')
    }
}
