/*
 * Makes the repository's .git/hooks directory a symbolic link to the versioned .git_hooks
 * directory of the root project. apply does nothing in subprojects, or when .git_hooks or a .git
 * directory is missing. Otherwise it compares canonical paths and, if the hooks are not yet
 * linked, schedules the replacement to run after the project is evaluated.
 */
package valbenia.plugin

import java.nio.file.Files
import java.nio.file.Paths

import javax.inject.Inject

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.file.FileOperations
import org.gradle.internal.reflect.Instantiator

/** Symlink hooks plugin. */
class GitHooksPlugin implements Plugin<Project> {

    private final Instantiator instantiator

    private final FileOperations fileOperations

    @Inject
    public GitHooksPlugin(Instantiator instantiator, FileOperations fileOperations) {
        this.fileOperations = fileOperations
        this.instantiator = instantiator
    }

    @Override void apply(Project project) {
        if (project.rootProject != project) {
            project.logger.debug('Not the root project, nothing to do')
            return
        }

        File myHooksDir = project.rootProject.file('.git_hooks').canonicalFile
        if (!myHooksDir.exists()) {
            project.logger.debug('No .git_hooks directory in this project, nothing to do')
            return
        }

        File gitDir = project.rootProject.file('.git').canonicalFile
        if (!gitDir.exists() || !gitDir.isDirectory()) {
            project.logger.debug('No .git directory in this project, nothing to do')
            return
        }

        // canonicalFile resolves an existing symlink, so once the link exists this path equals
        // myHooksDir and the check below skips the work.
        File gitHooksDir = project.rootProject.file('.git/hooks').canonicalFile

        project.logger.debug("Checking git hooks are linked to the WC.")
        if (!gitHooksDir.equals(myHooksDir)) {
            // Deletion and linking are deferred to afterEvaluate; the old hooks directory is
            // removed first because createSymbolicLink fails if the link path already exists.
            project.afterEvaluate {
                project.logger.info("Fix git hooks de prepo! First we delete old .git/hooks and then create symlink to .git_hooks")
                project.delete gitHooksDir
                Files.createSymbolicLink(Paths.get(gitHooksDir.toURI()), Paths.get(myHooksDir.toURI()))
            }
        }
    }
}
