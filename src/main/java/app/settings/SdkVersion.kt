/*
 * The SDK version string, reported as sdk_version in the device info.
 */
package app.settings

object SdkVersion {
    const val current = "1.0.0"
}
