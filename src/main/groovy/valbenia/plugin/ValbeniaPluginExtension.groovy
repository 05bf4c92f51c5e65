/*
 * Holds build-script settings for the plugin and configures a publish settings object and the
 * shared distributions list from closures. It builds one more distribution from a suigeneris
 * artifact.json file when that file exists.
 */
package valbenia.plugin

import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.gradle.util.ConfigureUtil

import valbenia.plugin.distribution.DistributionPushExt

/**
 * Extension to configure distribution plugins in build.gradle.
 */
class ValbeniaPluginExtension {

    String url                 = 'https://dist.artifacts.example'
    String token
    String distModule
    String domain
    String s3Bucket

    DistributionPushExt publish = new DistributionPushExt()
    List<Distribution> distributions = new ArrayList<Distribution>()


    void dependencies(Closure closure) {
        // The url and token are captured when this block runs, so they must be set earlier in the
        // script to apply here.
        ConfigureUtil.configure(closure, new ValbeniaDependencies(distributions, url, token))
    }

    void publish(Closure closure) {
        ConfigureUtil.configure(closure, publish)
    }

    Distribution suigenerisDistribution(Project project){
        def artifactJsonFile = project.file("${project.rootDir}/suigeneris/artifact.json")
        if (artifactJsonFile.exists()){
            def json = new JsonSlurper().parse(artifactJsonFile)
            return new Distribution(url, token, json.key)
        }
        // This returns null when artifact.json is absent, so callers must check for it.
        return null
    }

}
