// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry this build
// reaches serves, and which needs the app's Firebase project and Google's servers. It is a local
// sign-in service: signing in with a Google credential signs in a user whose id token is the Google
// account's id token (the cloud-sync server knows users by that token). The user stays signed in, also
// across restarts of the app, until signOut().
package com.google.firebase.auth

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    private val store
        get() = FirebaseApp.getInstance().applicationContext.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    val currentUser: FirebaseUser?
        get() = store.getString("idToken", null)?.let { FirebaseUser(it) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        store.edit().putString("idToken", credential.idToken).commit()
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult(currentUser!!))
    }

    fun signOut() {
        store.edit().remove("idToken").commit()
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(private val idToken: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser)

open class AuthCredential(val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
