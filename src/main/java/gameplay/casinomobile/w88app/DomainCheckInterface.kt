/*
 * Contract of a domain checker: initialize starts a check, forceSend sends results.
 */
package gameplay.casinomobile.w88app

import android.content.Context

interface DomainCheckInterface {
    fun initialize(context: Context, baseURL: String?)
    fun forceSend(baseURL: String?)
}
