// Stand-in for the recording server (the maker's service, which cannot be had here),
// used by the tests and the README example. It runs on 127.0.0.1 at a free port and
// answers from what it was started with and what it has received.
package recorder.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RecordingServer(
    private val keys: Set<String>,
    private val options: JSONObject,
    private val sensitive: Boolean = false,
    private val consentApi: Boolean = true
) {
    class Recording(val queries: Map<String, String>, val parts: Map<String, ByteArray>)

    private class Refused(val status: Int) : Exception()

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val visitors = ConcurrentHashMap.newKeySet<String>()
    private val sessions: MutableMap<String, String> = ConcurrentHashMap()           // sid -> vid
    private val rids: MutableMap<String, Pair<String, String>> = ConcurrentHashMap() // rid -> (sid, vid)
    private val uploads = ConcurrentHashMap<String, Recording>()
    private val batches = ConcurrentHashMap<String, MutableList<JSONArray>>()
    private val checkInLog = CopyOnWriteArrayList<JSONObject>()
    private val initLog = CopyOnWriteArrayList<Pair<Map<String, String>, JSONObject>>()
    private val identifyLog = CopyOnWriteArrayList<JSONObject>()
    private val updateLog = CopyOnWriteArrayList<JSONObject>()

    @Volatile var initRefused = false

    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"
    val checkIns: List<JSONObject> get() = checkInLog.toList()
    val inits: List<Pair<Map<String, String>, JSONObject>> get() = initLog.toList()
    val identifies: List<JSONObject> get() = identifyLog.toList()
    val updates: List<JSONObject> get() = updateLog.toList()
    fun recording(rid: String): Recording? = uploads[rid]
    fun events(sid: String): List<JSONArray> = batches[sid]?.toList() ?: emptyList()

    fun start(): RecordingServer {
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "recording-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { handle(it) }
        http.executor = executor
        http.start()
        pool = executor
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val (status, answer) = try {
            if (ex.requestMethod != "POST") throw Refused(404)
            200 to route(ex.requestURI.path, query(ex.requestURI.rawQuery), ex)
        } catch (e: Refused) {
            e.status to JSONObject().put("ok", false)
        } catch (e: Exception) { // JSONException, IllegalArgumentException: a malformed request
            400 to JSONObject().put("ok", false)
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, q: Map<String, String>, ex: HttpExchange): JSONObject {
        val body = ex.requestBody.use { it.readBytes() }
        val ok = JSONObject().put("ok", true)
        when (path) {
            "/rec/check/mobile/" -> {
                val b = json(body).also { checkInLog.add(it) }
                if (b.getString("settingKey") !in keys) throw Refused(403)
                val given = b.str("visitorId")
                val vid = if (given != null && given in visitors) given else newId().also { visitors.add(it) }
                val host = JSONObject().put("writerHost", baseUrl.removeSuffix("/"))
                return ok.put("vid", vid).put("isRecordingAllowed", true).put("visitorUrl", baseUrl + "visitors/" + vid)
                    .put("recording", JSONObject(host.toString()).put("sensitive", sensitive))
                    .put("analytics", host).put("options", options)
                    .put("consent", JSONObject().put("api", consentApi))
            }
            "/rec/init/mobile/" -> {
                val b = json(body).also { initLog.add(q to it) }
                val vid = b.getString("visitorId")
                if (initRefused || b.getString("key") !in keys || vid !in visitors) throw Refused(403)
                val sid = q["sid"]?.takeIf { it in sessions } ?: newId().also { sessions[it] = vid }
                val rid = newId().also { rids[it] = sid to vid }
                return ok.put("sid", sid).put("rid", rid)
            }
            "/rec/identify/" -> {
                val b = json(body)
                if (b.getString("visitorId") !in visitors) throw Refused(403)
                identifyLog.add(b)
            }
            "/rec/update/" -> {
                val b = json(body)
                if (b.getString("visitorId") !in visitors || b.getString("sid") !in sessions) throw Refused(403)
                updateLog.add(b)
            }
            "/rec/record/mobile/" -> {
                val parts = multipart(body, ex.requestHeaders.getFirst("Content-Type") ?: "")
                val rid = q["rid"]
                if (rid == null || rid !in rids) throw Refused(404)
                uploads[rid] = Recording(q, parts)
            }
            "/rec/events/mobile/" -> {
                val events = JSONArray(String(body, Charsets.UTF_8))
                val sid = q["sid"]
                if (sid == null || rids[q["rid"] ?: ""]?.first != sid) throw Refused(404)
                batches.computeIfAbsent(sid) { CopyOnWriteArrayList() }.add(events)
            }
            else -> throw Refused(404)
        }
        return ok
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun json(body: ByteArray) = JSONObject(String(body, Charsets.UTF_8))

    private fun JSONObject.str(name: String): String? = if (isNull(name)) null else getString(name)

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (n, v) = if ('=' in it) it.substringBefore('=') to it.substringAfter('=') else it to ""
            URLDecoder.decode(n, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun multipart(body: ByteArray, contentType: String): Map<String, ByteArray> {
        val boundary = Regex("boundary=(\"([^\"]+)\"|[^;\\s]+)").find(contentType)
            ?.let { m -> m.groupValues[2].ifEmpty { m.groupValues[1] } } ?: throw IllegalArgumentException("no boundary")
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = LinkedHashMap<String, ByteArray>()
        var at = indexOf(body, delimiter, 0).takeIf { it >= 0 }?.plus(delimiter.size) ?: throw IllegalArgumentException("no part")
        while (true) {
            if (body.startsWith(at, "--")) return parts
            if (!body.startsWith(at, "\r\n")) throw IllegalArgumentException("bad delimiter line")
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), at + 2).takeIf { it >= 0 } ?: throw IllegalArgumentException("headers")
            val headers = String(body, at + 2, headersEnd - at - 2, Charsets.UTF_8)
            val end = indexOf(body, next, headersEnd + 4).takeIf { it >= 0 } ?: throw IllegalArgumentException("unterminated part")
            val name = Regex("(?im)^content-disposition:\\s*form-data;.*?\\bname=\"([^\"]*)\"").find(headers)
                ?.groupValues?.get(1) ?: throw IllegalArgumentException("part without name")
            parts[name] = body.copyOfRange(headersEnd + 4, end)
            at = end + next.size
        }
    }

    private fun ByteArray.startsWith(at: Int, s: String) =
        at + s.length <= size && s.indices.all { this[at + it] == s[it].code.toByte() }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
