package gameplay.casinomobile.w88app

import android.content.Intent

import gameplay.casinomobile.w88app.services.PWADownloaderJobIntentService
import gameplay.casinomobile.w88app.services.PWADownloaderService
import gameplay.casinomobile.w88app.utils.cacheFile

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

import java.io.File

@RunWith(AppTestRunner::class)
class PwaDownloaderTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("served ${request.path}")
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopKoin()
    }

    private fun urls(vararg files: Pair<String, String>) =
        Intent().putExtra("urls", hashMapOf(*files.map { it.first to server.url(it.second).toString() }.toTypedArray()))

    /** Starts a download of two files, then the same two again, then a name that leaves the cache folder. */
    private fun downloads(start: (Intent) -> Unit) {
        start(urls("app.js" to "/app.js", "style.css" to "/style.css"))
        idleUntil(5_000) { app.cacheFile("style.css").length() > 0L }
        Thread.sleep(200)
        assertEquals("served /app.js", app.cacheFile("app.js").readText())
        assertEquals("served /style.css", app.cacheFile("style.css").readText())

        start(urls("app.js" to "/app.js", "style.css" to "/style.css"))
        start(urls("../outside.txt" to "/outside.txt"))
        Thread.sleep(300)
        assertEquals(2, server.requestCount)
        assertFalse(File(app.cacheFile("app.js").parentFile!!.parentFile, "outside.txt").exists())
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
