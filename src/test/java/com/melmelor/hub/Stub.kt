/*
 * Holds one StubServer for the whole test JVM, together with helpers that seed its folder and call
 * it directly. First use of the object starts the server and points the app at it through the
 * melmelor.server system property. reset restores the sample library and catalog before a test,
 * and release writes APK bytes and returns the matching AppRelease. login and request make raw
 * HTTP calls for setup and for checks that bypass the app.
 */
package com.melmelor.hub

import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer

/** The stand-in server of stubs/, started once per test JVM, with the app pointed at it. */
object Stub {
    /**
     * The only credentials StubServer accepts at sign-in.
     */
    const val EMAIL = "ada@example.com"
    const val PASSWORD = "secret"
    /**
     * Every piece of server state lives under this temporary folder, including library files, the
     * catalog and session tokens.
     */
    val root: File = Files.createTempDirectory("stub").toFile()
    /**
     * A var, so a test can stop the server and install a new one on the same port.
     */
    var server = StubServer(root, EMAIL, PASSWORD, 10_000_000_000L)

    init {
        // Runs on first use of Stub, before the app can read the property.
        System.setProperty("melmelor.server", server.address)
    }

    /** Lays the sample library anew and writes a catalog of the given releases. */
    fun reset(vararg apps: AppRelease) {
        // Robolectric makes a new Application for each test; the view-model factory would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Clears download state held statically, which would otherwise leak into the next test.
        ResourceDownloads.state = null
        File(root, "library").deleteRecursively()
        // Resolved against the working directory, so tests must run from the project root.
        File("stubs/sample/library").copyRecursively(File(root, "library"))
        catalog(*apps)
    }

    fun catalog(vararg apps: AppRelease) {
        val items = apps.map {
            JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                .put("packageName", it.packageName).put("versionName", it.versionName).put("versionCode", it.versionCode)
                .put("size", it.size).put("sha256", it.sha256).put("signerSha256", it.signerSha256)
                .put("downloadUrl", it.downloadUrl).put("notes", it.notes).put("minSdk", it.minSdk)
        }
        File(root, "melmelor").mkdirs()
        // Uses schemaVersion 1, which Catalog.parse accepts while 2 is rejected.
        File(root, "melmelor/catalog.json").writeText(JSONObject().put("schemaVersion", 1).put("apps", JSONArray(items)).toString())
    }

    /** Serves bytes as an APK and gives its catalog entry. */
    fun release(id: String, packageName: String, code: Long, bytes: ByteArray = "apk $packageName $code".toByteArray(), signer: String = SIGNER) =
        AppRelease(
            id, "应用$id", "关于$id", packageName, "$code.0", code, bytes.size.toLong(), sha256(bytes), sha256(signer.toByteArray()),
            "${server.address}/melmelor/$id-$code.apk", "修复了一些问题", 26,
        ).also { File(root, "melmelor").mkdirs(); File(root, "melmelor/$id-$code.apk").writeBytes(bytes) }

    /** A fresh token from the stand-in's sign-in. */
    fun login(): String = request("/v1/auth/login", "POST", JSONObject().put("email", EMAIL).put("password", PASSWORD).toString())
        .let { JSONObject(it.second).getString("token") }

    fun request(path: String, method: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val connection = URL(server.address + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { connection.doOutput = true; connection.outputStream.write(it.toByteArray()) }
        val code = connection.responseCode
        // Bodies of responses at 400 and above come from errorStream, so a 401 still yields its
        // detail JSON. A missing body gives an empty string.
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.readBytes()?.decodeToString().orEmpty())
    }

    const val SIGNER = "signer"
    /**
     * Gives two lowercase hex digits per byte, 64 characters in all, in the form the catalog rules
     * require.
     */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
