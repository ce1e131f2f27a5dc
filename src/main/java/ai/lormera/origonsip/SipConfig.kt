package ai.lormera.origonsip

/**
 * Configuration for a SIP session.
 *
 * @property username       SIP username
 * @property password       SIP password
 * @property proxyHost      Proxy server hostname or IP address
 * @property proxyPort      Proxy server port (default 5060)
 * @property useTLS         Use TLS transport instead of UDP (default false)
 * @property logLevel       PJSIP log verbosity (default 0)
 * @property displayName    P-Asserted-Identity display name (nullable)
 * @property codecs         Audio codecs passed to the native stack (default ["opus"])
 */
data class SipConfig(
    val username: String,
    val password: String,
    val proxyHost: String,
    val proxyPort: Int = 5060,
    val useTLS: Boolean = false,
    val logLevel: Int = 0,
    val displayName: String? = null,
    val codecs: List<String> = listOf("opus"),
)
