/*
 * Configures every Test task once the project is evaluated: runs it from the root project
 * directory, sets fixed JVM system properties, forwards any test.databases* project or system
 * property, fills defaults and logs each test as it starts. Values come from the project property
 * first, then the JVM system property, then the default.
 */
package valbenia.plugin

import javax.inject.Inject

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.file.FileOperations
import org.gradle.api.tasks.testing.Test
import org.gradle.internal.reflect.Instantiator

class TestsPlugin implements Plugin<Project> {

  private final Instantiator        instantiator
  private final FileOperations      fileOperations

  // --- Constructor ---------------------------------------------

  @Inject
  TestsPlugin(Instantiator instantiator, FileOperations fileOperations) {
    this.fileOperations = fileOperations
    this.instantiator = instantiator
  }

  @Override
  void apply(Project project) {
    def workingDir = project.rootProject.file('.')
    def configFile = project.rootProject.file('gradle.properties').toString()
    // Deferred to afterEvaluate so Test tasks declared later in the build script are matched too.
    project.afterEvaluate {
      List tests = project.tasks.matching {it instanceof Test}.toList()

      tests.each {Test test->
        test.workingDir = workingDir
        test.systemProperty("java.security.egd","file:///dev/urandom")
        test.systemProperty("apple.awt.UIElement",true)
        test.project.properties.findAll {p->
          p.key.startsWith('test.databases')
        }.each {p->
          setTestProperty(test, p.key, p.value)
        }
        System.properties.findAll{ p->
          p.key.startsWith('test.databases')
        }.each {p->
          setTestProperty(test, p.key, p.value)
        }

        // Keys forwarded above are already set and are skipped here, so with no test.databases
        // property anywhere the task gets 'mem'.
        setTestProperty(test, 'test.databases','mem')
        setTestProperty(test, 'test.metrics','true')
        setTestProperty(test, 'test.databases.configFile',configFile)

        test.beforeTest {descriptor ->
          test.logger.lifecycle("Running test: ${descriptor}")
        }
      }
    }
  }

  // Sets the property from the project or system properties unless the test already defines it
  def setTestProperty(Test test, String key, String defaultValue) {
    // The first value set wins, including one set in the build script.
    if (test.systemProperties.containsKey(key)) {
      return null
    }
    test.systemProperty(key, test.project.properties.getOrDefault(key, System.getProperty(key, defaultValue)))
  }
}
