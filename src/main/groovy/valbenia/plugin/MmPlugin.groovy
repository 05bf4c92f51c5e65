/*
 * The concrete mm plugin: for each scope whose src/<scope>/mm directory exists, a generate task
 * runs the MmBuild generator on it before that scope's Java compile.
 */
package valbenia.plugin

import org.gradle.api.Project
import org.gradle.api.Task

class MmPlugin extends BasePlugin {

    @Override void apply(Project project) {
        super.apply(project)
        ['main', 'test'].each { String scope ->
            File mmDir = project.file("src/${scope}/mm")
            if (mmDir.exists()) {
                def sourceSet = project.sourceSets[scope]
                Task task = project.task(sourceSet.getTaskName('generate', 'mm')) {
                    doLast { generate(project, mmDir, scope) }
                }
                setInputs(task, scope)
                setOutputs(scope, task)
                project.tasks[sourceSet.compileJavaTaskName].dependsOn(task)
            }
        }
    }

    @Override protected def setInputs(Task task, String scope) {
        task.inputs.dir(task.project.file("src/${scope}/mm"))
    }
}
