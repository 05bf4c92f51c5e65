/*
 * Static helpers for the plugin. One builds a Gradle progress logger from the factory held on the
 * project's Valbenia extension and sets its description. The other decides whether the current
 * build counts as a personal or working-copy build.
 */
package valbenia.plugin

import org.gradle.api.Project
import org.gradle.internal.logging.progress.ProgressLogger
import org.gradle.internal.logging.progress.ProgressLoggerFactory

class Utils {

    private Utils() {}

    public static ProgressLogger newProgressLogger(Project project, String name, String description) {
        ProgressLoggerFactory progressFactory = ValbeniaExtension.getExtension(project).progressLoggerFactory
        ProgressLogger logger = progressFactory.newOperation(name)
        logger.setDescription(description)
        return logger
    }

    /**
     * True when the BUILD_IS_PERSONAL variable is set to any value, or when the build number or
     * branch carries a working-copy marker such as '0' or 'wc'.
     */
    public static boolean isPersonalBuild(project) {
        return System.getenv('BUILD_IS_PERSONAL') != null || project.buildNumber == '0' || project.buildNumber == 'Working Copy' || project.buildBranch == 'wc' || project.buildBranch == 'Working Copy'
    }
}
