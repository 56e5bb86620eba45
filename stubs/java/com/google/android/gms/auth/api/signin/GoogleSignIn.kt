// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): a sign-in service, which needs
// Google Play services and the app's Google project, so it is not rebuilt here. Signing in is
// picking one of the device's Google accounts in Android's own account chooser; the signed-in account's
// id token is its account name (Firebase Auth's stand-in and the cloud-sync server know the user by it).
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    /** The account the chooser answered with; a cancelled or failed choice fails the task with ApiException. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
        return Tasks.forResult(GoogleSignInAccount(name, name))
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    /** Android's account chooser, for Google accounts. */
    @Suppress("DEPRECATION")
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)

    /** The chooser keeps no signed-in state, so there is nothing to undo. */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String): Builder = this
        fun requestEmail(): Builder = this
        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount(val email: String?, val idToken: String?)
