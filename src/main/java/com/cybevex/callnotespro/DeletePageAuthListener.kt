/*
 * Deletes one OneNote page by the id given at construction, once a Live login completes, using
 * that session's access token. Login and delete errors are only printed and never rethrown.
 */
package com.cybevex.callnotespro

import android.util.Log
import com.microsoft.services.msa.LiveAuthException
import com.microsoft.services.msa.LiveAuthListener
import com.microsoft.services.msa.LiveConnectSession
import com.microsoft.services.msa.LiveStatus
import com.cybevex.callnotespro.OneNote.API

class DeletePageAuthListener(id: String?) : LiveAuthListener {
    val pageId: String?
    override fun onAuthComplete(status: LiveStatus?, session: LiveConnectSession?, userState: Any?) {
        // A null session gives a null token, which is still passed to the delete call.
        val token = session?.accessToken
        Log.d("CNP-InAppSyncWork", "Auth successful")
        // The delete is caught here so that a failure stays inside this callback.
        try {
            API.deletePageByID(token, pageId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAuthError(exception: LiveAuthException?, userState: Any?) {

        exception?.printStackTrace()
    }

    init {
        pageId = id
    }
}
