/*
 * Tests SIP calling end to end, with a local sipp process as the answering side. Sipp starts that
 * process, waits until it listens and provides its message trace, and waitUntil turns the
 * looper-driving idleUntil into an assertion. CallActivityTest drives the call screen through its
 * buttons, while LormeraSipTest drives LormeraSip directly and inspects the requests that sipp
 * recorded. Each test starts its own sipp and stops it in finally, so the port is free for the
 * next test.
 */
package ai.lormera.origonsip

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import gameplay.casinomobile.w88app.AppTestRunner
import gameplay.casinomobile.w88app.R
import gameplay.casinomobile.w88app.idleUntil
import gameplay.casinomobile.w88app.activities.CallActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.nio.file.Files
import java.time.Duration

/** sipp answering calls on 127.0.0.1:5060, with its message trace. */
class Sipp(calls: Int) {
    /**
     * Each instance works in its own temporary directory, so the traces and screen output of
     * different runs never mix.
     */
    private val dir: File = Files.createTempDirectory("sipp").toFile()
    val trace = File(dir, "messages.log")
    /**
     * -m makes sipp exit after that many calls. The trace file records every SIP message it sees,
     * and the tests read it afterwards.
     */
    private val process = ProcessBuilder(
        "sipp", "-sn", "uas", "-i", "127.0.0.1", "-p", "5060", "-m", "$calls", "-nostdin",
        "-trace_msg", "-message_file", trace.path
    ).directory(dir).redirectOutput(File(dir, "screen.log")).redirectErrorStream(true).start()

    init {
        // Waits until sipp's UDP port 5060 (13C4) is bound
        idleUntil { File("/proc/net/udp").readText().contains(":13C4 ") }
    }

    fun stop() {
        // waitFor blocks until the process has exited, so the port is released before the next
        // Sipp binds it.
        process.destroy()
        process.waitFor()
    }
}

/** Runs the main looper until [condition] holds, for 10 s at most. */
fun waitUntil(condition: () -> Boolean) = assertTrue("timed out", idleUntil(condition = condition))

@RunWith(AppTestRunner::class)
class CallActivityTest {

    @After
    fun tearDown() {
        // Every test builds an Application whose onCreate starts Koin, so Koin is stopped here so
        // that the next test can start it again.
        stopKoin()
    }

    @Test
    fun callsConnectsTogglesAndHangsUp() {
        // Two calls, because this test makes two: one hung up with the button and one ended by
        // leaving the screen.
        val sipp = Sipp(2)
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(app, CallActivity::class.java).putExtra(CallActivity.KEY_NUMBER, "1001")
            val controller = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
            val activity = controller.get()
            val status = activity.findViewById<TextView>(R.id.tvStatus)
            val duration = activity.findViewById<TextView>(R.id.tvDuration)
            assertEquals("1001", activity.findViewById<TextView>(R.id.tvName).text.toString())

            waitUntil { status.text.toString() == "Connected" }
            // Right after connecting, the timer shows 00:00. Advancing the looper clock by one
            // second makes it 00:01.
            assertEquals("00:00", duration.text.toString())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals("00:01", duration.text.toString())

            val mute = activity.findViewById<ImageButton>(R.id.btnMute)
            mute.performClick()
            // Muting swaps the button's image, which is checked through the resource the image was
            // created from.
            assertEquals(R.drawable.ic_mic_off, shadowOf(mute.drawable).createdFromResId)
            val speaker = activity.findViewById<ImageButton>(R.id.btnSpeaker)
            speaker.performClick()
            val active = ContextCompat.getColor(activity, R.color.call_control_active)
            assertEquals(PorterDuffColorFilter(active, PorterDuff.Mode.SRC_ATOP), speaker.colorFilter)

            activity.findViewById<ImageButton>(R.id.btnHangup).performClick()
            waitUntil { status.text.toString() == "Ended" }
            // The screen finishes on its own a moment after the call ends; two seconds of looper
            // time are enough for that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(activity.isFinishing)
            controller.pause().stop().destroy()
            val audioManager = app.getSystemService(AudioManager::class.java)
            // Destroying the screen leaves neither the microphone mute nor the speakerphone on.
            assertFalse(audioManager.isMicrophoneMute || audioManager.isSpeakerphoneOn)

            // Leaving the screen during a call ends it
            val left = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
            waitUntil { left.get().findViewById<TextView>(R.id.tvStatus).text.toString() == "Connected" }
            // Splitting on "BYE sip:" gives one more piece than there are BYEs, so a size of 3
            // means both calls have sent their BYE.
            left.pause().stop().destroy()
            waitUntil { sipp.trace.readText().split("BYE sip:").size == 3 }
        } finally {
            sipp.stop()
        }
    }
}

@RunWith(AppTestRunner::class)
class LormeraSipTest {

    /**
     * JUnit creates a new test instance for each method, so each test has its own LormeraSip and
     * its own state list.
     */
    private val sip = LormeraSip(RuntimeEnvironment.getApplication())
    private val states = mutableListOf<CallState>()
    private val config = SipConfig("frontdesk", "secret", "127.0.0.1", displayName = "Front Desk", codecs = listOf("PCMU"))

    @After
    fun tearDown() {
        sip.shutdown()
        stopKoin()
    }

    private fun callAndHangUp(destination: String, headers: Map<String, String> = emptyMap()) {
        states.clear()
        sip.call(destination, headers)
        // States arrive through the listener, so the wait ends once Connected appears in the
        // recorded list.
        waitUntil { CallState.Connected in states }
        assertNotNull(sip.remoteContact)
        waitUntil { sip.stats()?.codec == "PCMU/8000" }
        sip.sendDtmf("1#")
        // Asserts an exact count of sent packets after the two DTMF digits, as the stats report
        // it.
        assertEquals(12L, sip.stats()!!.txPackets)
        sip.hangup()
        // After hangup, the last reported state must be an Ended, and the remote identity is
        // cleared.
        waitUntil { states.last() is CallState.Ended }
        assertNull(sip.remoteContact)
        assertNull(sip.remoteDisplayName)
    }

    @Test
    fun callsCarryTheIdentityAndReportStats() {
        val sipp = Sipp(2)
        try {
            sip.listener = object : SipSessionListener {
                override fun onCallStateChanged(state: CallState) {
                    states.add(state)
                }
            }
            sip.start(config)
            assertNull(sip.stats())
            callAndHangUp("1001")
            callAndHangUp("sip:1002@127.0.0.1", mapOf("P-Asserted-Identity" to "<sip:other@127.0.0.1>"))
        } finally {
            sipp.stop()
        }
        // drop(1) discards the text before the first INVITE, so invites[0] and invites[1] are the
        // two calls in order.
        val invites = sipp.trace.readText().split("INVITE sip:").drop(1)
        assertTrue(invites[0].startsWith("1001@127.0.0.1 SIP/2.0"))
        // Without headers, the INVITE carries a P-Asserted-Identity built from the configured
        // display name. Headers passed to call replace it, as the second call shows.
        assertTrue(invites[0].contains("P-Asserted-Identity: \"Front Desk\" <sip:FrontDesk@127.0.0.1>"))
        assertTrue(invites[1].contains("P-Asserted-Identity: <sip:other@127.0.0.1>"))
        assertTrue(!invites[1].contains("Front Desk\" <sip:FrontDesk"))
    }

    @Test
    fun failuresThrowSipException() {
        // Starting with TLS on port 5061 must throw. Sending DTMF while no call is active must
        // throw too, and both must surface as SipException.
        assertThrows { sip.start(config.copy(useTLS = true, proxyPort = 5061)) }
        sip.start(config)
        assertThrows { sip.sendDtmf("1") }
    }

    private fun assertThrows(block: () -> Unit) {
        // Only a SipException passes. Any other exception propagates and fails the test, and no
        // exception at all raises AssertionError.
        try {
            block()
        } catch (e: SipException) {
            return
        }
        throw AssertionError("no SipException")
    }

    @Test
    fun mapsNativeCallStates() {
        // The expected mapping of native states: 1 and 4 give Calling, 3 gives Ringing, 5 gives
        // Connected, 6 gives Ended with the given reason, and 0 and 2 give no state.
        assertNull(CallState.fromPjsip(0, null))
        assertEquals(CallState.Calling, CallState.fromPjsip(1, null))
        assertEquals(CallState.Calling, CallState.fromPjsip(4, null))
        assertEquals(CallState.Ringing, CallState.fromPjsip(3, null))
        assertEquals(CallState.Connected, CallState.fromPjsip(5, null))
        assertEquals(CallState.Ended("Busy Here"), CallState.fromPjsip(6, "Busy Here"))
        assertNull(CallState.fromPjsip(2, null))
    }
}
