/*
 * Holds one snapshot of call media counters, codec and timings; every field defaults to empty or
 * zero.
 */
package ai.lormera.origonsip

data class CallStats(
    val remote: String = "",
    val codec: String = "",
    val txPackets: Long = 0,
    val rxPackets: Long = 0,
    val txBytes: Long = 0,
    val rxBytes: Long = 0,
    val jitterMs: Long = 0,
    val rttMs: Long = 0,
)
