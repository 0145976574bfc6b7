/*
 * Builds the JSON object of identify properties from user, immutable and device values.
 */
package app.settings.json

import android.os.Build
import app.settings.SdkVersion
import org.json.JSONObject

object DeviceInfoBuilder {

    /**
     * The identify properties: the user's properties, then the immutable ones over them, then the
     * device's when withDeviceInfo is set.
     */
    fun build(immutableProps: JSONObject?, props: JSONObject?, withDeviceInfo: Boolean): JSONObject {
        val result = JSONObject()
        // Later sources overwrite earlier ones on equal keys: props {"a":1} with immutableProps
        // {"a":2} gives a=2.
        listOfNotNull(props, immutableProps).forEach { source ->
            source.keys().forEach { result.put(it, source.get(it)) }
        }
        // Device keys are written last, so they replace user keys of the same name.
        if (withDeviceInfo) {
            result.put("device_model", Build.MODEL)
            result.put("os_version", Build.VERSION.RELEASE)
            result.put("sdk_version", SdkVersion.current)
        }
        return result
    }
}
