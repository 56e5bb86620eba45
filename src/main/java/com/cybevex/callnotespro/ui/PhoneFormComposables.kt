package com.cybevex.callnotespro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cybevex.callnotespro.R

/**
 * Composable lambda singletons used by the phone number form.
 *
 * Each lambda skips its content when the composer reports that its inputs did not change.
 */
object PhoneFormComposables {

    /** Phone icon. */
    val phoneIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Phone, "phoneIcon")
    }

    /** Icon shown without a content description. */
    val phoneAltIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Person, null)
    }

    /** Phone number hint text. */
    val phoneNumberHint: @Composable () -> Unit = {
        Text(stringResource(R.string.hint_phone_number))
    }

    /** Confirm button label. */
    val addButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_button))
    }

    /** Cancel button label. */
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_btn_cancel))
    }
}
