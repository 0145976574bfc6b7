package app.json

/**
 * A key of a stored JSON blob; a required one must be present for the blob to be consistent.
 */
data class JsonField(val name: String, val required: Boolean)
