package com.melmelor.hub

import android.app.Application
import android.content.Context
import java.io.IOException

/**
 * The resource library's login token and the queue of tokens still to be revoked, kept in the
 * app's preferences so that both survive a restart.
 */
class ResourceSessionStore(application: Application) {
    private val prefs = application.getSharedPreferences("resource-session", Context.MODE_PRIVATE)

    fun load(): String = prefs.getString("token", null).orEmpty()

    fun save(token: String) {
        prefs.edit().putString("token", token).commit()
    }

    fun clear() {
        prefs.edit().remove("token").commit()
    }

    fun pending(): Set<String> = prefs.getStringSet("revocations", null).orEmpty()

    /**
     * Queues the token for revocation and forgets it as the session in the same write; throws
     * when that write fails, so the caller keeps the session.
     */
    @Synchronized
    fun queueLogout(token: String) {
        val editor = prefs.edit().putStringSet("revocations", pending() + token)
        if (load() == token) editor.remove("token")
        if (!editor.commit()) throw IOException("logout not saved")
    }

    /** Drops each queued token for which revoke returns true; the rest stay for the next try. */
    @Synchronized
    fun drainRevocations(revoke: (String) -> Boolean) {
        val left = pending().filterNot(revoke).toSet()
        prefs.edit().putStringSet("revocations", left).commit()
    }
}
