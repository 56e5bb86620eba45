// Stand-in for the app object of Firebase (com.google.firebase:firebase-common), which starts from the
// app's Firebase project configuration that this build does not have; it goes with the other Firebase
// stand-ins. It gives the other Firebase stand-ins the application context (Auth keeps its
// signed-in user in the app's files, Remote Config reads its defaults from the app's resources): that of
// the application running in this process, as Firebase starts by itself in an app.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @JvmStatic
        fun getInstance(): FirebaseApp {
            val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            return FirebaseApp(application as Context)
        }
    }
}
