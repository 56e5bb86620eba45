/*
 * Implements le.b_2 by forwarding each of its five overridden members to origin; the call argument
 * is not stored.
 */
package app.net.observe

import ig.g_2
import oe.i0_2
import oe.j_2
import oe.s_2

class DelegatingRequest(
    call: de.a_2, private val origin: le.b_2
) : le.b_2 {
    override fun a(): j_2 = origin.a()

    override fun b0(): i0_2 = origin.b0()

    override fun h(): re.b_2 = origin.h()

    override fun k(): g_2 = origin.k()

    override fun o0(): s_2 = origin.o0()
}
