/*
 * Runs one download scenario against both PWADownloaderService and PWADownloaderJobIntentService,
 * with a MockWebServer answering each request with a body that names its path. Each start hands
 * the service a map of file names to server URLs, and the checks read the resulting files in the
 * app's external files folder and count the requests the server received. The sleeps after each
 * wait give the background work time to finish writing, or to send any stray request, before the
 * checks run.
 */
package gameplay.casinomobile.w88app

import android.content.Intent
import android.os.Environment

import gameplay.casinomobile.w88app.services.PWADownloaderJobIntentService
import gameplay.casinomobile.w88app.services.PWADownloaderService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

import java.io.File

@RunWith(AppTestRunner::class)
class PwaDownloaderTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Counts requests for /cut.js; the post-increment compares the old value, so only the first
     * request, seen at 0, gets the broken response.
     */
    private var cuts = 0

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // The first request for /cut.js breaks off halfway through the body
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/cut.js" && cuts++ == 0) {
                    // 4096 bytes in 64-byte chunks, with the connection dropped partway through
                    // the body.
                    MockResponse().setChunkedBody("x".repeat(4096), 64).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                } else {
                    MockResponse().setBody("served ${request.path}")
                }
        }
        server.start()
        // External storage is reported as mounted so the app's external files folder is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** Where the app's own external files folder holds [name]. */
    private fun cached(name: String) = File(app.getExternalFilesDir(null), name)

    @After
    fun tearDown() {
        server.shutdown()
        stopKoin()
    }

    /**
     * The urls extra is a HashMap from file name to the server's full URL for the given path.
     */
    private fun urls(vararg files: Pair<String, String>) =
        Intent().putExtra("urls", hashMapOf(*files.map { it.first to server.url(it.second).toString() }.toTypedArray()))

    /**
     * Starts a download of two files, then the same two again, then a name that leaves the cache
     * folder, then a download that breaks off and its retry.
     */
    private fun downloads(start: (Intent) -> Unit) {
        start(urls("app.js" to "/app.js", "style.css" to "/style.css"))
        idleUntil(5_000) { cached("style.css").length() > 0L }
        Thread.sleep(200)
        assertEquals("served /app.js", cached("app.js").readText())
        assertEquals("served /style.css", cached("style.css").readText())

        start(urls("app.js" to "/app.js", "style.css" to "/style.css"))
        start(urls("../outside.txt" to "/outside.txt"))
        Thread.sleep(300)
        // Still two requests: files already cached are not fetched again, and a name reaching out
        // of the folder is never fetched.
        assertEquals(2, server.requestCount)
        // Nothing may be written one folder above the cache folder.
        assertFalse(File(cached("app.js").parentFile!!.parentFile, "outside.txt").exists())

        start(urls("cut.js" to "/cut.js"))
        // Three requests means the broken download has been attempted.
        idleUntil(5_000) { server.requestCount == 3 }
        Thread.sleep(300)
        // A download that breaks off leaves no file, so the retry below finds it missing and
        // fetches it in full.
        assertFalse(cached("cut.js").exists())
        start(urls("cut.js" to "/cut.js"))
        idleUntil(5_000) { cached("cut.js").length() > 0L }
        Thread.sleep(200)
        assertEquals("served /cut.js", cached("cut.js").readText())
    }

    @Test
    fun intentServiceDownloadsMissingFiles() = downloads { intent ->
        Robolectric.buildService(PWADownloaderService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun jobIntentServiceDownloadsMissingFiles() = downloads { intent ->
        val service = Robolectric.buildService(PWADownloaderJobIntentService::class.java).create().get()
        // The job's work, as JobScheduler would hand it over
        PWADownloaderJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
    }
}
