/*
 * Posts analytics events as JSON over HTTP without blocking the caller. sendEvent serializes a
 * name and its string parameters, enqueues a POST and returns at once. logNotificationReceived is
 * a fixed-shape wrapper over sendEvent. Nothing is reported back to the caller.
 */
package gameplay.casinomobile.events

import com.google.gson.Gson

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import java.io.IOException

/**
 * Client of the Skynet events service: every event is posted asynchronously as
 * {"name": ..., "params": {...}} to <baseURL>/events.
 */
class Stasi(baseURL: String) {

    /**
     * trimEnd removes every trailing slash, so a base ending in one or several slashes still gives
     * exactly one slash before events.
     */
    private val url = baseURL.trimEnd('/') + "/events"

    fun sendEvent(name: String, params: Map<String, String>) {
        // A new Gson per call turns the map into an object with a name string and a params object
        // of strings.
        val body = Gson().toJson(mapOf("name" to name, "params" to params))
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body))
            .build()
        // The callback runs on an OkHttp worker thread. A failed call is dropped without a retry,
        // and the status code is never read. Closing the response releases its connection for
        // reuse.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    fun logNotificationReceived(
        pushId: String,
        title: String,
        message: String,
        notifType: String,
        source: String
    ) = sendEvent(
        "NotificationReceived",
        mapOf(
            "pushId" to pushId,
            "title" to title,
            "message" to message,
            "notifType" to notifType,
            "source" to source
        )
    )

    companion object {
        // Kept in the companion, so every Stasi instance shares one client and its connection pool
        // and threads.
        private val client = OkHttpClient()
    }
}
