/*
 * Syncs one remote artifact directory into a folder under the project root by running the external
 * rsync command over ssh, and reports whether it succeeded. A progress operation wraps the run
 * when a logger factory is supplied. The remote user comes from the environment or a system
 * property. The combined process output is logged at a level chosen by the exit code.
 */
package valbenia.plugin

import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.progress.ProgressLogger
import org.gradle.internal.logging.progress.ProgressLoggerFactory

class RSync {
    //~ Methods ......................................................................................

    static boolean sync(Project project, String url, String artifact, String path, ProgressLoggerFactory loggerFactory) {
        // Stays null when no factory is given; the null-safe calls below then skip all progress
        // reporting.
        ProgressLogger logger = null
        if (loggerFactory != null) {
            logger = loggerFactory.newOperation(getClass())
            logger.setDescription("Rsync " + artifact)
        }
        logger?.started()
        logger?.progress("Rsyncing " + artifact)
        (new File(project.rootDir.path + '/' + path)).mkdirs()
        // Drops the first eight characters of the url and keeps the rest as the remote host part.
        def host = url.substring(8)
        def rsyncUser=""
        // GIT_USER takes precedence over the rsync.user property; if neither is set, no user
        // prefix is added and ssh picks its default.
        if(System.getenv('GIT_USER')!=null) {
            rsyncUser=System.getenv('GIT_USER') + "@"
        } else if (System.getProperty('rsync.user')!=null) {
            rsyncUser=System.getProperty('rsync.user') + "@"
        }
        // The trailing slashes copy the remote directory's contents into the destination. --delete
        // removes local files that are absent remotely.
        String[] commandLine = ['rsync', '-L', '-r', '--delete', "-e", "ssh -o PasswordAuthentication=no", "--exclude=javadoc", rsyncUser + host + '/' + artifact + '/', project.rootDir.path + '/' + path + '/']
        def output = new StringBuffer()
        Process result = Runtime.getRuntime().exec(commandLine)
        // Stdout and stderr are drained into one buffer, fully, before the exit value is read.
        result.waitForProcessOutput(output, output)
        if (result.exitValue() == 0) {
            project.logger.log(LogLevel.INFO, output.toString())
        } else {
            project.logger.log(LogLevel.DEBUG, output.toString())
        }
        logger?.completed()
        return result.exitValue() == 0
    }
}
