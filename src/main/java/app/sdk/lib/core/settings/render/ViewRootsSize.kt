/*
 * Gives the pixel size of the bitmap that holds all window roots.
 */
package app.sdk.lib.core.settings.render

data class ViewRootsSize(val width: Int, val height: Int)
