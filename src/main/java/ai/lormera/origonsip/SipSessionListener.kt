package ai.lormera.origonsip

/**
 * Observer for SIP session events.
 *
 * Callbacks are dispatched on the main thread via [LormeraSip.main].
 */
interface SipSessionListener {
    /** Called when the call state changes */
    fun onCallStateChanged(state: CallState)

    /** Called approximately once per second while call media is active */
    fun onStatsUpdated(stats: CallStats) {}
}
