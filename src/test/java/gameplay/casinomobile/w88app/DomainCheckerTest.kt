/*
 * Tests DomainChecker against a MockWebServer that serves both the remote config and the IP
 * lookup; system properties point both of them at it. The served country picks which domain list
 * is checked. Results land in UserAppState.domainMapData until a process stop sends them as an
 * event. check resets the once-a-day guard before each run.
 */
package gameplay.casinomobile.w88app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.Gson

import gameplay.casinomobile.w88app.data.local.UserAppState

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class DomainCheckerTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private var country: String? = "KR"

    @Before
    fun setUp() {
        // The config answer maps keys to JSON strings. The checker reads "domains" unless it is
        // given another key. The KR list starts with a host that resolves.
        val config = mapOf(
            "domains" to """{"domains":["127.0.0.3"],"domainsCN":["127.0.0.2"],"domainsKR":["localhost","no-such-host.invalid"]}""",
            "otherKey" to """{"domains":["127.0.0.4"]}"""
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/config" -> MockResponse().setBody(Gson().toJson(config))
                "/json/" -> country?.let {
                    MockResponse().setBody("""{"countryCode":"$it","isp":"Loop","ip":"127.0.0.1","ispLong":"Loopback"}""")
                } ?: MockResponse().setResponseCode(404)
                else -> MockResponse()
            }
        }
        server.start()
        System.setProperty("firebase.remoteconfig.url", server.url("/config").toString())
        System.setProperty("ipapi.url", server.url("/").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopKoin()
    }

    /** Runs a check from a clean store and gives its one stored result. */
    private fun check(checker: DomainChecker): Map<String, String> {
        // Resetting the last check time lets each call run despite the once-a-day rule.
        UserAppState.lastDomainCheckPerformed = 0
        UserAppState.domainMapData.clear()
        checker.initialize(app, server.url("/").toString())
        idleUntil { UserAppState.domainMapData.isNotEmpty() }
        // The extra wait leaves room for any late second write, which single() would then reject.
        Thread.sleep(300)
        @Suppress("UNCHECKED_CAST")
        return Gson().fromJson(UserAppState.domainMapData.single(), Map::class.java) as Map<String, String>
    }

    private fun takeEvent(): RecordedRequest? {
        while (true) {
            // Requests to other paths are skipped, and two seconds without any request give null.
            val request = server.takeRequest(2, TimeUnit.SECONDS) ?: return null
            if (request.path == "/events") return request
        }
    }

    @Test
    fun checksTheCountrysDomainsAndSendsThemOnStop() {
        val result = check(DomainChecker(app))
        assertEquals("localhost", result["domain"])
        assertEquals("127.0.0.1", result["hostAddress"])
        assertEquals("KR", result["countryCode"])
        // The stored result holds the ping output: it starts with the ping header and ends with a
        // |.
        assertTrue(result["result"]!!.startsWith("PING localhost") && result["result"]!!.endsWith("|"))

        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Moving the process to started and then stopped triggers the send of the stored results.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        val event = takeEvent()!!.body.readUtf8()
        assertTrue(event.contains("\"name\":\"AndroidAppDomainChecker\""))
        assertTrue(event.contains("\"hostAddress\":\"127.0.0.1\""))
        // Results that were sent are removed from the store.
        assertTrue(UserAppState.domainMapData.isEmpty())
    }

    @Test
    fun picksListsByCountryAndKeyAndChecksOnceADay() {
        country = "ZH"
        // Country ZH selects the domainsCN list, and an unlisted country such as US selects the
        // plain domains list.
        assertEquals("127.0.0.2", check(DomainChecker(app))["domain"])
        country = "US"
        assertEquals("127.0.0.3", check(DomainChecker(app))["domain"])
        country = null
        val noBody = check(DomainChecker(app))
        // When the lookup fails, the country, ISP and IP are stored as empty strings.
        assertEquals(listOf("", "", ""), listOf(noBody["countryCode"], noBody["isp"], noBody["ip"]))
        assertEquals("127.0.0.4", check(DomainChecker(app, "otherKey"))["domain"])

        val checkedAt = UserAppState.lastDomainCheckPerformed
        UserAppState.domainMapData.clear()
        val requests = server.requestCount
        // Right after a check, a new initialize makes no request and leaves the check time
        // unchanged.
        DomainChecker(app).initialize(app, null)
        Thread.sleep(500)
        assertEquals(checkedAt, UserAppState.lastDomainCheckPerformed)
        assertEquals(requests, server.requestCount)

        DomainChecker(app).forceSend(server.url("/").toString())
        // With nothing stored, forceSend sends no event.
        assertNull(takeEvent())
    }
}
