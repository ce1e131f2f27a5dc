/*
 * Checks which Pushy topics RegistrationWorker leaves the device subscribed to. Each test runs the
 * worker synchronously and reads the topic set that Pushy stores in its preferences. Logged-in
 * runs get every combination of the given values, and anonymous runs get a topic for the device
 * language. A failing subscribe leads to exactly one fresh registration.
 */
package gameplay.casinomobile.pushlibrary

import android.os.Looper

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder

import gameplay.casinomobile.pushlibrary.push.services.RegistrationWorker
import gameplay.casinomobile.w88app.AppTestRunner
import gameplay.casinomobile.w88app.idleUntil

import me.pushy.sdk.Pushy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.Locale
import java.util.concurrent.Executors

@RunWith(AppTestRunner::class)
class RegistrationWorkerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Pushy's own store of subscribed topics; if no store exists yet, that counts as no topics.
     */
    private fun topics(): Set<String> =
        app.getSharedPreferences("pushy", 0).getStringSet("topics", null) ?: emptySet()

    /**
     * doWork runs on the test thread, and the worker's background tasks run on the single-thread
     * executor.
     */
    private fun run(data: Data): ListenableWorker.Result =
        TestWorkerBuilder.from(app, RegistrationWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(data).build().doWork()

    /** Runs the worker, then the background work and the main looper, until the topics settle. */
    private fun runUntilTopics(data: Data, expected: Set<String>) {
        assertTrue(run(data) is ListenableWorker.Result.Success)
        // A success result alone isn't enough, because subscriptions finish in the background, so
        // the topics are polled for up to 5 s.
        idleUntil(5_000) { topics() == expected }
        assertEquals(expected, topics())
    }

    private fun login(rGroup: String, language: String, currency: String) =
        RegistrationWorker.getSubscribeToPushyIntent("op", "7", "user", rGroup, currency, language, "token")

    @Test
    fun loggedInUserGetsEveryPublicTopic() {
        Pushy.register(app)
        Pushy.subscribe(arrayOf("public_old"), app)
        // VIP, EN and USD give "all" plus one lowercased topic per non-empty combination of the
        // three, which is 7 topics. The older public_old is gone.
        runUntilTopics(
            login("VIP", "EN", "USD"),
            setOf("all", "public_vip_en_usd", "public_vip_en", "public_vip_usd", "public_en_usd", "public_vip", "public_en", "public_usd")
        )
    }

    @Test
    fun topicsFollowTheGivenValuesAndTheDeviceLanguage() {
        // A blank currency drops out, which leaves vip and en with their three combinations.
        runUntilTopics(login("VIP", "EN", " "), setOf("all", "public_vip_en", "public_vip", "public_en"))
        assertTrue(Pushy.isRegistered(app))

        Locale.setDefault(Locale("vi"))
        runUntilTopics(RegistrationWorker.getSubscribeNoLoginIntent(), setOf("all", "public_vn"))
        Locale.setDefault(Locale("my"))
        runUntilTopics(RegistrationWorker.getSubscribeNoLoginIntent(), setOf("all", "public_my"))
        Locale.setDefault(Locale("ur"))
        runUntilTopics(RegistrationWorker.getSubscribeNoLoginIntent(), setOf("all", "public_ur"))
        Locale.setDefault(Locale("de"))
        // A language with no topic of its own, such as de, falls back to public_en.
        runUntilTopics(RegistrationWorker.getSubscribeNoLoginIntent(), setOf("all", "public_en"))

        Pushy.unsubscribe("*", app)
        assertTrue(run(Data.Builder().putString("action", "other").build()) is ListenableWorker.Result.Success)
        // This action returns at once, so the test waits briefly and idles before checking that
        // nothing was subscribed.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(topics().isEmpty())
    }

    @Test
    fun aFailedSubscribeIsRetriedOnceAfterAFreshRegistration() {
        val first = Pushy.register(app)
        // With no device language the topic lookup fails on every try
        Locale.setDefault(Locale.ROOT)
        run(RegistrationWorker.getSubscribeNoLoginIntent())
        // A condition that is never true just idles the looper for the full second.
        idleUntil(1_000) { false }
        val retried = Pushy.getDeviceCredentials(app).token
        idleUntil(1_000) { false }
        // The token changed once and then held, which shows exactly one retry with a new
        // registration.
        assertNotEquals(first, retried)
        assertEquals(retried, Pushy.getDeviceCredentials(app).token)
    }
}
