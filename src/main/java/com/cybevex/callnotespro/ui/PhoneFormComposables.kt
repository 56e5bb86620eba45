package com.cybevex.callnotespro.ui

import com.cybevex.callnotespro.R
import f0.l2_2
import f0.w0_2
import k0.i_2
import p1.e_2
import r0.c_2
import z.j0_2

/**
 * Composable lambda singletons used by the phone number form.
 *
 * Each lambda skips its content when the composer reports that its inputs did not change.
 */
object PhoneFormComposables {

    /** Phone icon. */
    val phoneIcon: (i_2, Int) -> Unit = c_2.c(-985537103, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            // Reached only when bits 0, 1 and 3 of changed are exactly 0b0010 (e.g. changed = 2)
            // and s() returns true. Because of &&, s() is not called when the bits differ.
            composer.z()
        } else {
            w0_2.b(h0.e_2.a(g0.a_2.a.a()), "phoneIcon", null, 0L, composer, 48, 12)
        }
    } as (i_2, Int) -> Unit

    /** Icon shown without a content description. */
    val phoneAltIcon: (i_2, Int) -> Unit = c_2.c(-985535549, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // Same bit test as phoneIcon, but null is passed where phoneIcon passes a description
            // string.
            w0_2.b(i0.b_2.a(g0.a_2.b_2.a), null, null, 0L, composer, 48, 12)
        }
    } as (i_2, Int) -> Unit

    /** Phone number hint text. */
    val phoneNumberHint: (i_2, Int) -> Unit = c_2.c(-985536754, false) { composer: i_2, changed: Int ->
        if (((changed and 0xb) xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.hint_phone_number, composer, 0), null, 0L, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (i_2, Int) -> Unit

    /** Confirm button label. */
    val addButton: (j0_2, i_2, Int) -> Unit = c_2.c(-985538246, false) { buttonScope: j0_2, composer: i_2, changed: Int ->
        if (((changed and 0x51) xor 0x10) == 0 && composer.s()) {
            // The three-parameter lambdas test bits 0, 4 and 6 against 0x10 instead: changed =
            // 0x10 passes, while 0x50 leaves 0x40 after the xor and runs the content.
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.add_button, composer, 0), null, 0L, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (j0_2, i_2, Int) -> Unit

    /** Cancel button label. */
    val cancelButton: (j0_2, i_2, Int) -> Unit = c_2.c(-985538427, false) { buttonScope: j0_2, composer: i_2, changed: Int ->
        if (((changed and 0x51) xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(e_2.b(R.string.dialog_btn_cancel, composer, 0), null, 0L, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 64, 65534)
        }
    } as (j0_2, i_2, Int) -> Unit
}
