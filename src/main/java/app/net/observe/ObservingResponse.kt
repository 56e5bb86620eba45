/*
 * Response that answers c() with the given call and e() with the given content, and forwards every
 * other member to origin; k() returns origin's k() value captured once at construction.
 */
package app.net.observe

import ig.g_2
import io.ktor.utils.io.h_2
import oe.j_2
import oe.t_2
import oe.u_2

class ObservingResponse(
    private val call: de.a_2,
    private val content: h_2,
    private val origin: me.c_2
) : me.c_2() {
    private val attributes: g_2 = origin.k()

    override fun a(): j_2 = origin.a()

    override fun c(): de.a_2 = call

    override fun e(): h_2 = content

    override fun f(): ue.b_2 = origin.f()

    override fun g(): ue.b_2 = origin.g()

    override fun i(): u_2 = origin.i()

    override fun j(): t_2 = origin.j()

    override fun k(): g_2 = attributes
}
