/*
 * Lets a screen name the view for its no-connection message and ask whether any network is
 * connected.
 */
package gameplay.casinomobile.w88app.interfaces

import android.content.Context
import android.net.ConnectivityManager
import android.view.View

interface NetworkLostAware {
    /** The view the no-connection message attaches to. */
    val parentView: View

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network, the NetworkInfo is null, which counts as disconnected.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
