// Stand-in for Firebase Crashlytics (Firebase is not served): keeps and logs what it is given.
package com.google.firebase.crashlytics

import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {

    val recordedExceptions = CopyOnWriteArrayList<Throwable>()

    fun recordException(e: Throwable) {
        recordedExceptions.add(e)
        Log.w("FirebaseCrashlytics", "recorded exception", e)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        /**
         * Works without an initialized FirebaseApp, unlike Firebase, which throws then.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
