/*
 * Wraps a native SIP stack for one call at a time. start sets up audio routing and the native
 * stack, call places an outgoing call, and shutdown tears both down. Native code calls back into
 * onNativeCallState and onNativeMediaState, which update the volatile fields and start or stop a
 * once-per-second stats timer. Every listener callback is posted to the main-thread handler. start
 * and shutdown check the started flag, so repeated calls return early.
 */
package ai.lormera.origonsip

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask

class LormeraSip(context: Context) {

    // Loading the native library inside of a companion initializer block is
    // first done when accessing a member of this class (e.g. init), prior to calling
    // a native function.
    // By calling System.loadLibrary in a companion init block,
    // the library will only be loaded once per Java classloader,
    // as the guarantee of threadsafe class initialization will ensure
    // exclusive access between threads, and once loaded, the library
    // will remain loaded.

    companion object {
        init {
            System.loadLibrary("origonsip")
        }
    }

    private val appContext: Context = context.applicationContext
    private val audioManager: AudioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Shared main-looper handler; every listener callback in this class is posted through it.
     */
    internal val main: Handler = Handler(Looper.getMainLooper())

    // ---- State ----

    @Volatile
    var state: CallState = CallState.Ended(null)
        /**
         * Begins as Ended with no reason before any call, and only call() and native callbacks
         * write it.
         */
        private set

    @Volatile
    var isMuted: Boolean = false
        set(value) {
            // Each assignment is forwarded to native code as 1 or 0, including repeated values.
            field = value
            nativeSetMute(if (value) 1 else 0)
        }

    /**
     * Set the SIP session listener.
     * Callbacks are always dispatched on the main thread.
     */
    @Volatile
    var listener: SipSessionListener? = null

    /**
     * Set by start and used for default SIP URIs and the asserted identity; it stays empty until
     * start runs.
     */
    @Volatile
    private var proxyHost = ""

    @Volatile
    var remoteDisplayName: String? = null
        private set

    @Volatile
    var remoteContact: String? = null
        private set

    @Volatile
    private var displayName: String? = null

    /**
     * Read and written only inside the synchronized start and shutdown.
     */
    private var started = false
    /**
     * At most one timer exists at a time, because startStatsTimer cancels the previous one first.
     */
    private var statsTimer: Timer? = null

    /** Builds a P-Asserted-Identity header from the configured display name, if any. */
    private fun assertedIdentityHeader(): Map<String, String> {
        val dn = displayName
        if (dn.isNullOrEmpty()) return emptyMap()
        val user = dn.replace(" ", "")
        return mapOf("P-Asserted-Identity" to "\"$dn\" <sip:$user@$proxyHost>")
    }

    // ---- Lifecycle ----

    @Synchronized
    @Throws(SipException::class)
    fun start(config: SipConfig) {
        // A second start while running returns without applying the new config.
        if (started) return

        proxyHost = config.proxyHost
        displayName = config.displayName
        val transport = if (config.useTLS) "tls" else "udp"
        // With host proxy.local, port 5060 and UDP, this gives
        // sip:proxy.local:5060;transport=udp;lr, where lr marks a loose-routing proxy.
        val proxyUri = "sip:${config.proxyHost}:${config.proxyPort};transport=$transport;lr"

        // Audio mode and focus are set before the native stack starts, and shutdown restores them.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.requestAudioFocus(
            null,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )

        val rc = nativeStart(
            config.username,
            config.proxyHost,
            proxyUri,
            config.username,
            config.password,
            config.logLevel,
            if (config.useTLS) 1 else 0,
            config.displayName,
            config.codecs.toTypedArray()
        )
        if (rc != 0) throw SipException("start", rc)
        started = true
    }

    @Synchronized
    fun shutdown() {
        if (!started) return
        // The flag is cleared first, so a later shutdown returns early.
        started = false

        // The timer is stopped before the native stack is destroyed, so no new ticks query stats
        // afterward.
        stopStatsTimer()
        nativeDestroy()
        audioManager.abandonAudioFocus(null)
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    // ---- Call control ----

    @Synchronized
    @Throws(SipException::class)
    fun call(destination: String, headers: Map<String, String> = emptyMap()) {
        // Caller headers are added after the asserted identity, so a caller-supplied
        // P-Asserted-Identity replaces the default.
        val allHeaders = assertedIdentityHeader().toMutableMap().apply { putAll(headers) }
        // Names and values are parallel arrays in the same key order, and both are null when there
        // are no headers.
        val names = if (allHeaders.isEmpty()) null else allHeaders.keys.toTypedArray()
        val values = if (allHeaders.isEmpty()) null else names!!.map { allHeaders.getValue(it) }.toTypedArray()
        // A bare destination such as 1001 becomes sip:1001@proxyHost, while one already starting
        // with sip: is used unchanged.
        val uri = if (destination.startsWith("sip:")) destination else "sip:$destination@$proxyHost"
        val rc = nativeMakeCall(uri, names, values)
        if (rc != 0) throw SipException("call", rc)
        // State is set only after the native call succeeds, and later states come from
        // onNativeCallState.
        state = CallState.Calling
    }

    fun hangup() {
        // The return code is ignored, and state changes only when native code reports it.
        nativeHangup()
    }

    @Throws(SipException::class)
    fun sendDtmf(digits: String) {
        val rc = nativeSendDtmf(digits)
        if (rc != 0) throw SipException("sendDtmf", rc)
    }

    fun stats(): CallStats? {
        return nativeGetStats()
    }

    // ---- Internal callbacks from native ----

    @Suppress("unused") // Called from JNI
    private fun onNativeCallState(
        state: Int,
        reason: String?,
        displayName: String?,
        contact: String?
    ) {
        // Unmapped codes return before any field changes, and no listener call is made for them.
        val mapped = CallState.fromPjsip(state, reason) ?: return
        this.state = mapped
        // A null identity keeps the previous value instead of clearing it.
        if (displayName != null) this.remoteDisplayName = displayName
        if (contact != null) this.remoteContact = contact
        // Identity is cleared after being set, so readers see no remote identity once the call has
        // ended.
        if (mapped is CallState.Ended) {
            stopStatsTimer()
            this.remoteDisplayName = null
            this.remoteContact = null
        }
        // The captured mapped value lets each posted callback deliver its own event's state, even
        // if state changes before it runs.
        main.post { listener?.onCallStateChanged(mapped) }
    }

    @Suppress("unused") // Called from JNI
    private fun onNativeMediaState(mediaState: Int) {
        // Any non-zero media state starts or restarts the timer, and zero stops it.
        if (mediaState != 0) startStatsTimer() else stopStatsTimer()
    }

    private fun startStatsTimer() {
        stopStatsTimer()
        val t = Timer("sip-stats")
        // The first tick comes after 1000 ms and then every 1000 ms on the timer thread, and a
        // null stats result skips that tick.
        t.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val s = stats() ?: return
                main.post { listener?.onStatsUpdated(s) }
            }
        }, 1000, 1000)
        statsTimer = t
    }

    private fun stopStatsTimer() {
        statsTimer?.cancel()
        statsTimer = null
    }

    // ---- Native methods ----

    private external fun nativeStart(
        username: String,
        host: String,
        uri: String,
        authUser: String,
        password: String,
        logLevel: Int,
        useTls: Int,
        displayName: String?,
        codecs: Array<String>
    ): Int

    private external fun nativeDestroy()
    private external fun nativeSetMute(muted: Int): Int
    private external fun nativeMakeCall(
        uri: String,
        headerNames: Array<String>?,
        headerValues: Array<String>?
    ): Int

    private external fun nativeHangup(): Int
    private external fun nativeSendDtmf(digits: String): Int
    private external fun nativeGetStats(): CallStats?
}
