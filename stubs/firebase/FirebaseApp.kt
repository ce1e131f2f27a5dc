// Stand-in for Firebase's FirebaseApp (Firebase is not served): one app for the application context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp {
            // Never null here, unlike Firebase, which gives null without configured options.
            val app = instance?.takeIf { it.applicationContext == context.applicationContext }
                ?: FirebaseApp(context.applicationContext)
            instance = app
            return app
        }
    }
}
