package app.sync.remote.host

/**
 * Builds the upload URLs on the writer hosts that the check-in reply names. A host given without a
 * scheme is reached over https.
 */
object WriterHostFormatter {

    fun formatRecordingHost(writerHost: String): String = base(writerHost) + "rec/record/mobile/"

    fun formatHost(writerHost: String): String = base(writerHost) + "rec/events/mobile/"

    private fun base(writerHost: String): String {
        val url = if (writerHost.contains("://")) writerHost else "https://$writerHost"
        return url.trimEnd('/') + "/"
    }
}
