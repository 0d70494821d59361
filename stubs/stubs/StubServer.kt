/*
 * Stand-in for the app's two servers, which can't be had here; it is not those servers. One small
 * HTTP server on loopback that does the real work on the files of a folder:
 * - the catalog server: GET /melmelor/... serves ROOT/melmelor/ (catalog.json and the APK files);
 * - the resource library: files in ROOT/library/files/, unfinished uploads in
 *   ROOT/library/uploads/ named "SIZE_NAME" (the bytes received so far), a quota, and a plain
 *   stand-in for the sign-in with one account given at its start, whose live tokens are kept as
 *   files in ROOT/sessions/ so that they outlive a restart.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    private val root: File,
    private val email: String,
    private val password: String,
    private val quota: Long,
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val sessions = File(root, "sessions").apply { mkdirs() }
    private val files = File(root, "library/files")
    private val uploads = File(root, "library/uploads")

    /** What -Dmelmelor.server is set to, to point the app here. */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/melmelor/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            if (file.isFile && file.path.startsWith(File(root, "melmelor").canonicalPath)) send(exchange, 200, file.readBytes())
            else detail(exchange, 404, "not found")
        }
        server.createContext("/v1/auth/login") { exchange ->
            val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            if (exchange.requestMethod == "POST" && body?.optString("email") == email && body.optString("password") == password) {
                val token = UUID.randomUUID().toString()
                File(sessions, token).createNewFile()
                send(exchange, 200, JSONObject().put("token", token))
            } else detail(exchange, 401, "邮箱或密码不正确")
        }
        server.createContext("/v1/auth/logout") { exchange ->
            if (live(exchange) && File(sessions, bearer(exchange)!!).delete()) send(exchange, 204, null) else detail(exchange, 401, "登录已失效")
        }
        server.createContext("/resource-library/api/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/resource-library/api/")
            val match = Regex("files/([0-9a-f]+)(/content)?").matchEntire(path)
            val file = match?.let { found ->
                val name = found.groupValues[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray().toString(Charsets.UTF_8)
                if ('/' in name) null else listOf(files, uploads).map { File(it, name) }.firstOrNull { it.isFile }
            }
            val content = match?.groupValues?.get(2).orEmpty().isNotEmpty()
            when {
                !live(exchange) -> detail(exchange, 401, "登录已失效，请重新登录")
                path == "library" && exchange.requestMethod == "GET" -> send(exchange, 200, library())
                file == null -> detail(exchange, 404, "资源不存在")
                !content && exchange.requestMethod == "DELETE" -> { file.delete(); send(exchange, 204, null) }
                content && exchange.requestMethod == "GET" && file.parentFile == files -> send(exchange, 200, file.readBytes())
                else -> detail(exchange, 405, "不支持的请求")
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun library(): JSONObject {
        val done = files.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        val open = uploads.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        val used = done.sumOf { it.length() }
        val reserved = open.sumOf { it.name.substringBefore('_').toLong() }
        return JSONObject()
            .put("quota_bytes", quota)
            .put("used_bytes", used)
            .put("reserved_bytes", reserved)
            .put("available_bytes", (quota - used - reserved).coerceAtLeast(0))
            .put("files", JSONArray(done.map {
                entry(it, it.name).put("size", it.length())
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(it.readBytes())))
                    .put("media_type", URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream")
            }))
            .put("uploads", JSONArray(open.map {
                entry(it, it.name.substringAfter('_')).put("size", it.name.substringBefore('_').toLong()).put("offset", it.length())
            }))
    }

    /** The id is the stored file name in hex, so that any name fits in a path. */
    private fun entry(file: File, name: String) = JSONObject()
        .put("id", hex(file.name.toByteArray()))
        .put("name", name)
        .put("created", file.lastModified() / 1000.0)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun live(exchange: HttpExchange) =
        bearer(exchange)?.let { it.matches(Regex("[0-9a-f-]{36}")) && File(sessions, it).isFile } == true

    private fun detail(exchange: HttpExchange, code: Int, text: String) =
        send(exchange, code, JSONObject().put("detail", text))

    private fun send(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = when (body) {
            null -> null
            is ByteArray -> body
            else -> body.toString().toByteArray(Charsets.UTF_8)
        }
        if (body is JSONObject) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
}
