package com.cybevex.callnotespro.settings

import com.microsoft.services.msa.LiveAuthClient

/**
 * The Microsoft account sign-in client the OneNote settings screen logs in, checks and logs out with;
 * the screen sets it from the app's client.
 */
object OneNoteAuthManager {
    lateinit var authClient: LiveAuthClient
}
