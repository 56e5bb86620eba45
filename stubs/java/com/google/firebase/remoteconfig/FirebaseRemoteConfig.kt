// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry this build
// reaches serves, and whose server is the app's Firebase project. With no server to fetch from, the
// values are the in-app defaults: the <entry><key/><value/></entry> pairs of the XML resource given to
// setDefaultsAsync.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, String>()

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        var key: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.eventType != XmlResourceParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText().trim()
                "value" -> key?.let { defaults[it] = parser.nextText().trim() }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    /** Nothing is fetched (there is no server): the task answers false, no new values activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
