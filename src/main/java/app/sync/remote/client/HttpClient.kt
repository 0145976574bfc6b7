/*
 * Sends each request as a POST on a shared pool of daemon threads, and posts the result back to
 * the main looper. Any exception becomes onFailure, while HTTP error codes still reach onResponse
 * with the error body. The URL is resolved against the server and the queries are encoded. The
 * body is either JSON text or multipart form data with streamed files.
 */
package app.sync.remote.client

import android.os.Handler
import android.os.Looper
import network.query.HttpHeader
import network.query.HttpResponse
import network.query.part.MultipartPart
import network.request.MultipartRequest
import network.request.Request
import network.request.TextRequest
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Sends requests off the main thread with HttpURLConnection and hands the result to the callback on
 * the main looper. Relative request URLs are resolved against the server.
 */
class HttpClient(private val server: URL, private val defaultHeaders: List<HttpHeader>) {

    interface HttpCallback {
        fun onResponse(response: HttpResponse)

        fun onFailure(exception: Exception)
    }

    /**
     * Returns at once; the callback always runs later, on the main thread.
     */
    fun send(request: Request, callback: HttpCallback) {
        executor.execute {
            try {
                val response = execute(request)
                Handler(Looper.getMainLooper()).post { callback.onResponse(response) }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { callback.onFailure(e) }
            }
        }
    }

    /**
     * The connection is always disconnected, both after a read and after a failure.
     */
    private fun execute(request: Request): HttpResponse {
        val connection = urlOf(request).openConnection() as HttpURLConnection
        try {
            // Every request is a POST, of whatever type.
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The default headers go first, so the Content-Type set by the body writer replaces
            // any default one.
            defaultHeaders.forEach { connection.setRequestProperty(it.name, it.value) }
            when (request) {
                is MultipartRequest -> writeMultipart(connection, request.parts)
                is TextRequest -> {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin's toByteArray encodes UTF-8, which matches the declared charset.
                    connection.outputStream.use { it.write(request.body.toByteArray()) }
                }
            }
            val code = connection.responseCode
            // From 400 up the body comes from errorStream, which may be null and then gives an
            // empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            return HttpResponse(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    private fun urlOf(request: Request): URL {
        // A relative URL such as "upload" is resolved against the server, following java.net.URL
        // rules.
        val url = if (request.relative) URL(server, request.url) else URL(request.url)
        // URLEncoder turns spaces into "+", so a=b c becomes a=b+c.
        val query = request.queries.orEmpty().joinToString("&") { "${encode(it.name)}=${encode(it.value)}" }
        if (query.isEmpty()) return url
        // Uses "&" when the URL already has a query, so an existing ?v=1 gets &a=b.
        return URL("$url${if (url.query == null) "?" else "&"}$query")
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun writeMultipart(connection: HttpURLConnection, parts: List<MultipartPart>) {
        // A random boundary keeps the delimiter from appearing in the part data.
        val boundary = "----" + UUID.randomUUID()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Chunked mode streams the body, so HttpURLConnection does not buffer whole files to
        // compute a Content-Length.
        connection.setChunkedStreamingMode(0)
        connection.outputStream.buffered().use { out ->
            parts.forEach { part ->
                val fileName = part.fileName?.let { "; filename=\"$it\"" }.orEmpty()
                val type = if (part.isFile) "application/octet-stream" else "text/plain; charset=utf-8"
                out.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"$fileName\r\nContent-Type: $type\r\n\r\n")
                if (part.isFile) {
                    // File parts must carry a file; its bytes are copied as they are.
                    part.file!!.inputStream().use { it.copyTo(out) }
                } else {
                    out.writeText(part.content.orEmpty())
                }
                out.writeText("\r\n")
            }
            // The closing boundary, with its trailing dashes, ends the form.
            out.writeText("--$boundary--\r\n")
        }
    }

    private fun OutputStream.writeText(text: String) = write(text.toByteArray())

    private companion object {
        // Daemon threads keep the process from being held open, and the cached pool adds a thread
        // for each concurrent request.
        val executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "http-client").apply { isDaemon = true } }
    }
}
