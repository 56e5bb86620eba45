package com.cybevex.callnotespro.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.result.contract.ActivityResultContract

/**
 * Custom activity result contract for picking a contact.
 */
class PickContactContract : ActivityResultContract<Void?, Uri?>() {
    override fun createIntent(context: Context, input: Void?): Intent {
        // The picker lists phone-number rows, so the returned URI points to a phone data row. The
        // input is ignored.
        return Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        // Returns null unless the result is RESULT_OK and the intent is non-null and carries data.
        return intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
