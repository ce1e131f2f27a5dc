/*
 * Runs the same download-if-missing pass as an IntentService, which handles started intents one at
 * a time on its worker thread. onHandleIntent reads the "urls" map of cache file name to URL,
 * resolves each key with cacheFile and passes absent files to downloadAndWriteToDisk, which
 * streams the body to disk via copyTo.
 */
package gameplay.casinomobile.w88app.services

import android.app.IntentService
import android.content.Intent

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import gameplay.casinomobile.w88app.data.remote.NativeService
import gameplay.casinomobile.w88app.utils.cacheFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

import org.koin.android.ext.android.inject

/**
 * The name, empty by default, is passed to IntentService as the name of its worker thread.
 */
class PWADownloaderService(name: String = "") : IntentService(name) {

    companion object {
        val TAG = "PWADownloaderService"
    }

    private val nativeService: NativeService by inject()

    private fun downloadAndWriteToDisk(url: String, file: File) {
        @Suppress("TooGenericExceptionCaught")
        try {
            file.parentFile.mkdirs()
            file.createNewFile()
            val inputStream = FirebasePerfUrlConnection.openStream(URL(url))
            inputStream.copyTo(file.absoluteFile)
        } catch (ex: Exception) {
            // Failed downloads are skipped silently; a partial file is deleted so a later run retries.
            file.delete()
        }
    }

    /** Copies this stream into [file], closing both streams afterwards. */
    @Throws(IOException::class)
    fun InputStream.copyTo(file: File) {
        use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent and an intent without the extra both end the call with nothing downloaded.
        if (intent == null || !intent.hasExtra("urls")) {
            return
        }
        @Suppress("TooGenericExceptionCaught")
        try {
            @Suppress("UNCHECKED_CAST")
            val urls = intent.getSerializableExtra("urls") as HashMap<String, String>
            for ((key, url) in urls) {
                val file = cacheFile(key)
                if (!file.exists()) {
                    downloadAndWriteToDisk(url, file)
                }
            }
        } catch (ex: Exception) {
        }
    }
}
