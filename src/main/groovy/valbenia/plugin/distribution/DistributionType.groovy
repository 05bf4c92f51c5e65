/*
 * Kinds of distribution. NONE cannot be pushed; the others select which component and application
 * properties a distribution carries.
 */
package valbenia.plugin.distribution

enum DistributionType {
    NONE, APPLICATION, METAMODELS, SERVICES
}
