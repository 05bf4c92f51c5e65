/*
 * Holds the target S3 bucket and rsync path for publishing.
 */
package valbenia.plugin.distribution

/**
 * Distribution push configuration.
 */
class DistributionPushExt {
    String s3Bucket
    String rsyncPath

}
