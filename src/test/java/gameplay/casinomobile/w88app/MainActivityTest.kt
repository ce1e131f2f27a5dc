/*
 * Checks MainActivity through the real Application. The tests cover its Koin-provided members, the
 * no-connection snackbar that follows the network callback, the recorded current screen, what
 * clearAll resets, and that md5Hash pads leading zeros.
 */
package gameplay.casinomobile.w88app

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView

import gameplay.casinomobile.w88app.activities.MainActivity
import gameplay.casinomobile.w88app.data.local.UserAppState
import gameplay.casinomobile.w88app.utils.md5Hash

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

import java.time.Duration

@RunWith(AppTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun startsThroughTheAppAndTracksTheNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network before the screen starts, the screen opens with the no-connection
        // message.
        shadowOf(cm).setActiveNetworkInfo(null)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.configDataManager)
        // The current screen's name is recorded on start and replaced with none once the screen is
        // destroyed.
        assertEquals("MainActivity", UserAppState.lastActivity)
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("No internet connection", text.text.toString())

        // Calling the screen's one registered callback with a new network removes the snackbar
        // within two seconds of looper time.
        shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text))

        controller.pause().stop().destroy()
        assertEquals("none", UserAppState.lastActivity)
    }

    @Test
    fun clearAllResetsTheUserAndKeepsTheRest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UserAppState.memberCode = "M1"
        UserAppState.languageCode = "th"
        UserAppState.pin = "1234"
        UserAppState.domainMapData.add("{}")
        UserAppState.defaultDomain = "https://kept.example"
        UserAppState.pushToken = "token"

        // onMultipleLogin runs clearAll. That resets the member, sets the language to en, empties
        // the pin and clears the domain store, while the default domain and push token are kept.
        activity.onMultipleLogin()

        assertNull(UserAppState.memberCode)
        assertEquals("en", UserAppState.languageCode)
        assertEquals("", UserAppState.pin)
        assertEquals(emptySet<String>(), UserAppState.domainMapData)
        assertEquals("https://kept.example", UserAppState.defaultDomain)
        assertEquals("token", UserAppState.pushToken)
    }

    @Test
    fun md5HashKeepsLeadingZeros() {
        // The expected digest begins with zeros, which a hex conversion that drops leading zeros
        // would lose.
        assertEquals("0000000018e6137ac2caab16074784a6", "jk8ssl".md5Hash())
    }
}
