// Stand-in for the app object of Firebase (com.google.firebase:firebase-common), which no registry this
// build reaches serves. It holds the application context for the other Firebase stand-ins (Auth keeps
// its signed-in user in the app's files, Remote Config reads its defaults from the app's resources);
// FirebaseAppProvider, declared in the manifest, sets it up when the app's process starts.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp {
            val created = FirebaseApp(context.applicationContext)
            app = created
            return created
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            app ?: throw IllegalStateException("FirebaseApp is not initialized in this process")
    }
}
