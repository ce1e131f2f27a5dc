// Stand-in for the Pushy SDK (me.pushy.sdk), which no registry serves: a push service whose device
// token and topics live in the app's SharedPreferences; only the members that the app calls.
package me.pushy.sdk

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class PushyDeviceCredentials(val token: String)

class PushyException(message: String) : Exception(message)

object Pushy {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pushy", Context.MODE_PRIVATE)

    private fun topics(context: Context): Set<String> =
        prefs(context).getStringSet("topics", null) ?: emptySet()

    @JvmStatic
    fun toggleFCM(enabled: Boolean, context: Context) {
        prefs(context).edit().putBoolean("fcm", enabled).apply()
    }

    @JvmStatic
    fun isRegistered(context: Context): Boolean = prefs(context).contains("token")

    /** Creates, stores and returns a new device token. */
    @JvmStatic
    @Synchronized
    fun register(context: Context): String {
        // Made locally with no network call, so it never fails; Pushy's register contacts its
        // servers and can throw PushyException.
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs(context).edit().putString("token", token).commit()
        return token
    }

    @JvmStatic
    fun getDeviceCredentials(context: Context): PushyDeviceCredentials =
        PushyDeviceCredentials(prefs(context).getString("token", null) ?: throw PushyException("The device is not registered"))

    @JvmStatic
    @Synchronized
    fun subscribe(topics: Array<String>, context: Context) {
        getDeviceCredentials(context)
        prefs(context).edit().putStringSet("topics", topics(context) + topics).commit()
    }

    /** Removes one topic, or every topic for "*". */
    @JvmStatic
    @Synchronized
    fun unsubscribe(topic: String, context: Context) {
        val left = if (topic == "*") emptySet() else topics(context) - topic
        prefs(context).edit().putStringSet("topics", left).commit()
    }
}
