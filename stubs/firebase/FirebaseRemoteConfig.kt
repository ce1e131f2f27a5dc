// Stand-in for Firebase Remote Config (Firebase is not served): fetchAndActivate reads a JSON object
// of parameter values from the URL in the system property firebase.remoteconfig.url (http: or file:).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.gson.JsonParser

import java.io.IOException
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class FirebaseRemoteConfig private constructor() {

    @Volatile
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    @Volatile
    private var values: Map<String, String> = emptyMap()

    @Volatile
    private var lastFetch = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Fetches and activates the values, unless the last fetch is younger than the minimum interval. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.call(executor, Callable {
        val now = System.currentTimeMillis()
        if (lastFetch != 0L && now - lastFetch < settings.minimumFetchIntervalInSeconds * 1000) {
            return@Callable false
        }
        // A missing property or unreadable URL fails the task with that exception and keeps the
        // old values, where Firebase reports fetch failures as FirebaseRemoteConfigException.
        val url = System.getProperty("firebase.remoteconfig.url")
            ?: throw IOException("firebase.remoteconfig.url is not set")
        values = JsonParser.parseString(URL(url).readText()).asJsonObject.entrySet()
            .associate { (key, value) -> key to if (value.isJsonPrimitive) value.asString else value.toString() }
        lastFetch = now
        true
    })

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
        private val instances = WeakHashMap<FirebaseApp, FirebaseRemoteConfig>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseRemoteConfig =
            instances.getOrPut(app) { FirebaseRemoteConfig() }
    }
}
