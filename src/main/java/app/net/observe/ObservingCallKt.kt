/*
 * Wraps this call in an ObservingCall whose response reads from content; throws
 * IllegalStateException when e() returns null.
 */
package app.net.observe

import io.ktor.utils.io.h_2

fun de.a_2.wrapCall(
    content: h_2
): de.a_2 {
    val client = e()
    check(client != null) { "Fail to create response observer in different native thread." }
    return ObservingCall(client, content, this)
}
