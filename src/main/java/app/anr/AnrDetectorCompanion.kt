/*
 * Declares an empty internal singleton object in the ANR package.
 */
package app.anr

internal object AnrDetectorCompanion
