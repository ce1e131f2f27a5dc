/*
 * Robolectric tests that post pushes through showPushNotification and check the posted
 * notification, its tap and delete intents, and the events that reach a MockWebServer. Each Stasi
 * is built with the server's root URL, so the events it sends arrive as requests that takeEvent
 * reads back as text. The same server serves the launcher icon as the image of image pushes, and
 * tearDown stops Koin so a module loaded by one test does not reach the next.
 */
package gameplay.casinomobile.w88app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import gameplay.casinomobile.events.Stasi
import gameplay.casinomobile.pushlibrary.push.data.models.PushNotif
import gameplay.casinomobile.w88app.activities.MainActivity
import gameplay.casinomobile.w88app.adapters.PushModuleAdapter
import gameplay.casinomobile.w88app.services.NotificationRemovedTrackerService
import gameplay.casinomobile.w88app.utils.showPushNotification

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import okio.Buffer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class PushNotificationTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        val image = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        // Any path starting with /img.png gets the launcher PNG, query included, so /img.png?p5 is
        // served too; every other request, such as an event post, gets an empty 200 response.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/img.png")) MockResponse().setBody(Buffer().write(image)) else MockResponse()
        }
        server.start()
        // Thai is the device language at the start of every test; setUp sets it again each time,
        // so a switch to Vietnamese in one test does not carry into the next.
        Locale.setDefault(Locale("th"))
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopKoin()
    }

    /**
     * Posts the push under pushId and returns what the shadow holds for tag pushId and id
     * pushId.hashCode(), or null when nothing was posted.
     */
    private fun show(pushId: String, push: PushNotif): Notification? {
        app.showPushNotification(push, pushId, PushModuleAdapter(), Stasi(server.url("/").toString()))
        return shadowOf(notificationManager).getNotification(pushId, pushId.hashCode())
    }

    /**
     * Waits up to two seconds for the next request and gives its body, or null when none arrives
     * in that time.
     */
    private fun takeEvent() = server.takeRequest(2, TimeUnit.SECONDS)?.body?.readUtf8()

    @Test
    fun postsTheDeviceLanguagesNotification() {
        val push = PushNotif(
            defaultTitle = "Title", titleTh = "หัวข้อ", defaultMessage = "Message", messageTh = "ข้อความ",
            defaultSubject = "Subject", subjectTh = "เรื่อง", notifType = "promo", source = "crm"
        )
        val notification = show("p1", push)!!
        // With the Thai locale, the th fields are expected in title, text and subtext instead of
        // the default ones.
        assertEquals("หัวข้อ", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ข้อความ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("เรื่อง", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals(Notification.BigTextStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))

        // The tap intent is a deep link carrying the push's id, type and localized message, and it
        // must resolve to MainActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("exampleapp://w88app", tap.dataString)
        assertEquals("p1", tap.getStringExtra(MainActivity.KEY_NOTIF_ID))
        assertEquals("promo", tap.getStringExtra(MainActivity.KEY_NOTIF_TYPE))
        assertEquals("ข้อความ", tap.getStringExtra(MainActivity.KEY_NOTIF_MESSAGE))
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        val delete = shadowOf(notification.deleteIntent).savedIntent
        assertEquals(NotificationRemovedTrackerService::class.java.name, delete.component!!.className)

        val event = takeEvent()!!
        assertTrue(event.contains("\"name\":\"NotificationReceived\"") && event.contains("\"pushId\":\"p1\""))
        assertTrue(event.contains("\"title\":\"หัวข้อ\""))
    }

    @Test
    fun dismissalIsTracked() {
        // The tracker service gets its Stasi through Koin, so this definition pointing at the mock
        // server replaces any other one.
        loadKoinModules(module(override = true) { single { Stasi(server.url("/").toString()) } })
        val delete = shadowOf(show("p9", PushNotif(defaultTitle = "T"))!!.deleteIntent).savedIntent
        // Drops the NotificationReceived event from posting, so the next read is the removal
        // event.
        takeEvent()
        Robolectric.buildService(NotificationRemovedTrackerService::class.java, delete).create().startCommand(0, 1)
        val event = takeEvent()!!
        assertTrue(event.contains("\"name\":\"NotificationRemoved\"") && event.contains("\"notifId\":\"p9\""))
    }

    @Test
    fun followsLanguageListsStylesAndSchedules() {
        // Under Thai, a push limited to English is neither shown nor reported: no notification,
        // and no event within two seconds.
        assertNull(show("p2", PushNotif(defaultTitle = "T", langList = listOf("en"))))
        assertNull(takeEvent())
        // A Vietnamese locale, language code vi, is expected to match the list entry vn.
        Locale.setDefault(Locale("vi"))
        assertNotNull(show("p3", PushNotif(defaultTitle = "T", langList = listOf("vn"))))

        val imageUrl = server.url("/img.png").toString()
        val picture = show("p4", PushNotif(defaultImageUrl = imageUrl, displayType = PushNotif.DISPLAY_TYPE_IMAGE_WITH_TEXT))!!
        assertEquals(Notification.BigPictureStyle::class.java.name, picture.extras.getString(Notification.EXTRA_TEMPLATE))

        val imageOnly = show("p5", PushNotif(defaultImageUrl = "$imageUrl?p5", displayType = PushNotif.DISPLAY_TYPE_IMAGE_ONLY))!!
        // An image-only push uses the app's own layout as its content view.
        assertEquals(R.layout.layout_push_image, imageOnly.contentView.layoutId)
        // Cancelling the first post means the check below passes only once the notification is
        // posted again after the image has arrived.
        notificationManager.cancel("p5", "p5".hashCode())
        // Picasso delivers its results in batches, after 200 ms on the looper clock
        idleUntil(5_000, Duration.ofMillis(100)) { shadowOf(notificationManager).getNotification("p5", "p5".hashCode()) != null }
        assertNotNull(shadowOf(notificationManager).getNotification("p5", "p5".hashCode()))

        val endAt = System.currentTimeMillis() + 60_000
        show("p8", PushNotif(endAt = endAt))
        val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Posting with endAt schedules the next alarm at exactly that time; firing it and running
        // the main looper's queued work is expected to take the notification down.
        val alarm = alarmManager.peekNextScheduledAlarm()!!
        assertEquals(endAt, alarm.triggerAtTime)
        alarmManager.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(notificationManager).getNotification("p8", "p8".hashCode()))
    }
}
