/*
 * Builds a new Stasi event client for the given base URL on each call.
 */
package gameplay.casinomobile.w88app.providers

import gameplay.casinomobile.events.Stasi

object SkynetServiceProvider {
    fun getProvider(baseURL: String): Stasi = Stasi(baseURL)
}
