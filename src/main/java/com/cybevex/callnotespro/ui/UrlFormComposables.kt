package com.cybevex.callnotespro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cybevex.callnotespro.R

/**
 * Composable lambda singletons used by the URL form.
 *
 * Follows the same pattern as [PhoneFormComposables].
 */
object UrlFormComposables {

    /** Web icon. */
    val webIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Home, "webIcon")
    }

    /** URL label text. */
    val urlLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.text_url))
    }

    /** "https://example.com" placeholder text. */
    val exampleUrl: @Composable () -> Unit = {
        // The text is a fixed literal, not looked up from R.string like the other labels.
        Text("https://example.com")
    }
    
    /** Optional title label text. */
    val titleOptionalLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.text_title_optional))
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
