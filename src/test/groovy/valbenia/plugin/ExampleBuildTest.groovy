/*
 * Drives the example build end to end by running real `gradle` processes against copies of
 * `example/` and `stubs/`. A Python `dist-server.py` process is started once for the class on a
 * free port and serves `example/store`. Each test calls `copy()` to get a fresh temporary tree,
 * then `run` (through `ok` or `fails`) to launch gradle there with the plugin classes and server
 * URL as project properties. Tests then assert on the output text and on files under `dir`. `dir`
 * is shared instance state, so `copy()` must come before `file()`; `run` copies lazily if no copy
 * exists yet.
 */
package valbenia.plugin

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import valbenia.plugin.utils.Colls
import valbenia.plugin.utils.SqlVersion

import java.util.function.Function

import static org.junit.Assert.*

/** Runs the example build, on a fresh copy beside a copy of stubs/, in Debian's Gradle 4.4.1. */
class ExampleBuildTest {

    // Static, so the one server process and its port are shared by every test in the class.
    static Process server
    static int port
    /** The aws stand-in's default root: the Gradle daemon may not take a new environment. */
    static File awsRoot = new File('/tmp/aws-s3')

    // `awsRoot` is wiped first so bucket contents from an earlier run cannot satisfy this run's
    // assertions.
    @BeforeClass static void startServer() {
        awsRoot.deleteDir()
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // can bind that port itself.
        port = new ServerSocket(0).withCloseable { it.localPort }
        server = ['python3', new File('stubs/dist-server.py').absolutePath, new File('example/store').absolutePath, "$port", 'example-token'].execute()
        // Polls at most 50 times, 100 ms apart (about five seconds), and returns either way.
        for (int i = 0; i < 50 && !serverUp(); i++) sleep(100)
    }

    // True once a plain TCP connect to the port succeeds.
    static boolean serverUp() {
        try { new Socket('127.0.0.1', port).close(); true } catch (IOException ignored) { false }
    }

    @AfterClass static void stopServer() { server.destroy() }

    // The `example` directory of the current copy; null until `copy()` runs, and `file()` resolves
    // paths against it.
    File dir

    /** Copies example/ and stubs/ into a new directory (under the folder named, if any) and returns the example copy. */
    File copy(String folder = '') {
        // Each call makes a new temp directory, so copies never share state; a folder name such as
        // `with space` puts the copy under that path.
        File root = new File(File.createTempDir(), folder)
        root.mkdirs()
        ['cp', '-r', 'example', 'stubs', root.path].execute().waitFor()
        // Strips build output, the fetched `core` and `suigeneris` distributions and `.gradle`, so
        // tests see these created by the build itself. Assigning `dir` last also makes it the
        // method's return value.
        ['rm', '-rf', "$root/example/build", "$root/example/core", "$root/example/suigeneris", "$root/example/.gradle"].execute().waitFor()
        dir = new File(root, 'example')
    }

    /** Runs gradle in the copy; returns [exit code, output]. */
    List run(String... args) {
        // A test that never called `copy()` still gets a fresh tree.
        if (dir == null) copy()
        // `-q` keeps output down to what tasks print and to errors, which the assertions search.
        def command = ['gradle', '--offline', '-q', "-PpluginClasses=${new File('target/classes').absolutePath}",
                       "-Pserver=http://127.0.0.1:$port"] + args.toList()
        // `*.toString()` turns GStrings into Strings for `ProcessBuilder`; merging stderr lets
        // error messages reach `fails()` callers.
        def builder = new ProcessBuilder(command*.toString()).directory(dir).redirectErrorStream(true)
        Process p = builder.start()
        // The output is read fully before `waitFor`, so a filled pipe cannot stall the child
        // process.
        String out = p.inputStream.text
        [p.waitFor(), out]
    }

    String ok(String... args) {
        def (code, out) = run(args)
        // The build output is the assertion message, so a failing exit code shows what gradle
        // printed.
        assertEquals(out, 0, code)
        out
    }

    String fails(String... args) {
        def (code, out) = run(args)
        assertNotEquals(out, 0, code)
        out
    }

    File file(String path) { new File(dir, path) }

    // Version `1.0.0-wc` is the default with no build number or branch given.
    String distDir = 'build/distributions/app:1.0.0-wc'

    // Seeds the bucket layout with core 1.0 and suigeneris 2.0, then solves, cleans and rebases
    // through each repository kind. Rebase is not run for `s3`. For `teamcity`, a branch with no
    // build leaves `coreVersion` at 1.0-main, while rebasing to `main` moves it to 1.1-main.
    @Test void fetchCleanAndRebaseThroughEachRepositoryKind() {
        ['core/1.0', 'suigeneris/2.0'].each {
            File target = new File(awsRoot, "valbenia-dist/com/valbenia/$it-main")
            target.parentFile.mkdirs()
            // `core/1.0` becomes the store key `com.valbenia:core:1.0-main`.
            ['cp', '-r', "example/store/com.valbenia:${it.replace('/', ':')}-main", target.path].execute().waitFor()
        }
        ['rsync', 's3', 'tek', 'teamcity'].each { repo ->
            copy()
            ok("-Prepo=$repo", 'solveDistributions')
            assertTrue(repo, file('core/core.txt').text.contains('1.0'))
            assertTrue(repo, file('suigeneris/artifact.json').text.contains('com.valbenia:suigeneris:2.0-main'))
            ok("-Prepo=$repo", 'cleanDistributions')
            assertFalse(repo, file('core').exists() || file('suigeneris').exists())
            if (repo == 'teamcity') {
                ok("-Prepo=$repo", '-PrebaseBranch=nobranch', 'rebaseDistributions')
                assertTrue('no build for the branch changes nothing', file('gradle.properties').text.contains('coreVersion=1.0-main'))
            }
            if (repo != 's3') {
                ok("-Prepo=$repo", '-PrebaseBranch=main', 'rebaseDistributions')
                assertTrue(repo, file('gradle.properties').text.contains('coreVersion=1.1-main'))
            }
        }
        copy()
        ok('-Prepo=rsync', 'solveDistributions')
        // Raising the version in `gradle.properties` must make the next solve fetch core again
        // rather than keep 1.0.
        file('gradle.properties').text = file('gradle.properties').text.replace('coreVersion=1.0-main', 'coreVersion=1.1-main')
        ok('-Prepo=rsync', 'solveDistributions')
        assertTrue('outdated dependency fetched again', file('core/artifact.json').text.contains('com.valbenia:core:1.1-main'))
        assertTrue(fails('-Prepo=rsync', '-Pmissing', 'solveDistributions').contains('Cannot find dependency com.valbenia:missing:1.0-main in repositories [store]'))
    }

    @Test void suigenerisDependencyChecks() {
        copy()
        String script = file('build.gradle').text
        // Each check appends a `valbenia` block to the unchanged original script, so only one
        // misuse is present at a time.
        file('build.gradle').text = script + "\nvalbenia { dependencies { other 'com.valbenia:suigeneris:2.0-main' } }\n"
        assertTrue(fails('help').contains('com.valbenia:suigeneris artifact dependency must be named suigeneris and not other'))
        file('build.gradle').text = script + "\nvalbenia { dependencies { suigeneris 'com.example:x' } }\n"
        assertTrue(fails('help').contains('suigeneris is a reserved to suigeneris artifact'))
        file('build.gradle').text = script.replace("core 'com.valbenia:core'", "core 'com.valbenia:core'; suigeneris 'com.valbenia:suigeneris:2.0-main'")
        ok('-Prepo=rsync', 'compileJava')
        assertTrue('declared suigeneris fetched before compileJava', file('suigeneris/artifact.json').exists())
    }

    @Test void versionFromBuildProperties() {
        // `buildNumber` and `buildBranch` give `1.0.7-dev`; `build.number` alone gives branch
        // `wc`; `buildNumber` wins when both are set.
        assertTrue(ok('-PbuildNumber=7', '-PbuildBranch=dev', 'properties').contains('version: 1.0.7-dev'))
        assertTrue(ok('-Pbuild.number=42', 'properties').contains('version: 1.0.42-wc'))
        assertTrue(ok('-Pbuild.number=42', '-PbuildNumber=3', 'properties').contains('version: 1.0.3-wc'))
    }

    @Test void distributionTasksAndPushes() {
        copy()
        file('model/build.gradle') << "\ndependencies { mm 'com.example:external:1.0' }\n"
        // With `includeSuigeneris = false` and no dependencies, the JSON holds only the key.
        file('build.gradle') << "\ntask artifactJsonBare(type: ArtifactJsonTask) { key = 'k'; includeSuigeneris = false; jsonPath = file('bare.json') }\n"
        ok('artifactJsonBare')
        assertEquals('{"key":"k"}', file('bare.json').text)
        ok('appZip', 'artifactJson', 'bootstrapZip', 'componentProperties', 'externalForms', 'externalFormsJar')
        assertEquals('{"key":"com.example:app:1.0.0-wc","dependencies":["com.valbenia:core:1.0-main","com.valbenia:suigeneris:2.0-main"]}',
                file("$distDir/artifact.json").text)
        assertEquals('app com.example:app:1.0.0-wc on wc', file('build/tmp/bootstrap/bootstrap/run.sh').text.trim())
        assertTrue(file('build/tmp/bootstrap/bootstrap/README.txt').exists())
        assertTrue(file("$distDir/bootstrap.zip").exists())
        assertTrue(file('build/tmp/componentProperties/application-components.properties').exists())
        ['externalForms', 'externalFormsJar'].each {
            def names = new java.util.zip.ZipFile(file("build/tmp/$it/app-external-forms.jar")).entries()*.name
            assertTrue(it, names.contains('model-forms.jar'))
        }
        String out = ok('pushStore', 'pushBucket', 'pushTeamcity', 'oldLayout', 'pushRsyncOld', 'pushS3Old')
        [file('store/com.example:app:1.0.0-wc'), new File(awsRoot, 'valbenia-dist/com/example/app/1.0.0-wc'), new File(awsRoot, 'valbenia-old/com/example/app/1.0.0-wc')].each { target ->
            ['app-1.0.0-wc.zip', 'artifact.json', 'bootstrap.zip'].each { assertTrue("$target/$it", new File(target, it).exists()) }
        }
        assertTrue(file('store/old/com.example:app:1.0.0-wc/app.txt').exists())
        assertTrue(out.contains("##teamcity[publishArtifacts '${file("$distDir/app-1.0.0-wc.zip")}']"))
        // A push with type `NONE` is rejected; after `clean` removes the artifacts, a push has
        // nothing to send.
        assertTrue(fails('-PdistType=NONE', 'pushStore').contains('Invalid distribution type NONE'))
        ok('clean')
        assertTrue(fails('pushStore').contains('not found, cannot push'))
    }

    @Test void dbPropertiesDeltaAndCurrentAll() {
        copy()
        file('build/tmp').mkdirs()
        // A previous schema list (app 0.9.0-wc, core 1.0, sg 3.0) is the baseline the delta is
        // computed from.
        file('build/tmp/db-schemas.properties').text = '### Application app:0.9.0-wc ###\ncore=1.0\nsg=3.0\n'
        file('lib').mkdirs()
        new java.util.jar.JarOutputStream(new FileOutputStream(file('lib/extra.jar'))).withCloseable { it.putNextEntry(new java.util.zip.ZipEntry('x.txt')) }
        // `openJars` counts `/proc/self/fd` entries that resolve to `extra.jar` after `dbDelta`.
        // This works only on Linux, and a count of 0 means the scan closed the jar.
        file('build.gradle') << '''
task openJars(dependsOn: 'dbDelta') {
    doLast { println 'open jars: ' + new File('/proc/self/fd').listFiles().count { it.canonicalPath == file('lib/extra.jar').canonicalPath } }
}
'''
        assertTrue('scanned jars are closed', ok('-Prepo=rsync', 'openJars', 'dbCurrentAll').contains('open jars: 0'))
        assertTrue(file("$distDir/db-schemas.properties").text.contains('core=1.2\nsales=1.0'))
        String sql = file("$distDir/db-delta-sql.txt").text
        // Delta SQL must appear in version order.
        assertTrue(sql.indexOf('add price') < sql.indexOf('add name') && sql.indexOf('add name') < sql.indexOf('create table sale'))
        assertFalse(sql.contains('create table item'))
        String schemas = file("$distDir/db-delta-schemas.txt").text
        // Against the baseline, core moves 1.0 => 1.2, `sales` is NEW and `sg` is DELETED.
        assertTrue(schemas.contains('app             0.9.0-wc  =>    1.0.0-wc'))
        assertTrue(schemas.contains('core            1.0       =>    1.2'))
        assertTrue(schemas.contains('sales           NEW       =>    1.0'))
        assertTrue(schemas.contains('sg              3.0       =>    DELETED'))
        assertTrue(sql.contains('Schema sg               3.0       =>   DELETED'))
        assertTrue(file('build/db/current-all.properties').text.contains('core=1.2'))
    }

    @Test void sqlVersionsOrderNumerically() {
        assertTrue(new SqlVersion('1.10') > new SqlVersion('1.9'))
        // Equal leading parts, so the longer version sorts after: `1.2.10` > `1.2`.
        assertTrue(new SqlVersion('1.2.10') > new SqlVersion('1.2'))
        assertEquals(['1.2', '1.9', '1.10'], new TreeSet([new SqlVersion('1.10'), new SqlVersion('1.2'), new SqlVersion('1.9')])*.toString())
        // `fromPath` reads up to the next `/` after the marker, giving `1.10`.
        assertEquals('1.10', SqlVersion.fromPath('/x/db/v1.10/delta/core.sql', '/db/v').version)
    }

    @Test void topologicalSortPutsDependenciesFirstAndEndsOnCycles() {
        def deps = [sales: ['core'], core: ['base'], base: []]
        // `sales` needs `core`, which needs `base`, so the result is base, core, sales.
        assertEquals(['base', 'core', 'sales'], Colls.topologicalSort(['sales', 'core'], { deps[it] } as Function).toList())
        def cycle = [a: ['b'], b: ['a']]
        // The cycle is compared as a Set: the test fixes only that the sort ends with both nodes
        // in it, not their order.
        assertEquals(['b', 'a'] as Set, Colls.topologicalSort(['a'], { cycle[it] } as Function) as Set)
    }

    @Test void mmGeneratesAndCompiles() {
        // A path with a space checks that mm generation and compile cope with it.
        copy('with space')
        ok(':model:compileJava')
        assertTrue(file('model/build/classes/java/main/Order.class').exists())
        assertTrue(file('model/build/classes/java/main/Product.class').exists())
        copy()
        // Without the generator, `compileJava` fails with a message rather than compiling.
        assertTrue(fails('-PnoGenerator', ':model:compileJava').contains('Sui Generis distribution not found'))
    }

    @Test void gitHooksAreLinkedOnce() {
        copy()
        ['git', 'init', '-q', dir.path].execute().waitFor()
        ok('help')
        File hooks = file('.git/hooks')
        // The first build links `.git/hooks` to `.git_hooks`; a second build must leave the link
        // in place.
        assertTrue(java.nio.file.Files.isSymbolicLink(hooks.toPath()))
        assertEquals(file('.git_hooks').canonicalFile, hooks.canonicalFile)
        ok('help')
        assertTrue(java.nio.file.Files.isSymbolicLink(hooks.toPath()))
        copy()
        ['git', 'init', '-q', dir.path].execute().waitFor()
        file('.git_hooks').deleteDir()
        ok('help')
        // With `.git_hooks` gone, no link is made.
        assertFalse(java.nio.file.Files.isSymbolicLink(file('.git/hooks').toPath()))
    }

    @Test void testsPluginPrefersProjectThenSystemProperty() {
        String out = ok('showTestProperties')
        assertTrue(out.contains("workingDir=$dir"))
        assertTrue(out.contains('test.databases:mem,'))
        assertTrue(out.contains('test.metrics:true'))
        assertTrue(ok('-Dtest.databases=sys', 'showTestProperties').contains('test.databases:sys,'))
        // Precedence is project property, then system property, then the `mem` default.
        assertTrue(ok('-Dtest.databases=sys', '-Ptest.databases=pg', 'showTestProperties').contains('test.databases:pg,'))
    }

    @Test void olderDistributionDownloadsThroughRsync() {
        copy()
        file('build.gradle') << "\ntask oldDownload { doLast { new valbenia.plugin.Distribution('rsync://${file('store').absolutePath}', 't', 'com.valbenia:core:1.0-main').download(project) } }\n"
        ok('oldDownload')
        assertTrue(file('core/core.txt').text.contains('1.0'))
    }

    @Test void bootstrapPluginAppliesMain() {
        String out = ok('tasks', '--all')
        // Applying the bootstrap plugin alone must register the main plugin's distribution tasks.
        ['solveDistributions', 'cleanDistributions', 'coreDepFetch', 'suigenerisDepFetch', 'rebaseDistributions'].each { assertTrue(it, out.contains(it)) }
    }
}
