/*
 * Stores the options from a check-in reply through SettingsStore.
 */
package app.session.capture.options

import app.settings.SettingsStore
import app.sync.remote.model.CheckResponse.OptionsSettings

object OptionsApplier {
    fun apply(options: OptionsSettings) = SettingsStore.setOptions(options)
}
