package com.cybevex.callnotespro.ui

import com.cybevex.callnotespro.R
import f0.l2_2
import f0.w0_2
import h0.f_2
import k0.i_2
import p1.e_2
import r0.c_2
import z.j0_2

/**
 * Composable lambda singletons used by the URL form.
 *
 * Follows the same pattern as [PhoneFormComposables].
 */
object UrlFormComposables {

    /** Web icon. */
    val webIcon: (i_2, Int) -> Unit = c_2.c(-985531736, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            // The content runs unless (changed and 0xb) is exactly 2. For changed = 0b1010 the
            // masked value stays 0b1010, and xor 2 leaves 8, so the icon is drawn.
            composer.z()
        } else {
            w0_2.b(f_2.a(g0.a_2.a.a()), "webIcon", null, 0L, composer, 48, 12)
        }
    } as (i_2, Int) -> Unit

    /** URL label text. */
    val urlLabel: (i_2, Int) -> Unit = c_2.c(-985531326, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.text_url, composer, 0), null, 0L, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (i_2, Int) -> Unit

    /** "https://example.com" placeholder text. */
    val exampleUrl: (i_2, Int) -> Unit = c_2.c(-985531142, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // The text is a fixed literal, not looked up from R.string like the other labels, and
            // the argument after composer is 6 where the other calls pass 0.
            l2_2.c("https://example.com", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null,
                    composer, 6, 64, 65534)
        }
    } as (i_2, Int) -> Unit
    
    /** Optional title label text. */
    val titleOptionalLabel: (i_2, Int) -> Unit = c_2.c(-985530464, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.text_title_optional, composer, 0), null, 0L, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (i_2, Int) -> Unit

    /** Confirm button label. */
    val addButton: (j0_2, i_2, Int) -> Unit = c_2.c(-985532800, false) { buttonScope: j0_2, composer: i_2, changed: Int ->
        if (((changed and 0x51) xor 0x10) == 0 && composer.s()) {
            // Button labels use the 0x51 mask: changed = 0x11 keeps 0x11, and xor 0x10 leaves 1,
            // so the label is drawn without calling s().
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.add_button, composer, 0), null, 0L, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (j0_2, i_2, Int) -> Unit

    /** Cancel button label. */
    val cancelButton: (j0_2, i_2, Int) -> Unit = c_2.c(-985532333, false) { buttonScope: j0_2, composer: i_2, changed: Int ->
        if (((changed and 0x51) xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.dialog_btn_cancel, composer, 0), null, 0L, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (j0_2, i_2, Int) -> Unit
}
