/*
 * Downloads each entry of an intent's "urls" extra, a map from cache file name to URL, into app
 * storage, fetching only the files that are not already on disk. Callers queue work through
 * enqueueWork. onHandleWork resolves each key with cacheFile and passes missing files to
 * downloadAndWriteToDisk, which streams the response in through copyTo.
 */
package gameplay.casinomobile.w88app.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import gameplay.casinomobile.w88app.utils.cacheFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

class PWADownloaderJobIntentService : JobIntentService() {

    companion object {
        /**
         * JobIntentService expects one fixed job id per service class, so every enqueue uses this
         * value.
         */
        val JOB_ID = 1
        val TAG = "PWADownloaderJobIntentService"

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, PWADownloaderJobIntentService::class.java, JOB_ID, work)
        }
    }

    private fun downloadAndWriteToDisk(url: String, file: File) {
        @Suppress("TooGenericExceptionCaught")
        try {
            // Parent directories are created so a key such as "js/app.js" can be written below the
            // cache directory.
            file.parentFile.mkdirs()
            file.createNewFile()
            // Opening through FirebasePerfUrlConnection records the request as a Firebase
            // Performance network trace.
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

    override fun onHandleWork(intent: Intent) {
        if (!intent.hasExtra("urls")) {
            return
        }
        @Suppress("TooGenericExceptionCaught")
        try {
            @Suppress("UNCHECKED_CAST")
            val urls = intent.getSerializableExtra("urls") as HashMap<String, String>
            for ((key, value) in urls) {
                // A key that resolves outside the cache directory makes cacheFile throw here, and
                // the outer catch ends the loop, so later entries are skipped.
                val file = cacheFile(key)
                if (!file.exists()) {
                    downloadAndWriteToDisk(value, file)
                }
            }
        } catch (ignored: Exception) {
        }
    }
}
