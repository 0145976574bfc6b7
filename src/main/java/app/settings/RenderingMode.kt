/*
 * Holds a process-wide flag; it is volatile, so a change made on any thread is seen at once.
 */
package app.settings

object RenderingMode {

    /**
     * Whether the server lets the app switch the rendering mode while recording.
     */
    @Volatile
    var canSwitch = false
        private set

    fun setCanSwitchRenderingMode(value: Boolean) {
        canSwitch = value
    }
}
