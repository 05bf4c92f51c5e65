/*
 * Sets up a Gradle project to build mm model sources. Applying the plugin registers an sdk
 * configuration backed by jars under the root project's suigeneris directory and makes sure the
 * Java plugin is present. It adds the sdk to the main and test classpaths, adds the src_managed
 * generated directories to the source sets and to clean, and extends the IDEA module when that
 * plugin is already applied. Subclasses supply task inputs and call generate, which gathers every
 * .mm file under a directory and runs the MmBuild generator as a separate java process. setOutputs
 * and generate both resolve the generated directory through getGenDir, so the declared outputs
 * match the generator's -g target.
 */
package valbenia.plugin

import groovy.io.FileType
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.logging.LogLevel
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.plugins.ide.idea.IdeaPlugin

/**
 * Base plugin class for all mm-rules.
 */
abstract class BasePlugin implements Plugin<Project> {
//~ Methods ......................................................................................................................................

    /**
     * @see  Plugin#apply(Object)
     */
    @Override public void apply(Project project) {
        // Applied first so that anything 'valbenia.main' sets up exists before the
        // configurations and source sets below are used.
        project.plugins.apply('valbenia.main')
        ConfigurationContainer configurations = project.getConfigurations()
        Configuration sdk                     = configureSdk(configurations, project)
        def main                              = new File(project.projectDir, 'src/main/mm')
        def test                              = new File(project.projectDir, 'src/test/mm')

        JavaPluginConvention javaConvention = project.getConvention().findPlugin(JavaPluginConvention)
        // The project.sourceSets property read below needs the Java plugin's convention, so the
        // plugin is applied when no JavaPluginConvention is found.
        if (javaConvention == null) {
            project.plugins.apply(JavaPlugin)
        }

        def sourceSets = project.sourceSets

        // Main gets the sdk only on its compile classpath, while test gets it on both compile and
        // runtime classpaths.
        mmMainConfig(configurations, project, main, sourceSets, sdk)
        mmTestConfig(project, test, sourceSets, sdk)
        configureIdea(project)
    }

    private void configureIdea(Project project) {
        IdeaPlugin ideaPlugin = project.plugins.findPlugin(IdeaPlugin)
        // Takes effect only if the IDEA plugin is already applied at this point; applying it
        // afterwards leaves the module unchanged.
        if (ideaPlugin != null) {
            project.idea.module {
                sourceDirs          += project.file('src/main/mm')
                sourceDirs          += project.file('src_managed/main/mm')
                // The src_managed directories are listed both as source roots and as generated
                // roots, so the IDE compiles them but marks them as generated.
                generatedSourceDirs += project.file('src_managed/main/mm')
                testSourceDirs      += project.file('src/test/mm')
                testSourceDirs      += project.file('src_managed/test/mm')
                generatedSourceDirs += project.file('src_managed/test/mm')

                outputDir           = new File(project.buildDir, 'classes/java/main')
                testOutputDir       = new File(project.buildDir, 'classes/java/test')

                // Keeps the sdk configuration out of the module's PROVIDED scope.
                scopes.PROVIDED.minus+= [project.configurations.sdk]
                excludeDirs          += project.file('suigeneris')
            }
        }
    }

    private Configuration configureSdk(ConfigurationContainer configurations, Project project) {
        def sdk = configurations.findByName('sdk')
        // Reuses an existing 'sdk' configuration, so the jar file trees are added at most once per
        // project.
        if (sdk == null) {
            sdk = configurations.create('sdk')
            project.configurations.add(sdk)
            // The '*.jar' pattern has no '**', so it matches only jars directly in suigeneris/lib;
            // jars one level down in lib/test are added by the next call.
            project.dependencies.add('sdk', project.fileTree(dir:   project.rootProject.projectDir.absolutePath + '/suigeneris' +
                    '/lib', include: '*.jar'))

            project.dependencies.add('sdk', project.fileTree(dir:   project.rootProject.projectDir.absolutePath + '/suigeneris' +
                    '/lib/test', include: '*.jar'))
        }
        return sdk
    }

    protected void mmTestConfig(Project project, File testMMDir, SourceSetContainer sourceSets, Configuration sdk) {
        SourceSet test = sourceSets.test

        test.compileClasspath+= sdk.asFileTree
        test.runtimeClasspath+= sdk.asFileTree

        // Checked at configuration time, so the generated directory is registered only if
        // src/test/mm already exists then.
        if (testMMDir.exists()) {
            test.java.srcDir(project.projectDir.absolutePath + '/src_managed/test/mm')
            // doLast runs the deletion of generated test sources after clean's own action.
            project.clean.doLast {
                project.delete("${project.projectDir}/src_managed/test/mm")
            }
        }
    }

    protected void mmMainConfig(ConfigurationContainer configurations, Project project, File mainMMDir, SourceSetContainer sourceSets, Configuration sdk) {
        SourceSet main = sourceSets.main
        main.compileClasspath+= sdk.asFileTree

        if (mainMMDir.exists()) {
            main.java.srcDir(project.projectDir.absolutePath + '/src_managed/main/mm')
            project.clean.doLast {
                project.delete("${project.projectDir}/src_managed/main/mm")
            }
        }
    }

    /**
     * Declares the generator's outputs for up-to-date checks: src_managed/<scope>/mm, plus
     * META-INF and db under classes/java/<scope> and db under resources/<scope>.
     */
    protected def setOutputs(String scope, Task task) {
        task.outputs.dir(new File(getGenDir(task.project, scope)))
        def path = task.project.buildDir.absolutePath

        task.outputs.dir("$path/classes/java/${scope}/META-INF")
        task.outputs.dir("$path/classes/java/${scope}/db")
        task.outputs.dir("$path/resources/${scope}/db")
    }

    protected abstract def setInputs(Task task, String scope)

    protected def generate(Project project, File src, String scope, String arguments = '') {
        // Scope 'services' reads Java sources from src/main/java; any other scope uses
        // src/<scope>/java, e.g. 'test' gives src/test/java.
        def sourceDir    = project.projectDir.absolutePath + '/src/' + (scope == 'services' ? 'main' : scope) + '/java'
        List list        = []
        src.eachFileRecurse(FileType.FILES) { file ->
            if (file.getName().endsWith('.mm'))
                list << file.absolutePath
        }
        // Space-separated list for the log; the files themselves end the command, and there are none
        // when src holds no .mm files.
        def mms          = list.join(' ')

        project.logger.debug('mms ' + mms)

        // Only 'test' uses the compileTestJava classpath; every other scope, 'services' included,
        // uses compileJava's.
        def classpath    = scope == 'test' ? project.compileTestJava.classpath.asPath : project.compileJava.classpath.asPath

        // Fails before launching the process when the metamodel jar is absent, and names the
        // expected suigeneris directory in the message.
        if (!classpath.contains('codegen-metamodel.jar') && !classpath.contains('suigen-codegen-metamodel')) {
            throw new InvalidUserDataException('Sui Generis distribution not found at '
                    + project.rootProject.projectDir.absolutePath
                    + '/suigeneris')
        }

        def moduleName = project.name
        // A project nested below a non-root parent gets a prefixed module name, e.g. 'api' under
        // 'shop' becomes 'shop-api'; a direct child of the root keeps 'api'.
        if (project.parent != null && project.rootProject.projectDir != project.parent.projectDir) {
            moduleName = project.parent.name + '-' + project.name
        }

        // When the system property debugMM is true, the child JVM waits for a debugger on port
        // 5005 before it runs.
        // One argument per path, so paths with spaces stay whole; MM_OPTS and arguments are split on
        // whitespace.
        List<String> cmd = ['java', '-Xss2m'] +
            (Boolean.getBoolean('debugMM') ? ['-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5005'] : []) +
            getMMOpts(project).tokenize() +
            ['-classpath', classpath, 'valbenia.codegen.project.MmBuild'] +
            arguments.tokenize() +
            ['-n', project.rootProject.name,
            '-p', '-mn', moduleName,
            '-o', getOutputDir(project, scope),
            '-g', getGenDir(project, scope),
            '-s', sourceDir,
            '-m', src.absolutePath] +
            list

        project.logger.info("Building mm for ${project} - ${scope}")
        if (project.logger.isEnabled(LogLevel.DEBUG)) {
            project.logger.debug("executing command: ${cmd}")
        }
        def output = new StringBuffer()
        Process result = Runtime.getRuntime().exec(cmd*.toString() as String[])
        // Stdout and stderr go into one buffer, read to the end before the exit value is checked.
        result.waitForProcessOutput(output, output)
        // A zero exit logs the combined output at INFO; any other exit code throws it as the
        // exception message.
        if (result.exitValue() == 0) {
            project.logger.log(LogLevel.INFO, output.toString())
        } else {
            throw new InvalidUserDataException(output.toString())
        }
    }

    /**
     * For example, scope 'main' gives <buildDir>/classes/java/main, the same tree setOutputs
     * declares.
     */
    protected final def getOutputDir(Project project, String scope) { "${project.buildDir.absolutePath}/classes/java/${scope}" }

    /**
     * The generator's -g directory; it matches the src_managed paths added to the source sets and
     * deleted by clean.
     */
    protected final def getGenDir(Project project, String scope) {
        "${project.projectDir.absolutePath}/src_managed/${scope}/mm"
    }

    private boolean isRoot(Project project) { project.parent == null }

    protected final def getMMOpts(Project project) {
        def mmOpts = System.getenv('MM_OPTS')
        if (project.logger.isEnabled(LogLevel.DEBUG)) {
            project.logger.debug("executing mmOpts: ${mmOpts}")
        }
        // The leading space separates the options from the preceding command text; the result is
        // empty when MM_OPTS is unset.
        mmOpts != null ? ' ' + mmOpts : ''
    }
}
