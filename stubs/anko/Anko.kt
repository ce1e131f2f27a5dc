// Stand-in for the Anko library (org.jetbrains.anko), which no registry serves: only the members
// that this app calls, written from their callers.
package org.jetbrains.anko

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Tasks run on a cached pool with no thread limit here, where Anko's background executor is a
 * fixed-size scheduled pool.
 */
private val backgroundExecutor = Executors.newCachedThreadPool()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun onMainThread(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
}

/** What a doAsync task sees: its receiver, held weakly. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs [task] on a background thread; an exception it throws is logged. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("Anko", "doAsync task failed", e)
        }
    })
}

/** Runs [f] with the receiver on the main thread, unless the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    onMainThread { f(receiver) }
    return true
}

fun Context.runOnUiThread(f: Context.() -> Unit) = onMainThread { f() }

val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

val Context.audioManager: AudioManager
    get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager
