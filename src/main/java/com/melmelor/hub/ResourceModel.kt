/*
 * Backs a resource-library screen: it signs in with email and password, keeps a bearer token,
 * loads quota and file lists from the server, deletes files and hands downloads to a background
 * service whose shared state it mirrors into Compose fields. Each network operation sets
 * networkBusy and captures the current generation, and leave() increments generation so results of
 * work started earlier are dropped rather than applied. Tokens to be discarded are queued in the
 * session store and revoked through a conflated channel, drained only in the foreground, with a
 * default-network callback registered just while revocations are pending. A partial download
 * recorded earlier is removed at startup unless a download is active.
 */
package com.melmelor.hub

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ResourceModel(application: Application) : AndroidViewModel(application) {
    private val sessions = ResourceSessionStore(application)
    private val navigation = application.getSharedPreferences("hub-navigation", Context.MODE_PRIVATE)
    /**
     * Blank means signed out; loaded once here, and reloaded later only by restoreStoredSession().
     */
    private var token = sessions.load()
    var authenticated by mutableStateOf(token.isNotBlank())
        private set
    /**
     * Restored from preferences so a recreated model reopens in resource mode, and init refreshes
     * when it is true.
     */
    var visible by mutableStateOf(navigation.getBoolean("resource_mode", false))
        private set
    var library by mutableStateOf<ResourceLibrary?>(null)
        private set
    private var networkBusy by mutableStateOf(false)
    /**
     * Combines this model's own request with a running service download, so login, delete and
     * download refuse while either is in progress; refresh checks only networkBusy.
     */
    val busy get() = networkBusy || ResourceDownloads.active
    val downloading get() = ResourceDownloads.state?.takeIf { it.active }?.file
    val progress get() = ResourceDownloads.state?.progress ?: 0f
    var message by mutableStateOf("")
        private set
    /**
     * Epoch counter: work captures it at launch and applies results only if it is unchanged, so a
     * leave() in between discards them.
     */
    private var generation = 0
    private var task: Job? = null
    /**
     * Holds the in-flight request so leave() can disconnect it from the main thread, breaking a
     * blocking read that coroutine cancellation alone would not stop.
     */
    private val connection = AtomicReference<HttpURLConnection?>()
    private val prefs = application.getSharedPreferences("resource-download", Context.MODE_PRIVATE)
    private val base = BuildConfig.SERVER
    /**
     * Conflated, so several triggers arriving before the loop runs collapse into a single drain.
     */
    private val revocationRequests = Channel<Unit>(Channel.CONFLATED)
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private var observingNetwork = false
    private var inForeground = false
    private val networkObserver = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            revocationRequests.trySend(Unit)
        }
    }

    init {
        viewModelScope.launch {
            // Requests made while in the background are skipped; after each drain the observer is
            // updated, which unregisters it once nothing is pending.
            for (request in revocationRequests) {
                if (!inForeground) continue
                withContext(Dispatchers.IO) { sessions.drainRevocations(::revoke) }
                updateNetworkObserver()
            }
        }
        // The startup check is repeated on the IO thread because a download may have started
        // between launching and running this block.
        prefs.getString("partial", null)?.takeUnless { ResourceDownloads.active }?.let { raw ->
            viewModelScope.launch(Dispatchers.IO) {
                if (ResourceDownloads.active && ResourceDownloads.state?.uri.toString() == raw) return@launch
                val uri = Uri.parse(raw)
                removePartial(uri)
                // The key is removed only if it still holds this URI, so a different value stored
                // in the meantime is kept.
                synchronized(prefs) {
                    if (prefs.getString("partial", null) == raw) prefs.edit().remove("partial").commit()
                }
            }
        }
        viewModelScope.launch {
            // A finished state is reported once, guarded by the shared messageConsumed flag; an
            // invalid-session result also clears the local session, but only if the store no
            // longer holds a token.
            snapshotFlow { ResourceDownloads.state }.collect { state ->
                if (state == null || state.active || ResourceDownloads.messageConsumed) return@collect
                ResourceDownloads.messageConsumed = true
                if (state.invalidSession && sessions.load().isBlank()) {
                    token = ""
                    authenticated = false
                    library = null
                }
                message = state.message
            }
        }
        if (visible) refresh()
    }

    fun enter() {
        navigation.edit().putBoolean("resource_mode", true).commit()
        visible = true
        message = ""
        // Picks up a token saved elsewhere when this model has none and is not busy.
        restoreStoredSession()
        if (token.isNotBlank()) refresh()
    }

    fun clearMessage() { message = "" }

    private fun connect(path: String, method: String, auth: String = token): HttpURLConnection {
        val item = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            // Redirects are not followed, so a 3xx response reaches json() as a non-2xx code and
            // becomes a ResourceError.
            instanceFollowRedirects = false
            setRequestProperty("Cache-Control", "no-store")
            // Login passes an empty auth, so no Authorization header is sent on that request.
            if (path == "/v1/auth/login") setRequestProperty("X-MelmeLor-Client", "android")
            if (auth.isNotBlank()) setRequestProperty("Authorization", "Bearer $auth")
        }
        // Registered as current so leave() can abort it.
        connection.set(item)
        return item
    }

    private fun json(path: String, method: String = "GET", body: JSONObject? = null, auth: String = token): JSONObject {
        val item = connect(path, method, auth)
        try {
            if (body != null) {
                item.doOutput = true
                item.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                item.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = item.responseCode
            if (code !in 200..299) {
                val raw = item.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrDefault("")
                // Only a non-blank detail not starting with "[" is shown; for example
                // {"detail":[...]} yields the text "[...]" and falls back to the generic message.
                val safe = detail.takeIf { it.isNotBlank() && !it.startsWith("[") } ?: "请求失败，请稍后重试"
                throw ResourceError(code, safe)
            }
            // A 204 carries no body, so an empty object is returned instead of parsing.
            if (code == 204) return JSONObject()
            return JSONObject(item.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // Cleared only if still this connection, so a newer request registered in the meantime
            // is not forgotten.
            connection.compareAndSet(item, null)
            item.disconnect()
        }
    }

    /**
     * Takes an explicit token so login can validate a new token before saving it.
     */
    private fun fetch(auth: String = token): ResourceLibrary {
        val root = json("/resource-library/api/library", auth = auth)
        fun files(key: String) = root.getJSONArray(key).let { array ->
            (0 until array.length()).map { i ->
                array.getJSONObject(i).let { item ->
                    ResourceFile(
                        item.getString("id"),
                        item.getString("name"),
                        item.getLong("size"),
                        item.optString("sha256"),
                        (item.getDouble("created") * 1000).toLong(),
                        item.optLong("offset"),
                        item.optString("media_type", "application/octet-stream"),
                    )
                }
            }
        }
        return ResourceLibrary(root.getLong("quota_bytes"), root.getLong("used_bytes"), root.getLong("reserved_bytes"), root.getLong("available_bytes"), files("files"), files("uploads"))
    }

    private fun failure(error: Throwable) {
        // Only 401 and 403 end the session; any other error just sets the message.
        if (error is ResourceError && error.code in setOf(401, 403)) {
            ResourceDownloads.cancel()
            token = ""
            sessions.clear()
            authenticated = false
            library = null
        }
        message = if (error is ResourceError) error.message ?: "" else "网络连接或文件操作失败，请检查网络及手机存储后重试"
    }

    fun login(email: String, password: String) {
        if (busy) return
        val epoch = generation
        networkBusy = true
        message = ""
        task = viewModelScope.launch {
            // Holds the issued token until it is committed; anything left here in finally was not
            // kept and is revoked.
            var candidate = ""
            try {
                val next = withContext(Dispatchers.IO) {
                    candidate = json("/v1/auth/login", "POST", JSONObject().put("email", email.trim()).put("password", password), auth = "").getString("token")
                    fetch(candidate)
                }
                if (epoch == generation) {
                    sessions.save(candidate)
                    token = candidate
                    // Blanked after committing so finally does not revoke the token just saved.
                    candidate = ""
                    authenticated = true
                    library = next
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (epoch == generation) failure(error)
            } finally {
                // A token that was issued but not kept gets revoked
                if (candidate.isNotBlank()) {
                    // Queued revocation is preferred; if queueing throws, the token is revoked
                    // directly under NonCancellable so the request completes even while the
                    // coroutine is being cancelled.
                    if (runCatching { sessions.queueLogout(candidate) }.isSuccess) {
                        retryRevocations()
                    } else {
                        withContext(NonCancellable + Dispatchers.IO) { revoke(candidate) }
                    }
                }
                if (epoch == generation) networkBusy = false
            }
        }
    }

    fun refresh() {
        if (networkBusy || token.isBlank()) return
        val epoch = generation
        networkBusy = true
        message = ""
        task = viewModelScope.launch {
            try {
                val next = withContext(Dispatchers.IO) { fetch() }
                if (epoch == generation) {
                    library = next
                    authenticated = true
                }
            } catch (error: CancellationException) {
                // Busy is reset before rethrowing cancellation, and the Throwable branch does the
                // same for errors, so the flag cannot stay set.
                if (epoch == generation) networkBusy = false
                throw error
            } catch (error: Exception) {
                if (epoch == generation) failure(error)
                if (epoch == generation) networkBusy = false
                return@launch
            } catch (error: Throwable) {
                if (epoch == generation) networkBusy = false
                throw error
            }
            if (epoch == generation) networkBusy = false
        }
    }

    fun delete(file: ResourceFile) {
        if (busy || token.isBlank()) return
        val epoch = generation
        networkBusy = true
        message = ""
        task = viewModelScope.launch {
            try {
                // Deletion and re-fetch share one IO block; if the delete succeeds but fetch
                // fails, the failure message is shown and the old library remains.
                val next = withContext(Dispatchers.IO) { json("/resource-library/api/files/${file.id}", "DELETE"); fetch() }
                if (epoch == generation) {
                    library = next
                    message = "已删除，空间已释放"
                }
            } catch (error: CancellationException) {
                if (epoch == generation) networkBusy = false
                throw error
            } catch (error: Exception) {
                if (epoch == generation) failure(error)
                if (epoch == generation) networkBusy = false
                return@launch
            } catch (error: Throwable) {
                if (epoch == generation) networkBusy = false
                throw error
            }
            if (epoch == generation) networkBusy = false
        }
    }

    fun download(file: ResourceFile, uri: Uri) {
        // A refused request removes the document the caller already created for it.
        if (busy || token.isBlank() || !visible) {
            discardDocument(uri)
            return
        }
        message = ""
        // start() reporting false leaves no download running, so only a message is shown.
        if (!ResourceDownloadService.start(getApplication<Application>(), file, uri)) {
            message = "暂时无法启动下载，请重试"
        }
    }

    fun cancelDownload() = ResourceDownloads.cancel()

    internal fun discardDocument(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) { removePartial(uri) }
    }

    fun leave() {
        navigation.edit().putBoolean("resource_mode", false).commit()
        // Bumped first so pending work stops applying results; its catch blocks then skip
        // resetting networkBusy, which is why it is reset here.
        generation++
        task?.cancel()
        connection.getAndSet(null)?.disconnect()
        library = null
        visible = false
        networkBusy = false
        message = ""
    }

    /**
     * The token is queued for revocation before local state is cleared; if queueing fails, the
     * session is kept and the screen stays open.
     */
    fun logout() {
        ResourceDownloads.cancel()
        if (token.isNotBlank()) {
            try {
                sessions.queueLogout(token)
            } catch (error: Exception) {
                message = "无法保存退出状态，请重试"
                return
            }
        }
        token = ""
        authenticated = false
        leave()
        retryRevocations()
    }

    /**
     * Returns true only when it loaded a non-blank token, which is when callers should refresh.
     */
    private fun restoreStoredSession(): Boolean {
        if (token.isNotBlank() || networkBusy) return false
        token = sessions.load()
        authenticated = token.isNotBlank()
        return authenticated
    }

    fun foreground() {
        inForeground = true
        if (visible && restoreStoredSession()) refresh()
        retryRevocations()
    }

    fun background() {
        inForeground = false
        updateNetworkObserver()
    }

    private fun retryRevocations() {
        updateNetworkObserver()
        if (observingNetwork) revocationRequests.trySend(Unit)
    }

    private fun updateNetworkObserver() {
        // Observing is wanted only while in the foreground with revocations pending.
        val shouldObserve = inForeground && sessions.pending().isNotEmpty()
        if (shouldObserve == observingNetwork) return
        // The callback is registered or unregistered only on a change, keeping it registered at
        // most once.
        if (shouldObserve) connectivity.registerDefaultNetworkCallback(networkObserver)
        else connectivity.unregisterNetworkCallback(networkObserver)
        observingNetwork = shouldObserve
    }

    override fun onCleared() {
        // Unregisters the callback before closing the channel; closing ends the drain loop in
        // init.
        background()
        revocationRequests.close()
        super.onCleared()
    }

    private fun revoke(value: String): Boolean {
        val item = URL(base + "/v1/auth/logout").openConnection() as HttpURLConnection
        return try {
            item.requestMethod = "POST"
            item.connectTimeout = 10_000
            item.readTimeout = 10_000
            item.instanceFollowRedirects = false
            item.setRequestProperty("Authorization", "Bearer $value")
            val code = item.responseCode
            // A 401 counts as done because the server already rejects that token; an IOException
            // returns false so the caller can treat it as not yet revoked.
            code in 200..299 || code == 401
        } catch (_: IOException) {
            false
        } finally {
            item.disconnect()
        }
    }

    private fun removePartial(uri: Uri) {
        ResourceDownloads.discard(getApplication<Application>(), uri)
    }

    private class ResourceError(val code: Int, message: String) : Exception(message)
}
