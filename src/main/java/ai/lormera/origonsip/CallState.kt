/*
 * Models the call lifecycle as four states, with Ended carrying an optional reason, and converts
 * native state codes, two of which both map to Calling.
 */
package ai.lormera.origonsip

sealed class CallState {
    object Calling : CallState()
    object Ringing : CallState()
    object Connected : CallState()
    data class Ended(val reason: String?) : CallState()

    companion object {
        // Maps a native call state code; unknown codes yield null.
        fun fromPjsip(code: Int, reason: String?): CallState? = when (code) {
            // Code 0 is dropped like unknown codes, so onNativeCallState returns early for it.
            0 -> null
            1, 4 -> Calling
            3 -> Ringing
            5 -> Connected
            6 -> Ended(reason)
            else -> null
        }
    }
}
