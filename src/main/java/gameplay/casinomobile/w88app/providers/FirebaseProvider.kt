/*
 * Starts the default Firebase app from a context, and reads the device's language code.
 */
package gameplay.casinomobile.w88app.providers

import android.content.Context

import com.google.firebase.FirebaseApp

import java.util.Locale

object FirebaseProvider {
    fun getApp(context: Context): FirebaseApp = FirebaseApp.initializeApp(context)
}

/** The device's language code, such as "en" or "th", from the default Locale. */
fun getDeviceLanguageCode(): String = Locale.getDefault().language
