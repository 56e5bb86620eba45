/*
 * Builds seventeen lambdas once, each through r0.c_2.c with its own numeric key and false, and
 * keeps them as read-only properties so every caller shares one instance. Nine take (composer,
 * changed), and eight take a j0_2 value before those two. Each lambda first runs a bitmask test on
 * changed. If the test passes and composer.s() returns true, only composer.z() is called;
 * otherwise it makes one call, to l2_2.c with a string or to w0_2.a or w0_2.b with an icon source.
 * The properties are built in declaration order on first access to the object.
 */
package com.cybevex.callnotespro.ui

import com.cybevex.callnotespro.R
import f0.l2_2
import f0.w0_2
import p1.d_2
import p1.e_2
import z.j0_2
import java.util.Locale

/**
 * Cached composable lambdas used by the UI.
 */
internal object ComposableSingletons2 {
    /**
     * Each r0.c_2.c result is cast with as to the declared type, so a wrong type throws
     * ClassCastException when the object is first initialized.
     */
    val emptyTextLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985537762, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            // Reached when (changed and 0xb) equals 2, because the infix and and xor run left to
            // right. For example, changed = 6 gives 2 xor 2 = 0 and comes here if composer.s() is
            // true, while changed = 3 gives 3 xor 2 = 1 and goes to the else branch.
            composer.z()
        } else {
            // Unlike the later l2_2.c calls, this passes b2.k_2.a.b() twelfth and 1 fourteenth,
            // and ends with 3136 and 55294 where the others end with 64 and 65534.
            l2_2.c(
                "", null, 0L, 0L, null, null, null, 0L, null, null, 0L, b2.k_2.a.b(), false, 1, null, null,
                composer, 6, 3136, 55294
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val contentIconLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985538005, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // Goes through w0_2.b with an image from i0.a_2.a and passes 48, while the
            // drawable-backed icons below use w0_2.a and pass 56.
            w0_2.b(i0.a_2.a(g0.a_2.b_2.a), null, null, 0L, composer, 48, 12)
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val accessTimeIconLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985536697, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // The drawable id passes through d_2.c again on every run of this branch.
            w0_2.a(
                d_2.c(R.drawable.ic_access_time_black_24dp, composer, 0),
                null, null, 0L, composer, 56, 12
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val labelIconLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985536900, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            w0_2.a(
                d_2.c(R.drawable.ic_baseline_label_24, composer, 0),
                null, null, 0L, composer, 56, 12
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val vectorIconLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985536061, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // Takes the same w0_2.b path as contentIconLambda, but the image comes from h0.d_2.a
            // applied to g0.a_2.a.a().
            w0_2.b(h0.d_2.a(g0.a_2.a.a()), null, null, 0L, composer, 48, 12)
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val noteTitleLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985541937, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // The literal "Note" is used as is rather than looked up through e_2.b, and the call
            // passes 6 where the resource-backed labels pass 0.
            l2_2.c(
                "Note", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null,
                composer, 6, 64, 65534
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val nameTextLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985546292, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            // companyTextLambda and titleTextLambda repeat this call, changing only the string id.
            l2_2.c(
                e_2.b(R.string.text_name, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val companyTextLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985546552, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.text_company, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val titleTextLambda: qg.p_2<k0.i_2, Int, Unit> = r0.c_2.c(-985545786, false) { composer: k0.i_2, changed: Int ->
        if ((changed and 0xb xor 2) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.text_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.p_2<k0.i_2, Int, Unit>

    val addButtonLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985550590, false) { textButton: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            // The three-argument lambdas test (changed and 0x51) against 0x10. For example,
            // changed = 0x10 gives 0 and can come here, while 0x50 gives 0x50 xor 0x10 = 0x40 and
            // draws.
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.add_button, composer, 0).lowercase(Locale.getDefault()),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null,
                composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val phoneItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985550621, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            // Has the same shape as addButtonLambda but no lowercasing, so the resource text
            // appears as stored.
            l2_2.c(
                e_2.b(R.string.text_phone, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val emailItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985550050, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.text_email, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val urlItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985550245, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.text_url, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val shareItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985554422, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.menu_share, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val addToContactsItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985554255, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.add_to_contacts, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val deleteItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985553469, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            l2_2.c(
                e_2.b(R.string.menu_delete, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>

    val colorItemLambda: qg.q_2<j0_2, k0.i_2, Int, Unit> = r0.c_2.c(-985553847, false) { dropdownMenuItem: j0_2, composer: k0.i_2, changed: Int ->
        if ((changed and 0x51 xor 0x10) == 0 && composer.s()) {
            composer.z()
        } else {
            // This is the last menu-item label; it reads R.string.prefColor and leaves the case
            // unchanged.
            l2_2.c(
                e_2.b(R.string.prefColor, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, null, null, composer, 0, 64, 65534
            )
        }
    } as qg.q_2<j0_2, k0.i_2, Int, Unit>
}
