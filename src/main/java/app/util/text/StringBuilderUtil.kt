/*
 * Creates StringBuilders seeded with a string; the checked variant throws IllegalStateException
 * naming the argument when s is null.
 */
package app.util.text

internal fun newBuilder(s: String): StringBuilder =
    StringBuilder().append(s)

internal fun newBuilderChecked(s: String?, name: String, value: String): StringBuilder {
    checkNotNull(s) { "$name must not be null" }
    return StringBuilder().append(value)
}
