/*
 * Shows a voice call to the number passed in the launching intent and mirrors the SIP session's
 * state on screen. onCreate saves the device speaker and mute settings, wires the buttons, starts
 * the session and dials. Each state change comes back through onCallStateChanged, which starts the
 * duration timer on connect and closes the screen two seconds after the call ends. onDestroy stops
 * the timer, detaches from the session, shuts it down and puts the saved audio settings back. The
 * timer is a main-looper handler whose runnable re-posts itself every second.
 */
package gameplay.casinomobile.w88app.activities

import ai.lormera.origonsip.CallState
import ai.lormera.origonsip.LormeraSip
import ai.lormera.origonsip.SipConfig
import ai.lormera.origonsip.SipSessionListener

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import gameplay.casinomobile.w88app.R
import gameplay.casinomobile.w88app.data.local.UserAppState

import org.jetbrains.anko.audioManager

class CallActivity : AppCompatActivity(), SipSessionListener {

    companion object {
        val TAG = "CallActivity"
        val KEY_NUMBER = "number"
    }

    private val tvName by lazy { findViewById<TextView>(R.id.tvName) }
    private val tvStatus by lazy { findViewById<TextView>(R.id.tvStatus) }
    private val tvDuration by lazy { findViewById<TextView>(R.id.tvDuration) }
    private val btnSpeaker by lazy { findViewById<ImageButton>(R.id.btnSpeaker) }
    private val btnMute by lazy { findViewById<ImageButton>(R.id.btnMute) }
    private val btnHangup by lazy { findViewById<ImageButton>(R.id.btnHangup) }

    // Shut down when the screen is destroyed, which ends a call still running.
    private lateinit var sip: LormeraSip

    // The device-wide speaker and mute values from before the call, put back at destroy.
    private var speakerBefore = false
    private var muteBefore = false

    private val handler = Handler(Looper.getMainLooper())
    private var durationSeconds = 0
    /**
     * Each run adds one second, redraws the text and posts itself again, so counting goes on until
     * stopTimer removes it. For example, 125 seconds shows as minutes 2 and seconds 5.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            durationSeconds++
            val minutes = durationSeconds / 60
            val seconds = durationSeconds % 60
            tvDuration.text = getString(R.string.duration_format, minutes, seconds)
            handler.postDelayed(this, 1000)
        }
    }

    private fun startTimer() {
        // Any runnable already posted is removed first, so a second Connected state cannot leave
        // two runnables counting twice per second.
        stopTimer()
        durationSeconds = 0
        tvDuration.text = getString(R.string.duration_format, 0, 0)
        handler.postDelayed(timerRunnable, 1000)
    }

    private fun stopTimer() {
        handler.removeCallbacks(timerRunnable)
    }

    private fun updateMuteIcon() {
        // The icon reads the live device state instead of a local flag, so it is correct even when
        // the microphone was already muted before the call.
        val colorRes = if (audioManager.isMicrophoneMute) R.color.call_control_active else R.color.call_control_inactive
        val drawableRes = if (audioManager.isMicrophoneMute) R.drawable.ic_mic_off else R.drawable.ic_mic_on
        btnMute.setColorFilter(ContextCompat.getColor(this, colorRes))
        btnMute.setImageResource(drawableRes)
    }

    private fun updateSpeakerIcon() {
        val colorRes = if (audioManager.isSpeakerphoneOn) R.color.call_control_active else R.color.call_control_inactive
        btnSpeaker.setColorFilter(ContextCompat.getColor(this, colorRes))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        // A missing extra becomes an empty string, which is both shown and dialed.
        val name = intent.getStringExtra(KEY_NUMBER) ?: ""
        tvName.text = name

        sip = LormeraSip(this)
        sip.listener = this
        // These are read before any button can change them, so onDestroy restores what the device
        // had before the call.
        speakerBefore = audioManager.isSpeakerphoneOn
        muteBefore = audioManager.isMicrophoneMute

        updateSpeakerIcon()
        updateMuteIcon()

        btnSpeaker.setOnClickListener {
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
            updateSpeakerIcon()
        }
        btnMute.setOnClickListener {
            audioManager.isMicrophoneMute = !audioManager.isMicrophoneMute
            updateMuteIcon()
        }
        btnHangup.setOnClickListener { sip.hangup() }

        try {
            val config = SipConfig(
                "SIP_ID_PLACEHOLDER",
                "SIP_SECRET_PLACEHOLDER",
                "sip.lormera.ai",
                displayName = UserAppState.memberCode,
                codecs = listOf("opus")
            )


            sip.start(config)
            sip.call(name)
        } catch (e: Exception) {
            // A failure in start or call goes through the same path as a normal end, so the screen
            // shows the ended status and closes.
            onCallStateChanged(CallState.Ended(e.message))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        sip.listener = null
        sip.shutdown()
        audioManager.isSpeakerphoneOn = speakerBefore
        audioManager.isMicrophoneMute = muteBefore
    }

    override fun onCallStateChanged(state: CallState) {
        // The views and the handler timer are only touched on the UI thread, so the update is
        // posted there whatever thread delivers the state.
        runOnUiThread {
            when (state) {
                is CallState.Calling-> {
                    tvStatus.text = getString(R.string.connecting)
                }
                is CallState.Ringing -> {
                    tvStatus.text = getString(R.string.connecting)
                }
                is CallState.Connected -> {
                    tvStatus.text = getString(R.string.connected)
                    startTimer()
                }
                is CallState.Ended -> {
                    tvStatus.text = getString(R.string.ended)
                    stopTimer()
                    // Finishing waits 2000 ms so the ended status stays visible before the screen
                    // closes.
                    tvStatus.postDelayed({ finish() }, 2000)
                }
            }
        }
    }
}
